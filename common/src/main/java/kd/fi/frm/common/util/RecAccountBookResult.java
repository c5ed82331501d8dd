/*
 * Mutable holder for one reconciliation outcome: a result code, an accounting organization id, an
 * account book type id and a set of business ids. Setters store the given references, including
 * null, and getters return them unchanged.
 */
package kd.fi.frm.common.util;

import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

public class RecAccountBookResult {
    private ReconcilationResultEnum code;
    private Long acctOrgId;
    private Long acctBookTypeId;
    private Set<Long> bizIds;

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }

    public Set<Long> getBizIds() {
        return bizIds;
    }

    public void setBizIds(Set<Long> bizIds) {
        this.bizIds = bizIds;
    }
}
