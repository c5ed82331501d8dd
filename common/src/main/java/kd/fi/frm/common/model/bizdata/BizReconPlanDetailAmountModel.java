/*
 * Serializable pair of BigDecimal amounts, one business and one general ledger, tagged with a type
 * string; all three fields start null and are set and read only through plain accessors.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;

public class BizReconPlanDetailAmountModel implements Serializable {
    private static final long serialVersionUID = 5295642770391160455L;
    private String type;
    private BigDecimal bizAmount;
    private BigDecimal glAmount;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BigDecimal getBizAmount() {
        return bizAmount;
    }

    public void setBizAmount(BigDecimal bizAmount) {
        this.bizAmount = bizAmount;
    }

    public BigDecimal getGlAmount() {
        return glAmount;
    }

    public void setGlAmount(BigDecimal glAmount) {
        this.glAmount = glAmount;
    }
}
