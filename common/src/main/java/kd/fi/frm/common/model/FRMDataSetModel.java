/*
 * Defines the column layouts, as kd.bos.algo RowMeta objects, for the data sets of general-ledger
 * and business-side amounts, bill-to-voucher detail, export rows, voucher rows and voucher
 * relation rows. Each layout comes from a pair of parallel arrays, one of field names and one of
 * DataTypes, passed together to RowMetaFactory.createRowMeta. The business, base-data and detail
 * getters return one shared RowMeta built when the class loads. The GL, export, relation and
 * voucher getters build a new one on each call. Rows written against a layout must follow its
 * field order and types.
 */
package kd.fi.frm.common.model;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.fi.frm.common.enums.DataTypeEnum;

public class FRMDataSetModel {

    /**
     * Parallel to FIELDNAMES_GL_META: entry i here is typed by entry i there, so both arrays hold
     * 15 entries and must be edited together. currency_gl and the eight assist columns are Long,
     * the four balances are BigDecimal, glassgrps is String and account is Long.
     */
    private static final String[] FIELDNAMES_GL_RESULT = {
        "currency_gl",
        "assist1_gl",
        "assist2_gl",
        "assist3_gl",
        "assist4_gl",
        "assist5_gl",
        "assist6_gl",
        "assist7_gl",
        "assist8_gl",
        "openingbalance_gl",
        "debitamount_gl",
        "creditamount_gl",
        "closingbalance_gl",
        "glassgrps",
        "account"
    };

    private static final DataType[] FIELDNAMES_GL_META = {
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.BigDecimalType,
        DataType.BigDecimalType,
        DataType.BigDecimalType,
        DataType.BigDecimalType,
        DataType.StringType,
        DataType.LongType
    };


    /**
     * A reduced GL layout with only currency and the four balance columns, and no assist fields,
     * glassgrps or account. It pairs with FIELDNAMES_GL_META_ACCT, and both arrays have five
     * entries.
     */
    private static final String[] FIELDNAMES_GL_RESULT_ACCT = {
            "currency_gl",
            "openingbalance_gl",
            "debitamount_gl",
            "creditamount_gl",
            "closingbalance_gl"
    };

    private static final DataType[] FIELDNAMES_GL_META_ACCT = {
            DataType.LongType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType
    };

    /**
     * Builds a new RowMeta on every call instead of reusing a cached instance.
     */
    public static RowMeta getGLAcctRowMeta() {
        return RowMetaFactory.createRowMeta(FIELDNAMES_GL_RESULT_ACCT, FIELDNAMES_GL_META_ACCT);
    }

    public static RowMeta getGLRowMeta() {
        return RowMetaFactory.createRowMeta(FIELDNAMES_GL_RESULT, FIELDNAMES_GL_META);
    }

    /**
     * The business-side balance layout has 14 columns and mirrors the GL layout with _app
     * suffixes. It starts with a String rule column and has no glassgrps or account;
     * FIELDNAMES_BIZ_META types it in the same order.
     */
    private static final String[] FIELDNAMES_BIZ_RESULT = {
        "rule",
        "currency",
        "assist1_app",
        "assist2_app",
        "assist3_app",
        "assist4_app",
        "assist5_app",
        "assist6_app",
        "assist7_app",
        "assist8_app",
        "openingbalance_app",
        "debitamount_app",
        "creditamount_app",
        "closingbalance_app"
    };

    private static final DataType[] FIELDNAMES_BIZ_META = {
        DataType.StringType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.LongType,
        DataType.BigDecimalType,
        DataType.BigDecimalType,
        DataType.BigDecimalType,
        DataType.BigDecimalType
    };


    /**
     * Built once at class load and handed to every getBizRowMeta caller that passes NotDetail or
     * OnlyStatus.
     */
    private static RowMeta bizResultRowMeta = RowMetaFactory.createRowMeta(FIELDNAMES_BIZ_RESULT,FIELDNAMES_BIZ_META);

    /**
     * Two Long columns, id then masterid, returned as the same instance on every
     * getBaseDataMasterMeta call.
     */
    private static RowMeta basedataMasterMeta = RowMetaFactory.createRowMeta(new String[]{"id", "masterid"}, new DataType[]{DataType.LongType, DataType.LongType});

    /**
     * The first ten columns match FIELDNAMES_BIZ_RESULT. Six bill columns then replace the four
     * balances: bizdc is Integer, billamount is BigDecimal and billorg is Long, giving 16 columns
     * in all.
     */
    private static final String[] FIELD_NAME_DETAIL_BIZ = {
            "rule",
            "currency",
            "assist1_app",
            "assist2_app",
            "assist3_app",
            "assist4_app",
            "assist5_app",
            "assist6_app",
            "assist7_app",
            "assist8_app",
            "billentity",
            "billid",
            "billno",
            "bizdc",
            "billamount",
            "billorg"
    };


    private static final DataType[] FIELD_NAME_DETAIL_BIZ_META = {
            DataType.StringType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.IntegerType,
            DataType.BigDecimalType,
            DataType.LongType
    };

    private static final RowMeta DETAIL_BIZ_ROW_META = RowMetaFactory.createRowMeta(FIELD_NAME_DETAIL_BIZ, FIELD_NAME_DETAIL_BIZ_META);

