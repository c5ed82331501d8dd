/*
 * Reads a column from a kd.bos.algo.Row by key; the overloads that take a default return it
 * whenever the row yields null.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.algo.RowUtil;

public class FrmRowUtil extends RowUtil {

    /**
     * Overloads without a default pass null straight through.
     */
    public static Object getVal(Row row, String key) {
        return row.get(key);
    }

    public static Object getVal(Row row, String key, Object defVal) {
        Object val = row.get(key);
        return val == null ? defVal : val;
    }

    public static BigDecimal getBigDecimal(Row row, String key) {
        return row.getBigDecimal(key);
    }

    public static BigDecimal getBigDecimal(Row row, String key, BigDecimal defVal) {
        BigDecimal val = row.getBigDecimal(key);
        return val == null ? defVal : val;
    }

    /**
     * The null check comes before unboxing, so a null column gives defVal instead of a
     * NullPointerException; getLongVal(row, "id", 0L) on a null id returns 0.
     */
    public static long getLongVal(Row row, String key, long defVal) {
        Long val = row.getLong(key);
        return val == null ? defVal : val;
    }

    public static int getIntVal(Row row, String key, int defVal) {
        Integer val = row.getInteger(key);
        return val == null ? defVal : val;
    }
}
