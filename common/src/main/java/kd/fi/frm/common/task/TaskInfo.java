/*
 * Holds the state of one task in a multi-task run: the scheme or rule id, org, period, plan and
 * book type it works on, its status, result code, progress counters and latest error. Callers fill
 * and read it through setters and getters. setTaskStatusByValue turns a stored string code into
 * the status enum. addError keeps only the most recent error pair, replacing any earlier one.
 * getBookTypeId and setBookTypeId keep the book type from reading as null, so it falls back to 0.
 * The class has no synchronization of its own.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * @Description  本地缓存多任务，用于处理多任务下的状态维护
 */
public class TaskInfo implements Serializable {

    /**
     * Fixed serial version, so serialized instances can still be read after compatible changes to
     * the fields.
     */
    private static final long serialVersionUID = 6462407199804641836L;

    /**
     *  对账方案id/核算规则id
     * */
    private Long id;

    /**
     * 任务状态 0-未开始 1-进行中 2-已终止 3-已完成 4-异常
     * */
    private TaskStatusEnum taskStatus;

    /**
     * 0对账正常结束，1对账异常结束
     */
    private ReconcilationResultEnum code;

    private Long orgId;

    /**
     * Free-form string kept apart from taskStatus; nothing here keeps the two in step.
     */
    private String status;

    private String orgName;

    private String appId;

    /**
     * 账簿类型应用id
     * */
    private Long glAppCfgId;

    /**
     * Starts false and changes only through setConsumed.
     */
    private boolean consumed =false;

    /**
     * 异常信息，0是对外信息，1是实际信息
     */
    private String[] error;

    /**
     * 进度 0-100
     * */
    private Integer percent;

    /**
     * 总执行步骤数
     * */
    private Integer totalStep;

    /**
     * 已执行步骤数
     * */
    private Integer exedStep;

    /**
     * 日志解析加的内部，批次标识，
     * */
    private String batchNo;

    private DataTypeEnum  dataType ;

    private Set<Long> bizOrgIds;

    /**
     * Starts at 0 rather than null; setBookTypeId ignores null, so this stays 0 until a non-null
     * id is set.
     */
    private Long bookTypeId = Long.valueOf(0);

    private Long periodId;

    private Long planId;

    private Long dataRuleId;

    private Integer reconAmountType;

    private Integer balanceBasis;

    /**
     * Starts as an empty HashMap; getFunctionMap hands out this live map, so callers' puts change
     * the task directly, while setFunctionMap may replace it with any map, including null.
     */
    private Map<String, Long> functionMap = new HashMap<>();

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Integer getTotalStep() {
        return totalStep;
    }

    public void setTotalStep(Integer totalStep) {
        this.totalStep = totalStep;
    }

    public Integer getExedStep() {
        return exedStep;
    }

    public void setExedStep(Integer exedStep) {
        this.exedStep = exedStep;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public TaskInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }


    /**
     * Each branch compares the given string with one constant's code; the codes are distinct, so
     * at most one branch matches. For example, "3" sets FINISHED, while null or an unknown code
     * such as "9" leaves the current status unchanged.
     */
    public void setTaskStatusByValue( String taskStatusValue) {
        if(TaskStatusEnum.NOT_START.getValue().equals(taskStatusValue)){
            this.taskStatus = TaskStatusEnum.NOT_START;
        }
        if(TaskStatusEnum.DOING.getValue().equals(taskStatusValue)){
            this.taskStatus = TaskStatusEnum.DOING;
        }
        if(TaskStatusEnum.STOPPED.getValue().equals(taskStatusValue)){
            this.taskStatus = TaskStatusEnum.STOPPED;
        }
        if(TaskStatusEnum.FINISHED.getValue().equals(taskStatusValue)){
            this.taskStatus = TaskStatusEnum.FINISHED;
        }
        if(TaskStatusEnum.ERROR.getValue().equals(taskStatusValue)){
            this.taskStatus = TaskStatusEnum.ERROR;
        }

    }
    public ReconcilationResultEnum getCode() {
        return code;
    }
    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public void setError(String[] error) {
        this.error = error;
    }

    public String[] getError() {
        return error;
    }

    /**
     * The same text fills both slots, but only slot 0 is truncated: a 150-character message gives
     * the first 100 characters in slot 0 and all 150 in slot 1, because the stack argument keeps
     * the untruncated reference.
     */
    public void addError(String message) {
        this.addError(message, message);
    }

    /**
     * Builds a new two-element array each call, so an earlier error is lost rather than appended
     * to; a null message passes through as null.
     */
    public void addError(String message, String stack) {
        // 错误信息超过100字符时截断
        if (message != null && message.length() > 100) {
            message = message.substring(0, 100);
        }
        this.error = new String[] { message, stack };
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Integer getPercent() {
        return percent;
    }

    public void setPercent(Integer percent) {
        this.percent = percent;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the stored set itself, so changes by the caller show up in this task.
     */
    public Set<Long> getBizOrgIds() {
        return this.bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public Long getBookTypeId() {
        // A null field falls back to 0 here as well, so callers never receive null from this
        // getter.
        if (this.bookTypeId == null) {
            this.bookTypeId = Long.valueOf(0L);
        }
        return this.bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        if (bookTypeId != null) {
            this.bookTypeId = bookTypeId;
        }
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getPlanId() {
        return this.planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getDataRuleId() {
        return this.dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public Integer getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(Integer reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public Integer getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(Integer balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public Map<String, Long> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, Long> functionMap) {
        this.functionMap = functionMap;
    }

    public Long getGlAppCfgId() {
        return this.glAppCfgId;
    }

    public void setGlAppCfgId(Long glAppCfgId) {
        this.glAppCfgId = glAppCfgId;
    }

}
