/*
 * Keys shared by the reconciliation result and index forms: form ids for the old and new pages,
 * control keys, combo box states, custom parameter names, cache and tip keys, and task layout
 * fields. Interface fields are implicitly public static final, so any class can read them, and a
 * class that implements the interface can use them without qualification.
 */
package kd.fi.frm.common.constant;

public interface ReconciliationFormConstant {
    //核算单据对账结果表单标识
    String FormId_Key = "frm_reconciliation_result";
    //核算单据对账索引页面标识
    String FormId_Index_Key = "frm_reconciliation_index";
    //新版
    String FormId_result_Key = "frm_reconciliation_rst_new";
    String FormId_Index_new_Key = "frm_reconciliation_idx_new";
    //核算单据对账-过滤条件_待对账
    String AI_REC_COMMONFILTER = "frm_rec_common_filter";
    //表单控件key
    String KEY_ORGFIELD = "orgfield";
    String KEY_INIT = "init";
    String KEY_ACCOUNTBOOKTYPE = "accountbook";
    String KEY_PROCESSINGNUM = "processingnum";
    String KEY_ACCTFINISH = "acctfinish";
    String KEY_ACCTACCOUNT = "acctaccount";
    String KEY_ACCTORGTOTAL = "acctorgtotal";
    String KEY_PROGRESSBARAP = "progressbarap";
    String KEY_RST_PROGRESSBARAP = "rst_progressbarap";
    String KEY_PROGRESSBAR_MAP = "progressbarMap";
    String KEY_PROGRESSLABEL = "progresslabel";
    String KEY_PROGRESSLABEL_MAP = "progresslabelMap";
    String KEY_FLEXPROGRESS = "flexprogress";
    String KEY_FLEXPROGRESS_MAP = "flexprogressMap";

    String UNRECORDED = "_unrecorded";
    String MANUALVCH = "_manualvch";
    /**
     * 索引页面分录key
     */
    String KEY_ENTRYENTITY = "entryentity";
    /**
     * 组合框key
     */
    String KEY_COMBVALUE_NO = "0";
    /**
     * The combo box states are the digit strings "0" to "6": no, yes, in progress, failed,
     * ignored, not started and stopped, in the order of the constant names.
     */
    String KEY_COMBVALUE_YES = "1";
    String KEY_COMBVALUE_DOING = "2";
    String KEY_COMBVALUE_FAIL = "3";
    String KEY_COMBVALUE_IGNORE = "4";
    String KEY_COMBVALUE_NOT_START = "5";
    String KEY_COMBVALUE_STOPPED = "6";
    /**
     * customParam参数key
     */
    String ROW_INDEX_STR = "rowIndexStr";
    /**
     * Entry names in the customParam map, carrying the row, mapping, organization, book type,
     * account table and period values.
     */
    String MODULAR_MAP_STR = "modularMapStr";
    String FIELD_MAP_STR = "fieldMapStr";
    String ACCTORG_MAP_STR = "acctOrgMapStr";
    String RESULT_PAGEID = "resultPageId";
    String APPID = "appId";
    String ORGID = "orgId";
    String BOOTYPEID = "booTypeId";
    String ACCOUNTTABLEID = "accountTableId";
    String PERIODID = "periodId";
    /**
     * The result keys for header, body, exported detail and percent share the "fi_ai_rec_" prefix
     * and differ only by suffix.
     */
    String RESULT_HEADER = "fi_ai_rec_header_syncresult";
    String RESULT = "fi_ai_rec_body_syncresult";
    String RESULT_EXPORT_DETAIL = "fi_ai_rec_body_syncresult_exportDetail";
    String RESULT_PERCENT = "fi_ai_rec_syncresult_percent";
    String QUERY_PARAM_LIST = "queryParamList";
    String RECONCILIATION_ERROR = "fi_ai_reconciliationError";
    String IS_SHOW_ERROR_FLAG = "isShowErrorFlag";

    /**
     * 起末平方 科目信息
     */
    String BIZ_ASSIST = "assist";
    String ENTRY_ASSIST = "bizassist";
    int ASSIST_SIZE = 8;
    /**
     * getMap方法abstracttags
     */
    String ABSTARCT_TAGSPAN = "AbstractReconciliationService.innerExecute()";


    /**
     * GLData3
     */
    String KEY_GLDATASERVICE3_Progerss = "ai_gldata3_progressCache";
    /**
     * The three ai_gldata3 cache keys hold progress, result and amount data apart, and the two tip
     * keys after them hold business and general ledger results apart.
     */
    String KEY_GLDATASERVICE3_RESULT = "ai_gldata3_resultCache";
    String KEY_GLDATASERVICE3_AMOUNT = "ai_gldata3_amountCache";
    String TIP_GLDATASERVICE3_BIZRESULT = "ai_gldata3_bizrst_tip";
    String TIP_GLDATASERVICE3_GLRESULT = "ai_gldata3_glrst_tip";

    //frm_task_layout
    String FRM_TASK_LAYOUT = "frm_task_layout";
    String SUMMARY = "summary";
    String BATCH_NO = "batchno";
    /**
     * TASK_ID is "id", the same key as ReconPlan.ID.
     */
    String TASK_ID = "id";
    String TASK_NUM = "taskNum";
    String UPDATE_DETAIL_REST_COUNT = "UPDATE_DETAIL_REST_COUNT:";
    String DETAIL_REST_COUNT = "DETAIL_REST_COUNT:";
    String DETAIL_NOT_ALL = "DETAIL_NOT_ALL:";

}
