/*
 * Serializable configuration for one business data source, holding period and date fields, an
 * amount expression, a bill filter condition, dimension property maps and the selected entity
 * keys. The handle fields and the resolved EntityType are both transient and @JsonIgnore, so Java
 * and Jackson serialization drop them. After Java deserialization they are null, dimPropGetHandle
 * included, because field initializers do not run then. Apart from getSelectedEntityKeysStr, which
 * joins the key set into one string, every member is a plain accessor.
 */
package kd.fi.frm.common.model.bizdata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;

public class BizDataSourceConfig implements Serializable {
    private static final long serialVersionUID = -3346071456884473637L;
    private String periodField;
    private String bizDateField;
    /** 对账方案分录ID */
    private Long ruleEntryId;

    private Long taskEntryId;
    private BizDataTypeEnum type;
    private long amountTypeID;
    private String amountExp;
    @JsonIgnore
    private transient AmountGetHandle amountGetHandle;
    /**
     * Volatile, so a condition written by setBillFilter on one thread is visible to readers on
     * another; it is the only field here with that guarantee.
     */
    private volatile CRCondition billFilter;
    @JsonIgnore
    private transient ConditionGetHandle billFilterGetHandle;
    /**
     * Starts empty; setDimPropMap replaces the whole map rather than merging into it.
     */
    private Map<String, String> dimPropMap = new HashMap<>();
    @JsonIgnore
    private transient Map<String, SourceFieldGetHandle<Object>> dimPropGetHandle = new HashMap<>();
    /**
     * Has no setter, so callers fill this map through the reference that getDimPropMasterIdMap
     * returns.
     */
    private Map<String, String> dimPropMasterIdMap = new HashMap<>();
    /**
     * A set of maps: two maps with equal entries count as one element, and changing a map after
     * adding it alters its hash, so later lookups in the set can miss it.
     */
    private Set<Map<String, Object>> assIdSetList = new HashSet<>();
    @JsonIgnore
    private transient EntityType selectedSourceEntity = null;

    public void setSelectedSourceEntity(EntityType selectedSourceEntity) {
        this.selectedSourceEntity = selectedSourceEntity;
    }

    /**
     * Has only a getter, which exposes the mutable HashSet; keys are added through that reference
     * and later read by getSelectedEntityKeysStr.
     */
    private HashSet<String> selectedEntityKeys = new HashSet<>();

    /**
     * Stays 0 until setTaskSize is called.
     */
    private int taskSize = 0;
    /**
     * Starts empty; setFilterPropMap replaces it as a whole.
     */
    private Map<String, String> filterPropMap = new HashMap<>();

    /** 单据过滤条件 */
    private List<QFilter> billFilters = new ArrayList<>();

    public HashSet<String> getSelectedEntityKeys() {
        return selectedEntityKeys;
    }

    public EntityType getSelectedSourceEntity() {

        return selectedSourceEntity;
    }


    public String getSelectedEntityKeysStr() {
        // Joins the keys with commas in HashSet iteration order, which does not follow insertion
        // order, so keys a and b may come out as "a,b" or "b,a".
        return StringUtils.join(selectedEntityKeys.toArray(), ",");
    }

    public long getAmountTypeID() {
        return amountTypeID;
    }

    public void setAmountTypeID(long amountTypeID) {
        this.amountTypeID = amountTypeID;
    }

    public CRCondition getBillFilter() {
        return billFilter;
    }

    public void setBillFilter(CRCondition billFilter) {
        this.billFilter = billFilter;
    }

    public String getAmountExp() {
        return amountExp;
    }

    public void setAmountExp(String amountExp) {
        this.amountExp = amountExp;
    }

    public Map<String, String> getDimPropMap() {
        return dimPropMap;
    }

    public void setDimPropMap(Map<String, String> dimPropMap) {
        this.dimPropMap = dimPropMap;
    }

    public ConditionGetHandle getBillFilterGetHandle() {
        return billFilterGetHandle;
    }

    public void setBillFilterGetHandle(ConditionGetHandle billFilterGetHandle) {
        this.billFilterGetHandle = billFilterGetHandle;
    }

    public AmountGetHandle getAmountGetHandle() {
        return amountGetHandle;
    }

    public void setAmountGetHandle(AmountGetHandle amountGetHandle) {
        this.amountGetHandle = amountGetHandle;
    }

    public BizDataTypeEnum getType() {
        return type;
    }

    public void setType(BizDataTypeEnum type) {
        this.type = type;
    }

    public Map<String, SourceFieldGetHandle<Object>> getDimPropGetHandle() {
        return dimPropGetHandle;
    }

    public void setDimPropGetHandle(Map<String, SourceFieldGetHandle<Object>> dimPropGetHandle) {
        this.dimPropGetHandle = dimPropGetHandle;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public Set<Map<String, Object>> getAssIdSetList() {
        return assIdSetList;
    }

    public void setAssIdSetList(Set<Map<String, Object>> assIdSetList) {
        this.assIdSetList = assIdSetList;
    }

    public Long getRuleEntryId() {
        return ruleEntryId;
    }

    public void setRuleEntryId(Long ruleEntryId) {
        this.ruleEntryId = ruleEntryId;
    }

    public Map<String, String> getDimPropMasterIdMap() {
        return dimPropMasterIdMap;
    }

    public int getTaskSize() {
        return taskSize;
    }

    public void setTaskSize(int taskSize) {
        this.taskSize = taskSize;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public Map<String, String> getFilterPropMap() {
        return filterPropMap;
    }

    public void setFilterPropMap(Map<String, String> filterPropMap) {
        this.filterPropMap = filterPropMap;
    }

    public List<QFilter> getBillFilters() {
        return billFilters;
    }

    public void setBillFilters(List<QFilter> billFilters) {
        this.billFilters = billFilters;
    }
}