    /**
     * 27 columns that join bill fields to voucher fields. billorg comes second here but last in
     * the business detail layout, so column positions do not line up with DETAIL_BIZ_ROW_META.
     * vchid is String while billid is Long, and vchdc and nodesize are Integer.
     */
    private static final String[] FIELD_NAME_DETAIL_RELATE = {
            "currency",
            "billorg",
            "assist1_app",
            "assist2_app",
            "assist3_app",
            "assist4_app",
            "assist5_app",
            "assist6_app",
            "assist7_app",
            "assist8_app",
            "billentity",
            "billid",
            "billno",
            "bizdc",
            "billamount",
            "account",
            "vchid",
            "vchdc",
            "glamount",
            "bizamt",
            "glamt",
            "diff",
            "pid",
            "rid",
            "nodesize",
            "rptvchid",
            "rptvchno"
    };

    private static final DataType[] FIELD_NAME_DETAIL_RELATE_META = {
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.LongType,
            DataType.StringType,
            DataType.LongType,
            DataType.StringType,
            DataType.IntegerType,
            DataType.BigDecimalType,
            DataType.LongType,
            DataType.StringType,
            DataType.IntegerType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.LongType,
            DataType.LongType,
            DataType.IntegerType,
            DataType.StringType,
            DataType.StringType
    };

    // 单据与凭证关联明细Meta
    private static final RowMeta DETAIL_ROW_META_RELATE = RowMetaFactory.createRowMeta(FIELD_NAME_DETAIL_RELATE, FIELD_NAME_DETAIL_RELATE_META);

    /**
     * Public names for the export layout, typed by EXPORT_FIELD_DATATYPE in the same order:
     * acctnum is Long, bizdc and dc are Integer, and pid is Long. getDetailExportRowMeta reads
     * this array again on every call.
     */
    public static final String[] EXPORT_FIELD = new String[]{
            "billorg",
            "billentity",
            "billno",
            "billassist",
            "billamount",
            "bizdc",
            "acctnum",
            "vchno",
            "dc",
            "bizamt",
            "glamt",
            "diff",
            "pid"
    };

    private static final DataType[] EXPORT_FIELD_DATATYPE = new DataType[]{
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.IntegerType,
            DataType.LongType,
            DataType.StringType,
            DataType.IntegerType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.LongType,
    };




    /**
     * The relation layout is entity, voucherid, sourcebillid. DAP_DATATYPE types voucherid as Long
     * and DAP_VCH_STR_DATATYPE types it as String, which is the only difference between the two.
     */
    private static final String[] DAP_FIELD = new String[]{
            "entity",
            "voucherid",
            "sourcebillid"
    };

    private static final DataType[] DAP_DATATYPE = new DataType[]{
            DataType.StringType,
            DataType.LongType,
            DataType.LongType
    };
    private static final DataType[] DAP_VCH_STR_DATATYPE = new DataType[]{
            DataType.StringType,
            DataType.StringType,
            DataType.LongType
    };

    /**
     * The voucher layout is shared by the two type arrays below, which differ only in the id
     * column: Long in VCH_DATATYPE and String in VCH_DATATYPE_STR.
     */
    private static final String[] VCH_FIELD = new String[]{
            "id",
            "debit",
            "credit",
            "account",
            "srcentity",
            "rptvchid",
            "rptvchno"
    };

    private static final DataType[] VCH_DATATYPE = new DataType[]{
            DataType.LongType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType
    };

    private static final DataType[] VCH_DATATYPE_STR = new DataType[]{
            DataType.StringType,
            DataType.BigDecimalType,
            DataType.BigDecimalType,
            DataType.LongType,
            DataType.StringType,
            DataType.StringType,
            DataType.StringType
    };


    /**
     * NotDetail and OnlyStatus both give the 14-column balance layout, and Detail gives the
     * 16-column detail layout. Any other value, including null, falls through to null, so a caller
     * has to handle a null result.
     */
    public static RowMeta getBizRowMeta(DataTypeEnum dataTypeEnum){
        if (DataTypeEnum.NotDetail == dataTypeEnum || DataTypeEnum.OnlyStatus == dataTypeEnum){
            return bizResultRowMeta;
        }else  if (DataTypeEnum.Detail ==  dataTypeEnum){
            return DETAIL_BIZ_ROW_META;
        }
        return null;
    }

    public static RowMeta getBaseDataMasterMeta(){
        return basedataMasterMeta;
    }



    public static RowMeta getDetailRelateRowMeta(){
        return DETAIL_ROW_META_RELATE;
    }

    public static RowMeta getDetailExportRowMeta(){
        return RowMetaFactory.createRowMeta(EXPORT_FIELD, EXPORT_FIELD_DATATYPE);
    }


    /**
     * A new RowMeta on each call, with voucherid as Long; getVchStrDapRelationRowMeta builds the
     * same layout with voucherid as String.
     */
    public static RowMeta getDapRelationRowMeta(){
        return RowMetaFactory.createRowMeta(DAP_FIELD, DAP_DATATYPE);
    }

    public static RowMeta getVchStrDapRelationRowMeta(){
        return RowMetaFactory.createRowMeta(DAP_FIELD, DAP_VCH_STR_DATATYPE);
    }

    /**
     * isStrType true gives a String id column and false gives a Long one. The other six columns
     * are identical, and a new RowMeta is built either way.
     */
    public static RowMeta getVchRowMeta(boolean isStrType){
        return isStrType ?  RowMetaFactory.createRowMeta(VCH_FIELD, VCH_DATATYPE_STR):RowMetaFactory.createRowMeta(VCH_FIELD, VCH_DATATYPE);
    }
}
