/*
 * Accumulates query result rows: appendRow forwards each row to a DataSetBuilder and counts it in
 * dataSize, while a lazily created LongBitSet and a map of base data ids are carried alongside.
 * setDataSetBuilder must be called before the first appendRow, otherwise that call throws
 * NullPointerException. originDataSize is changed only through its setter and is kept apart from
 * the count that appendRow keeps.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;

public class BizDataResult implements Serializable {
    private int originDataSize = 0;
    private int dataSize = 0;
    private DataSetBuilder dataSetBuilder;
    private String resultCacheId;

    // 需要再次查询的基础资料
    private Map<String, Set<Long>> needQueryBasedata = new HashMap<>(8);
    private LongBitSet billIdBitSet;

    public void appendRow(Object[] rowVals) {
        this.dataSetBuilder.append(rowVals);
        // The count rises only after append returns, so a row the builder rejects with an
        // exception is not counted.
        this.dataSize++;
    }

    public String getResultCacheId() {
        return resultCacheId;
    }

    public void setResultCacheId(String resultCacheId) {
        this.resultCacheId = resultCacheId;
    }

    public int getOriginDataSize() {
        return originDataSize;
    }

    public void setOriginDataSize(int originDataSize) {
        this.originDataSize = originDataSize;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        // Overwrites the running count that appendRow maintains, so later appends continue from
        // the value set here.
        this.dataSize = dataSize;
    }

    public DataSetBuilder getDataSetBuilder() {
        return dataSetBuilder;
    }

    public void setDataSetBuilder(DataSetBuilder dataSetBuilder) {
        this.dataSetBuilder = dataSetBuilder;
    }

    public Map<String, Set<Long>> getNeedQueryBasedata() {
        return needQueryBasedata;
    }

    public void setNeedQueryBasedata(Map<String, Set<Long>> needQueryBasedata) {
        this.needQueryBasedata = needQueryBasedata;
    }

    public LongBitSet getBillIdBitSet() {
        if (billIdBitSet == null) {
            // Created on first access; later calls return that same set until setBillIdBitSet
            // replaces it, and setting null makes the next call create a fresh empty one.
            billIdBitSet = BitSetFactory.createLong();
        }
        return billIdBitSet;
    }

    public void setBillIdBitSet(LongBitSet billIdBitSet) {
        this.billIdBitSet = billIdBitSet;
    }
}
