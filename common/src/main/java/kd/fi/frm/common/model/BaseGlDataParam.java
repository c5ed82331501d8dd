/*
 * Carries the settings for one query of general-ledger base data as a mutable bean: callers fill
 * it through the setters and read the same values back, with no checks and no derived values.
 * Primitive IDs start at 0 and the enum and BigDecimal fields start at null until set, while
 * isLocalCurrency and needQueryGl start true. The first eight fields are protected, so a subclass
 * can read them directly; balanceDc, dc and needQueryGl are reachable only through their
 * accessors.
 */
package kd.fi.frm.common.model;

import java.math.BigDecimal;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 查询总账基础数据参数模型
 *
 */
public class BaseGlDataParam {

    /**
     * 类型（总账/辅助账）
     */
    protected AssistTypeEnum type;
    /**
     * 会计期间
     */
    protected long periodid;
    /**
     * 期初期间标志（false：非期初期间；true：期初期间）
     */
    protected boolean init;
    /**
     * 核算主体
     */
    protected long acctOrgID;
    /**
     * 核算账簿
     */
    protected long acctBookTypeID;
    /**
     * 科目表
     */
    protected long accountTableID;
    /**
     * 对账类型
     */
    protected ReconAmountTypeEnum reconAmountType;
    /**
     * 口径
     */
    protected BalanceBasisEnum balanceBasis;
    /**
     * 单本位币 true:单本位币 false:多本位币
     */
    protected boolean isLocalCurrency = true;
    /**
     * 借贷方向
     */
    private BalanceDcEnum balanceDc;

    /**
     * 借贷方向标识
     */
    private BigDecimal dc;

    /**
     * 是否需要查询总账表，默认需要
     */
    private boolean needQueryGl = true;

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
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

    public long getAccountTableID() {
        return accountTableID;
    }

    public void setAccountTableID(long accountTableID) {
        this.accountTableID = accountTableID;
    }

    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public AssistTypeEnum getType() {
        return type;
    }

    public void setType(AssistTypeEnum type) {
        this.type = type;
    }

    /**
     * The getter keeps the field name isLocalCurrency but the setter is setLocalCurrency, so
     * bean-style introspection sees one boolean property named localCurrency.
     */
    public boolean isLocalCurrency() {
        return isLocalCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        isLocalCurrency = localCurrency;
    }

    public BalanceDcEnum getBalanceDc() {
        return balanceDc;
    }

    public void setBalanceDc(BalanceDcEnum balanceDc) {
        this.balanceDc = balanceDc;
    }

    /**
     * dc is stored separately from balanceDc, and setting either one leaves the other unchanged,
     * so any agreement between the two is up to the caller.
     */
    public BigDecimal getDc() {
        return dc;
    }

    public void setDc(BigDecimal dc) {
        this.dc = dc;
    }

    /**
     * Returns true unless a caller has set it to false, because the field starts true.
     */
    public boolean isNeedQueryGl() {
        return needQueryGl;
    }

    public void setNeedQueryGl(boolean needQueryGl) {
        this.needQueryGl = needQueryGl;
    }
}
