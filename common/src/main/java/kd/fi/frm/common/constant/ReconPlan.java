/*
 * Field keys for reconciliation schemes and rules: header fields, the assist, dimension and
 * field-mapping entries with their columns, flags such as enable and ignore-empty, and per-entry
 * balance directions. Each constant is only a string key, so changing one changes which form or
 * entity field every user of that constant addresses. Several keys share their value with
 * constants in other classes.
 */
package kd.fi.frm.common.constant;

/**
 * 对账方案数据实体标签
 */
public class ReconPlan {

    /**
     * Same value as EntityConstants.ENTITY_REC_SCHEME; the next key differs only by its "ai_"
     * prefix.
     */
    public static final String ENTRYNUMBER = "frm_reconciliation_scheme";
    public static final String ENTRY_NUMBER_AI = "ai_reconciliation_scheme";
    //对账方案，对账规则 头部字段
    public static final String ID = "id";
    public static final String NUMBER = "number";//编码
    public static final String NAME = "name";//名称
    public static final String BIZAPP = "bizapp";//业务系统
    public static final String ORG = "org";//适用组织
    public static final String BOOKTYPE = "booktype";//核算账簿 即对应 账簿类型
    public static final String ACCOUNTTABLE = "accounttable";//核算主体 即对应 核算主体
    /**
     * DATARULE holds the same key, so both constants address one field.
     */
    public static final String RECONCILIACTION_CONFIG = "reconciliactionconfig";//引用的对账配置
    /**
     * The assist configuration tab is "tab1_account", which differs from the field "assistacct"
     * held in ASSIST_ACCTOUNT.
     */
    public static final String ASSIST_ACCT = "tab1_account";//辅助核算配置
    public static final String MODULAR_ENTRYENTITY = "modularentryentity";//辅助核算配置分录
    public static final String ACCOUNT = "account";//科目，自定义科目使用
    public static final String ACCOUNTS = "accounts";//科目，包括精准匹配时的科目
    public static final String MASTERID = "masterid";//科目实体的masterid
    public static final String ASSISTDESC = "assistdesc";
    /**
     * There are three amount type keys: "amounttype" for exact matching, "amounttype1" for assist
     * classes and "amounttype2" for dimension classes, each placed beside its tag field.
     */
    public static final String AMOUNT_TYPE = "amounttype";//金额类型(精准匹配时使用)
    public static final String CLOSE_PARAM = "closeparam";//科目匹配类型(精准匹配时使用)
    public static final String ASSIST_AMOUNT_TYPE = "amounttype1";//辅助核算类金额类型
    public static final String ASSIST_TYPE = "mulassistinfo_tag";//辅助核算类
    public static final String BASEDATA_AMOUNT_TYPE = "amounttype2";//核算维度金额类型
    public static final String BASEDATA_TYPE = "mulassist2info_tag";//核算维度类
    public static final String ASSIST_ACCTOUNT = "assistacct";//科目
    /**
     * Same value as CommonConstant.BDINFOIMPORT.
     */
    public static final String BDINFOIMPORT = "bdinfoimport";//业务资料导入
    /**
     * The ten dimension keys follow one pattern: index i from 0 to 9 gives "basedata" + i, so 3
     * gives "basedata3".
     */
    public static final String BASEDATA0 = "basedata0";//核算维度
    public static final String BASEDATA1 = "basedata1";//核算维度
    public static final String BASEDATA2 = "basedata2";//核算维度
    public static final String BASEDATA3 = "basedata3";//核算维度
    public static final String BASEDATA4 = "basedata4";//核算维度
    public static final String BASEDATA5 = "basedata5";//核算维度
    public static final String BASEDATA6 = "basedata6";//核算维度
    public static final String BASEDATA7 = "basedata7";//核算维度
    public static final String BASEDATA8 = "basedata8";//核算维度
    public static final String BASEDATA9 = "basedata9";//核算维度

    //核算单据映射字段分录
    public static final String FIELDMAP_ENTRY = "fieldmapentry";
    //核算单据分录字段
    public static final String ASSIST_ENTRY = "assistentry";
    //核算维度分录字段
    public static final String BASEDATA_ENTRY = "basedataentry";
    //数据类型
    public static final String DATATYPE = "datatype";
    //关联实体
    public static final String ENTITYID = "entityid";
    //字段名
    public static final String FIELDNAME = "fieldname";
    //关联字段
    public static final String FIELDKEY = "fieldkey";
    //数据规则规则
    public static final String DATARULE = "reconciliactionconfig";
    //数据规则描述
    public static final String DATARULEDESC = "dataruledesc";

    //适用组织
    public static final String USEORG = "useorg";
    //创建组织
    public static final String CREATEORG = "createorg";
    //有效
    public static final String ENABLE = "enable";
    //忽略空值（余额金额类型字段为空是否参与对账）
    public static final String IGNORE_EMPTY = "ignoreempty";
    //忽略空值（清理未闭环辅助数据时是否勾稽）全局参数
    public static final String IGNORE_EMPTY2 = "ignoreempty2";
    //对账金额类型
    public static final String RECON_AMOUNT_TYPE = "reconamounttype";
    //对账基础
    public static final String BALANCE_BASIS = "balancebasis";
    /**
     * Their tag fields are BIZASSIST2_INFO_TAG, with the value "bizassistinfo_tag", and
     * BIZASSIST3_INFO_TAG, with the value "bizassist2info_tag".
     */
    public static final String BIZASSIST2 = "bizassist2";
    public static final String BIZASSIST3 = "bizassist3";
    //辅助核算类
    public static final String BIZASSIST2_INFO_TAG = "bizassistinfo_tag";
    //核算维度类
    public static final String BIZASSIST3_INFO_TAG = "bizassist2info_tag";
    //业务辅助核算
    public static final String FRM_BIZ_ASSIST = "frm_biz_assist";
    //科目方向 分类保存
    public static final String BALANCE_DC_MODULAR_ENTRY="balancedc1";
    /**
     * balancedc1, balancedc2 and balancedc3 store the account direction separately for the
     * modular, assist and dimension entries.
     */
    public static final String BALANCE_DC_ASSIST_ENTRY="balancedc2";
    public static final String BALANCE_DC_BASEDATA_ENTRY="balancedc3";


}
