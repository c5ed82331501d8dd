// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.require(field)];
    }

    public String getString(String field) {
        return (String) toStr(get(field));
    }

    public Long getLong(String field) {
        return (Long) toLong(get(field));
    }

    public Integer getInteger(String field) {
        return (Integer) toInteger(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) toBigDecimal(get(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) toBoolean(get(field));
    }

    static Object toStr(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    static Object toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Object toLong(Object v) {
        BigDecimal d = (BigDecimal) toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    static Object toInteger(Object v) {
        BigDecimal d = (BigDecimal) toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    static Object toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
