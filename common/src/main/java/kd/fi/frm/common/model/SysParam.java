/*
 * Holds the split settings for one run's date- or period-split queries: the rule entries that
 * split, the starting date or period, and the step. All are plain fields with getters and setters.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Runtime system parameters of one reconciliation run, filled by ReconciliationUtil.initSysParam.
 */
public class SysParam implements Serializable {

    private static final long serialVersionUID = 2318416935279305147L;
    /** 按日期拆分查询的规则分录id，逗号分隔 */
    private String ruleEntryIdStr;
    /** 拆分查询的起始日期 */
    private Date minDate;
    /** 拆分步长，-1 为不拆分 */
    private int splitStep;
    /** 拆分查询的起始期间，-1 为不拆分 */
    private Long beginPeriod;

    public String getRuleEntryIdStr() {
        return ruleEntryIdStr;
    }

    public void setRuleEntryIdStr(String ruleEntryIdStr) {
        this.ruleEntryIdStr = ruleEntryIdStr;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * An int defaults to 0 on a new instance, not -1, so the no-split value must be set
     * explicitly.
     */
    public int getSplitStep() {
        return splitStep;
    }

    public void setSplitStep(int splitStep) {
        this.splitStep = splitStep;
    }

    /**
     * Boxed, so it is null until set, which is different from the -1 value.
     */
    public Long getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(Long beginPeriod) {
        this.beginPeriod = beginPeriod;
    }
}
