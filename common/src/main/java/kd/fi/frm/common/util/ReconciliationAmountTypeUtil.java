/*
 * Maps each comparison basis to a case expression that yields 1 when the chosen difference columns
 * are all zero, meaning balanced, and 0 otherwise.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.frm.common.enums.BalanceBasisEnum;

/**
 * @description 对账比较基础对应的比较表达式工具类
 */
public class ReconciliationAmountTypeUtil {

    private static Map<BalanceBasisEnum, String> balanaceExprMap = new HashMap<>(6);
    /**
     * For example, opening difference 0 and debit difference 5 gives 0, since any single non-zero
     * difference fails ALL.
     */
    private static final String ALL = "case when openingbalance_diff <> 0 or debitamount_diff <> 0 or creditamount_diff <> 0 " +
            "or closingbalance_diff <> 0 then 0 else 1 end";
    private static final String DEBIT = "case when debitamount_diff <> 0 then 0 else 1 end";
    private static final String CREDIT = "case when creditamount_diff <> 0 then 0 else 1 end";
    private static final String DEBIT_CREDIT = "case when creditamount_diff <> 0 or debitamount_diff <> 0 then 0 else 1 end";
    private static final String OPENING = "case when openingbalance_diff <> 0 then 0 else 1 end";
    private static final String CLOSE = "case when closingbalance_diff <> 0 then 0 else 1 end";
    static {
        balanaceExprMap.put(BalanceBasisEnum.DEBIT, DEBIT);
        balanaceExprMap.put(BalanceBasisEnum.CREDIT, CREDIT);
        balanaceExprMap.put(BalanceBasisEnum.DEBIT_CREDIT, DEBIT_CREDIT);
        balanaceExprMap.put(BalanceBasisEnum.OPENING, OPENING);
        balanaceExprMap.put(BalanceBasisEnum.CLOSE, CLOSE);
        balanaceExprMap.put(BalanceBasisEnum.ALL, ALL);
    }

    /**
     * 根据比较基础获取比较表达式
     */
    public static String getBalanceExpr(BalanceBasisEnum balanceBasis){
        // Returns null for a basis that is not among the six mapped ones, or for a null basis.
        return balanaceExprMap.get(balanceBasis);
    }
}
