/*
 * Carries the settings of one reconciliation run: business orgs and apps, book type, period,
 * currency filter, detail and assist types, run flags, and split settings in SysParam. Callers
 * fill it through the setters. After the model is sent, the consumer sets its TaskInfo again. The
 * logger is made lazily by getFrmLogger and kept until setAnalyzeMode drops it, so the kind of
 * logger always follows the analyze flag that was set last.
 */
package kd.fi.frm.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * Parameters of one reconciliation run. It travels in MQ messages as an object and as JSON, so the
 * task info and the logger are transient and left out of JSON: the consumer hands in its TaskInfo
 * and a logger is made on first use.
 */
public class ReconciliationParamModel implements Serializable {

    private static final long serialVersionUID = -2815707385826395215L;
    /** 业务组织 */
    private Set<Long> orgIds = new HashSet<>();
    /** 业务应用 */
    private Set<String> appIds = new HashSet<>();
    /** 核算账簿类型 */
    private Long bookTypeId = 0L;
    /** 期间，0 表示无期间（仅初始化对账） */
    private Long periodId = 0L;
    private boolean init;
    /**
     * No default, so this stays null until setDataType is called.
     */
    private DataTypeEnum dataType;
    /** 接口触发的对账 */
    private boolean api;
    /** 明细对账时点击的差异类型 */
    private DetailTypeEnum detailTypeEnum;
    /**
     * Like dataType, this stays null until set.
     */
    private AssistTypeEnum assistTypeEnum;
    /** 对账币别，0 表示不按币别过滤 */
    private long currency;
    /** 本位币对账，映射了币别维度的规则会关闭它 */
    private boolean localCurrency = true;
    /**
     * Boxed, so it is null while no plan detail is chosen.
     */
    private Long planDetailId;
    private boolean previewMode;
    private boolean analyzeMode;
    private boolean enableMq;
    /**
     * Unlike taskInfo and frmLogger, this goes into the serialized form, so the split settings
     * travel with the model.
     */
    private SysParam sysParam;
    /**
     * Transient and JSON-ignored, so after deserialization or MQ delivery it is null until
     * setTaskInfo is called again.
     */
    private transient TaskInfo taskInfo;
    /**
     * Transient and without a setter, so after deserialization it is null and getFrmLogger builds
     * a new one; lines an analyze logger collected before sending are not carried over.
     */
    private transient FrmLogger frmLogger;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * This replaces the default empty set, so passing null makes getOrgIds return null instead of
     * an empty set.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }

    public AssistTypeEnum getAssistTypeEnum() {
        return assistTypeEnum;
    }

    public void setAssistTypeEnum(AssistTypeEnum assistTypeEnum) {
        this.assistTypeEnum = assistTypeEnum;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    /**
     * Drops the current logger, so the next getFrmLogger makes one that fits the new mode.
     */
    public void setAnalyzeMode(boolean analyzeMode) {
        this.analyzeMode = analyzeMode;
        // Without this reset, a logger made before the switch would keep its old kind; for
        // example, the plain logger would stay after analyze mode is turned on.
        this.frmLogger = null;
    }

    public boolean isEnableMq() {
        return enableMq;
    }

    public void setEnableMq(boolean enableMq) {
        this.enableMq = enableMq;
    }

    public SysParam getSysParam() {
        return sysParam;
    }

    public void setSysParam(SysParam sysParam) {
        this.sysParam = sysParam;
    }

    @JsonIgnore
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    /**
     * An analyze logger collecting the lines in analyze mode, else the no-op logger.
     */
    @JsonIgnore
    public FrmLogger getFrmLogger() {
        // The kind is fixed by analyzeMode at the first call after construction, deserialization
        // or setAnalyzeMode.
        if (frmLogger == null) {
            frmLogger = analyzeMode ? new FrmAnalyzeLogger() : new FrmLogger();
        }
        return frmLogger;
    }

    /**
     * This goes through getFrmLogger, so logging works even before any logger was made.
     */
    public void log(String msg) {
        getFrmLogger().log(msg);
    }
}
