/*
 * A plain serializable holder of three lookup keys, an app number and two ids, all null until set
 * through the setters.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * 业务账簿对应存取账簿的查询参数
 */
public class ReconciliationParam implements Serializable {

    private static final long serialVersionUID = -4460178457391120527L;
    private String appNumber;
    /**
     * Boxed rather than primitive, so an id that was never set stays null instead of reading as 0,
     * and callers must handle null.
     */
    private Long bizBookId;
    private Long orgId;

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
