/*
 * Lists reconciliation outcomes, indices 0 to 10, each with a localized message, and finds an
 * outcome by index. Messages come from static helper methods used twice: once as constructor
 * arguments when the constants are created, and again in getEnumName each time getName is called.
 * Only ignore, index 0, falls through to the name captured at creation.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum ReconcilationResultEnum {

    /**
     * Constant arguments call static methods; this is allowed because static methods, unlike
     * non-constant static fields, are usable in enum constant initializers.
     */
    ignore(getIgnore(),0),       //无需对账
    Pass(getPass(), 1),        //对平
    fail(getFail(),  2),        //对不平
    noBook(getNobook(), 3),         //会计账簿未关联业务账簿或组织
    noExecPlan(getNoExecPlan(), 4),        //未包含对账方案
    moreBook(getMoreBook(), 5),          //匹配到多个会计账簿
    notonly(getNotOnly(), 6),                   //与其他账簿共用会计账簿，仅支持手工对账
    error(getError(), 7),                    //系统异常
    noInit(getNoinit(), 8), //总账未结束初始化
    noExecRule(getNoExecRule(), 9),   //方案未配置取数规则
    closeParamOff(getCloseParamOff(), 10);
    /**
     * Message captured at class load; getName reads it only for index 0.
     */
    private String name;

    /**
     * Unique per constant; getOrgTypeEnumByIndex and getEnumName both key on it.
     */
    private int index;

    // 0无需对账  1 对平 2 不平 3 未设置关联关系 4未包含方案  5 匹配到多个账簿  6与其他账簿共用账簿，仅支持手工对账 7 系统异常

    private static String  getIgnore() {
        return ResManager.loadKDString("无需对账","ReconcilationResultEnum_8", "fi-frm-common");
    }
    private static String  getPass() {
        return ResManager.loadKDString("对平","ReconcilationResultEnum_0", "fi-frm-common");
    }
    private static String  getFail() {
        return ResManager.loadKDString("对不平","ReconcilationResultEnum_1", "fi-frm-common");
    }
    private static String  getNobook() {
        return ResManager.loadKDString("会计账簿未关联业务账簿或组织，请关联后再执行对账。","ReconcilationResultEnum_2", "fi-frm-common");
    }
    private static String  getNoExecPlan() {
        return ResManager.loadKDString("未包含对账方案","ReconcilationResultEnum_3", "fi-frm-common");
    }
    private static String  getMoreBook() {
        return ResManager.loadKDString("匹配到多个会计账簿，暂不支持对账","ReconcilationResultEnum_4", "fi-frm-common");
    }
    private static String  getNotOnly() {
        return ResManager.loadKDString("与其他账簿共用会计账簿，仅支持手工对账","ReconcilationResultEnum_5", "fi-frm-common");
    }
    private static String  getNoinit() {
        return ResManager.loadKDString("总账未结束初始化","ReconcilationResultEnum_6", "fi-frm-common");
    }
    private static String  getNoExecRule() {
        return ResManager.loadKDString("对账方案未配置取数规则，请检查","ReconcilationResultEnum_7", "fi-frm-common");
    }

    private static String  getError() {
        return ResManager.loadKDString("系统异常","ReconcilationResultEnum_10", "fi-frm-common");
    }

    /**
     * 关账启用期末对平才允许结账
     * @return 名称
     */
    private static String  getCloseParamOff() {
        return ResManager.loadKDString("对账方案未开启【期末对平才允许结账】，不对账","ReconcilationResultEnum_12", "fi-frm-common");
    }

    ReconcilationResultEnum(String name, int index){
        this.name = name;
        this.index = index;
    }

    /**
     * Finds the outcome by index; an unknown index such as 11 throws KDBizException whose message
     * carries the index.
     */
    public static ReconcilationResultEnum getOrgTypeEnumByIndex(int index){
        for (ReconcilationResultEnum orgType :ReconcilationResultEnum.values()) {
            if (orgType.index == index) {
                return orgType;
            }
        }
        throw new KDBizException("error org type : " + index);
    }

    /**
     * Delegates to getEnumName, so the result can differ from the name field.
     */
    public String getName() {
        return getEnumName();
    }

    public int getIndex() {
        return index;
    }

    /**
     * Index 7 becomes "7" via string concatenation.
     */
    public String getIndexString() {
        return index + "";
    }

    /**
     * Reloads the message on every call for indices 1 to 10; index 0 has no case and returns the
     * stored name.
     */
    private String getEnumName() {

        switch (index) {

            case 1:
                return getPass();
            case 2:
                return getFail();
            case 3:
                return getNobook();
            case 4:
                return getNoExecPlan();
            case 5:
                return getMoreBook();
            case 6:
                return getNotOnly();
            case 7:
                return getError();
            case 8:
                return getNoinit();
            case 9:
                return getNoExecRule();
            case 10:
                return getCloseParamOff();
            // Reached only by ignore, since indices 1 to 10 all have cases above.
            default:
                return name;
        }
    }
}
