/*
 * Shared string constants: an entity id, bill and account field names, a cache key, the "@@"
 * separator and the business data import key.
 */
package kd.fi.frm.common.constant;

/**
 * @Description 公共常量类
 */
public class CommonConstant {

    public static final String ENTITY_CASID = "d2bb1733000000ac";
    public static final String FIELD_BILLASSIST = "billassist";
    public static final String FIELD_BIZDC = "bizdc";
    public static final String FIELD_ACCUNTNUMBER = "accountnumber";

    public static final String KEY_AI_RECDETAILDATA = "ai_recdetaildata_cache";
    public static final String KEY_AI_SPLITCHAR = "@@";
    /**
     * Same value as ReconPlan.BDINFOIMPORT.
     */
    public static final String BDINFOIMPORT = "bdinfoimport";
}
