/*
 * Mutable parameter bundle for a business data query: period, accounting org, book type, entity
 * key, currency, bill id filters, data type and assist caches are stored through setters and read
 * back through getters. Only two members do more than store a value: getDataType falls back to
 * OnlyStatus when no type was set, and appendItemClassFilter builds an ItemClassPropModel and
 * files it under an assist key. The collection fields start as empty instances, so callers can add
 * to them without null checks, while billIdSet, ignoreBillIdSet and recordIds stay null until a
 * setter supplies them.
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

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.FieldMapEntryModel;

public class BizDataParam implements Serializable {
    private static final long serialVersionUID = 1201931699116465327L;
    private String appNumber;
    /** 标识是否初始化数据 */
    private boolean isInit = false;
    /** 数据类型，未设置时取 OnlyStatus */
    private DataTypeEnum dataType;
    private long periodid;
    private String entityKey;
    private long acctOrgID;
    private long acctBookTypeID;
    private String bizOrgField;
    private String currencyField;
    /**
     * Starts as an empty set, so getCurrencyIds returns a usable set even when setCurrencyIds was
     * never called; the setter can still replace it with null.
     */
    private Set<Long> currencyIds = new HashSet<>();
    private Set<Long> billIdSet;
    private Set<Long> ignoreBillIdSet;
    private Set<Long> recordIds;
    private String appId;
    private boolean ignoreEmpty;

    /**
     * Jackson skips this field, so a JSON round trip leaves sourceConfig null; the field is not
     * transient, so Java serialization still writes it.
     */
    @JsonIgnore
    private BizDataSourceConfig sourceConfig = null;

    /** 缓存assist索引和对账维度ID的映射 */
    private List<Map<String, Set<Long>>> assIdSetMapList = new ArrayList<>(6);
    /** 缓存assist索引和业务维度映射 */
    private List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(6);
    /** 缓存assist与索引的映射 */
    private Map<String, Integer> assistIndexMap = new HashMap<>(3);

    /** 分录分类属性，key 为 assist 键 */
    private Map<String, ItemClassPropModel> itemClassPropMap = new HashMap<>(2);

    /**
     * Has no default, so getAssistType returns null until setAssistType is called.
     */
    private AssistTypeEnum assistType;

    /**
     * Defaults to true and stays true until a caller passes false to setNeedQueryBiz.
     */
    private boolean needQueryBiz = true;

    /**
     * The capacity of 8 only sizes the backing array; the list starts empty.
     */
    private List<FieldMapEntryModel> fieldMapEntryModels = new ArrayList<>(8);
    private String amountTag;

    /**
     * 按 assistKey 添加分录分类过滤属性
     */
    public void appendItemClassFilter(String assistKey, String filterProp, String subFilterProp, String entityTypeId) {
        // A new model is built on every call, and put replaces any model already stored under the
        // same assistKey, so two calls with key "a" leave only the second filter.
        ItemClassPropModel itemClassPropModel = new ItemClassPropModel(filterProp, subFilterProp, entityTypeId);
        this.itemClassPropMap.put(assistKey, itemClassPropModel);
    }

    public Map<String, ItemClassPropModel> getItemClassPropMap() {
        // Returns the live map, so entries read through it are the same objects
        // appendItemClassFilter wrote, and edits made through it change this parameter.
        return itemClassPropMap;
    }

    public void setItemClassPropMap(Map<String, ItemClassPropModel> itemClassPropMap) {
        // Replacing the map drops every filter appended earlier; passing null makes the next
        // appendItemClassFilter call throw NullPointerException.
        this.itemClassPropMap = itemClassPropMap;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    public void setBizOrgField(String bizOrgField) {
        this.bizOrgField = bizOrgField;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    public BizDataSourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(BizDataSourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public DataTypeEnum getDataType() {
        // Null-safe read: with no setDataType call, or after setDataType(null), callers receive
        // OnlyStatus and never null.
        return dataType == null ? DataTypeEnum.OnlyStatus : dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        // Stores null as given; the OnlyStatus fallback is applied only when the value is read.
        this.dataType = dataType;
    }

    public List<Map<String, Set<Long>>> getAssIdSetMapList() {
        // Returns the live list, so a caller that appends maps here changes the cache held by this
        // parameter.
        return assIdSetMapList;
    }

    public void setAssIdSetMapList(List<Map<String, Set<Long>>> assIdSetMapList) {
        this.assIdSetMapList = assIdSetMapList;
    }

    public Set<Long> getBillIdSet() {
        return billIdSet;
    }

    public void setBillIdSet(Set<Long> billIdSet) {
        this.billIdSet = billIdSet;
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(Set<Long> recordIds) {
        this.recordIds = recordIds;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Map<String, Set<Long>>> getBizAssistIdSetMapList() {
        // Returns the live list in the same way as getAssIdSetMapList.
        return bizAssistIdSetMapList;
    }

    public void setBizAssistIdSetMapList(List<Map<String, Set<Long>>> bizAssistIdSetMapList) {
        this.bizAssistIdSetMapList = bizAssistIdSetMapList;
    }

    public Map<String, Integer> getAssistIndexMap() {
        // Returns the live map, so index entries put by a caller stay in this parameter.
        return assistIndexMap;
    }

    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) {
        this.assistIndexMap = assistIndexMap;
    }

    public Set<Long> getIgnoreBillIdSet() {
        return ignoreBillIdSet;
    }

    public void setIgnoreBillIdSet(Set<Long> ignoreBillIdSet) {
        this.ignoreBillIdSet = ignoreBillIdSet;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    public boolean isNeedQueryBiz() {
        return needQueryBiz;
    }

    public void setNeedQueryBiz(boolean needQueryBiz) {
        this.needQueryBiz = needQueryBiz;
    }

    public List<FieldMapEntryModel> getFieldMapEntryModels() {
        return fieldMapEntryModels;
    }

    public void setFieldMapEntryModels(List<FieldMapEntryModel> fieldMapEntryModels) {
        this.fieldMapEntryModels = fieldMapEntryModels;
    }

    public String getAmountTag() {
        return amountTag;
    }

    public void setAmountTag(String amountTag) {
        this.amountTag = amountTag;
    }
}
