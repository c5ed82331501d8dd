/*
 * Fetches links between source bills and vouchers from the ai_daptracker entity, returning the
 * columns entity, sourcebillid and voucherid. getRelation builds a database filter from the
 * business org ids, the period and the source bill type, and adds the voucher ids when some are
 * given. It then keeps only the rows whose sourcebillid is set in a bit set, filtering in memory.
 * Two private helpers read the same columns in batches of bill ids, either as AlgoX inputs run in
 * one job session or as separate queries joined by union. Both helpers use removeAll to drop each
 * finished batch. FaService extends this class and calls getRelation through super.
 */
package kd.fi.frm.common.relation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class DaptrackerService extends AbstractRelationService {
    private static final Log log = LogFactory.getLog(DaptrackerService.class);

    private static final String DAP = "ai_daptracker";

    /**
     * billtype is aliased to entity, so the result has a column named entity, which FaService
     * selects after its join.
     */
    private static final String SELECT_FIELDS = "billtype entity, sourcebillid, voucherid";

    public DaptrackerService(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param, LongBitSet billBitSet, Set<Long> vchIdSet) {
        QFilter dapFilter = new QFilter("org", "in", param.getBizOrgIds())
                .and(new QFilter("period", "=", param.getPeriodId()))
                .and(new QFilter("billtype", "=", param.getSourceEntity()));
        // An empty voucher set adds no voucher condition, so every voucher for the org, period and
        // bill type matches.
        if (CollectionUtils.isNotEmpty(vchIdSet)) {
            dapFilter = dapFilter.and(new QFilter("voucherid", "in", vchIdSet));
        }
        DataSet dataSet = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), DAP,
                SELECT_FIELDS, dapFilter.toArray(), null);

        // A null or empty bit set skips this filter and returns every row that matched the query;
        // FaService checks for an empty set itself before it calls this method.
        if (billBitSet != null && billBitSet.iterator().hasNext()) {
            dataSet = dataSet.filter(new InFilterLongBitSetFunction(billBitSet, "sourcebillid"));
        }
        return dataSet;
    }

    /**
     * Each batch becomes an OrmInput that combines "sourcebillid in batch" with dapFilter, and all
     * inputs are read in one job session. For example, 2500 ids with billSize 1000 give inputs of
     * 1000, 1000 and 500 ids. billSize must be above zero; at zero each pass removes nothing and
     * the loop never ends.
     */
    private DataSet queryRelationByAlgox(List<Long> billIdList, int billSize, QFilter dapFilter) {
        log.info("query relation by algox");
        String algoKey = DaptrackerService.class.getName();
        ArrayList<Input> inputList = new ArrayList<>();
        List<Long> tmpBillIdList;
        while (billIdList.size() >= billSize) {
            tmpBillIdList = new ArrayList<>(billSize);
            tmpBillIdList.addAll(billIdList.subList(0, billSize));
            OrmInput input = new OrmInput(algoKey, DAP, SELECT_FIELDS,
                    new QFilter[]{new QFilter("sourcebillid", "in", tmpBillIdList),
                            dapFilter});
            inputList.add(input);
            // removeAll removes by value, so a repeated id also leaves the list from later
            // positions. For example, [1, 2, 1] with billSize 2 gives one batch [1, 2] and nothing
            // remains.
            billIdList = removeAll(billIdList, tmpBillIdList);
        }
        if (billIdList.size() > 0) {
            OrmInput input = new OrmInput(algoKey, DAP, SELECT_FIELDS,
                    new QFilter[]{new QFilter("sourcebillid", "in", billIdList),
                            dapFilter});
            inputList.add(input);
        }
        JobSession session = AlgoX.createSession(DaptrackerService.class.getName(), "dapTracker");
        DataSetX dataSetx = session.fromInput(inputList.toArray(new Input[0]));
        DataSetOutput resultSet = new DataSetOutput(dataSetx.getRowMeta());
        dataSetx.output(resultSet);

        // The timeout is read in seconds with a floor of 180: a property of 60 gives 180 and a
        // property of 600 gives 600. A value that is not a number throws NumberFormatException.
        int timeoutTime = Math.max(180, Integer.parseInt(System.getProperty("prop.fi.ai.thread.timeoutsecs", Integer.toString(180))));
        // The session must be committed before readDataSet can return the rows written to
        // resultSet.
        session.commit(timeoutTime, TimeUnit.SECONDS);
        return session.readDataSet(resultSet.getId());
    }

    /**
     * This method uses the same batching as the AlgoX helper, but it runs one query per batch and
     * chains the results with union. It returns null when billIdList is empty.
     */
    private DataSet queryRelationBySplit(List<Long> billIdList, int billSize, QFilter dapFilter) {
        log.info("query relation by split");
        DataSet result = null;
        List<Long> tmpBillIdList;
        while (billIdList.size() >= billSize) {
            tmpBillIdList = new ArrayList<>(billSize);
            tmpBillIdList.addAll(billIdList.subList(0, billSize));
            QFilter qFilter = new QFilter("sourcebillid", "in", tmpBillIdList);
            DataSet dataSet = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), DAP,
                    SELECT_FIELDS, new QFilter[]{dapFilter, qFilter}, null);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
            billIdList = removeAll(billIdList, tmpBillIdList);
        }
        if (billIdList.size() > 0) {
            QFilter qFilter = new QFilter("sourcebillid", "in", billIdList);
            DataSet dataSet = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), DAP,
                    SELECT_FIELDS, new QFilter[]{dapFilter, qFilter}, null);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        return result;
    }

    /**
     * Returns a new LinkedList and leaves both arguments unchanged. The hash set makes each
     * membership check constant time, so the cost grows with the size of data.
     */
    public List<Long> removeAll(List<Long> data, List<Long> beDelete) {
        LinkedList<Long> linkedList = new LinkedList<>(data);
        HashSet<Long> hashSet = new HashSet<>(beDelete);
        linkedList.removeIf(hashSet::contains);
        return linkedList;
    }

}
