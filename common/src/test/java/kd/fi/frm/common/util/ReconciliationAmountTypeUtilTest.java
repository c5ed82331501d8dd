/*
 * Runs each balance-basis expression as the select list over a one-row derived table of four
 * difference columns, and checks it yields 1 when every column it compares is zero and 0 when one
 * of them holds a cent.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.frm.common.enums.BalanceBasisEnum;

class ReconciliationAmountTypeUtilTest {

    /** E3: each basis is balanced (1) unless a diff column it compares is nonzero, run as SQL on the diff row. */
    @Test
    void balanceExprs() {
        // columns compared: opening, debit, credit, closing
        Map<BalanceBasisEnum, String> uses = Map.of(BalanceBasisEnum.OPENING, "1000", BalanceBasisEnum.DEBIT, "0100",
                BalanceBasisEnum.CREDIT, "0010", BalanceBasisEnum.CLOSE, "0001", BalanceBasisEnum.DEBIT_CREDIT, "0110",
                BalanceBasisEnum.ALL, "1111");
        for (Map.Entry<BalanceBasisEnum, String> basis : uses.entrySet()) {
            // The four placeholders become the diff columns the expression names, so it runs as it
            // would on a real diff row.
            String sql = "select " + ReconciliationAmountTypeUtil.getBalanceExpr(basis.getKey())
                    + " from (select cast(? as decimal(19,2)) openingbalance_diff, cast(? as decimal(19,2)) debitamount_diff,"
                    + " cast(? as decimal(19,2)) creditamount_diff, cast(? as decimal(19,2)) closingbalance_diff) t";
            // col -1 is the all-zero row, which every basis must treat as balanced; 0 to 3 put
            // 0.01 into one column, in the order opening, debit, credit, closing.
            for (int col = -1; col < 4; col++) {
                Object[] diffs = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                if (col >= 0) {
                    diffs[col] = new BigDecimal("0.01");
                }
                // Example: DEBIT_CREDIT maps to 0110, so a cent in column 1 (debit) expects 0,
                // while a cent in column 0 (opening) still expects 1.
                int expected = col >= 0 && basis.getValue().charAt(col) == '1' ? 0 : 1;
                // -1 marks an empty result, which fails against both 0 and 1.
                assertEquals(expected, (int) DB.query(DBRoute.of("gl"), sql, diffs, rs -> rs.next() ? rs.getInt(1) : -1),
                        basis.getKey() + " column " + col);
            }
        }
    }
}
