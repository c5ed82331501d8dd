/*
 * Entity identifiers for reconciliation filters, amount types, data rules, schemes, summary
 * snapshots and assistant data.
 */
package kd.fi.frm.common.constant;

public class EntityConstants {

    /**
     * Shares its value with ReconciliationFormConstant.AI_REC_COMMONFILTER.
     */
    public static final String ENTITY_RECCOMMONFILTER = "frm_rec_common_filter";
    public static final String ENTITY_AMOUNTTYPE = "frm_amount_type";
    public static final String ENTITY_RECDATARULE = "frm_recdatarule";
    /**
     * Shares its value with ReconPlan.ENTRYNUMBER.
     */
    public static final String ENTITY_REC_SCHEME = "frm_reconciliation_scheme";
    public static final String ENTITY_REC_SUM_SNAPSHOT = "frm_rec_summary";
    public static final String ASSISTANT_DETAIL = "bos_assistantdata_detail";
    public static final String ASSISTANT_GROUP = "bos_assistantdatagroup";
}
