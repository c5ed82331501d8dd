// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-memory rows read once like a stream; every operation consumes the rows not yet read. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private static final Pattern FILTER = Pattern.compile("(?is)\\s*(\\w+)\\s*(=|!=|<>|not\\s+in|in)\\s*(.*?)\\s*");

    final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    /** The DataSet is its own cursor, so repeated calls continue where reading stopped. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /** An independent DataSet over the rows not yet read; this one stays unread. */
    public DataSet copy() {
        return new DataSet(meta, rows.subList(pos, rows.size()));
    }

    List<Object[]> drain() {
        List<Object[]> rest = rows.subList(pos, rows.size());
        pos = rows.size();
        return rest;
    }

    public DataSet filter(FilterFunction func) {
        return where(func::test);
    }

    /** Supports "field op value" with op one of =, !=, <>, in (...), not in (...); values are numbers or 'text'. */
    public DataSet filter(String expr) {
        Matcher m = FILTER.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter: " + expr);
        }
        int idx = meta.require(m.group(1));
        String op = m.group(2).toLowerCase(Locale.ENGLISH);
        String value = m.group(3);
        if (op.endsWith("in")) {
            value = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
        }
        Set<Object> values = new HashSet<>();
        for (String token : value.split(",")) {
            token = token.trim();
            values.add(key(token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'")
                    : new BigDecimal(token)));
        }
        boolean negate = op.startsWith("!") || op.startsWith("<") || op.startsWith("not");
        return where(row -> row.get(idx) != null && values.contains(key(row.get(idx))) != negate);
    }

    private DataSet where(Predicate<Row> test) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : drain()) {
            if (test.test(new Row(meta, r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    /** Each entry is "field" or "field alias". */
    public DataSet select(String[] fields) {
        int[] idx = new int[fields.length];
        Field[] out = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = fields[i].trim().split("\\s+");
            idx[i] = meta.require(parts[0]);
            out[i] = new Field(parts[parts.length - 1], meta.getField(idx[i]).getDataType());
        }
        List<Object[]> rs = new ArrayList<>();
        for (Object[] r : drain()) {
            Object[] n = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                n[i] = r[idx[i]];
            }
            rs.add(n);
        }
        return new DataSet(new RowMeta(out), rs);
    }

    /** Appends String fields holding null. */
    public DataSet addNullField(String... names) {
        int n = meta.getFieldCount();
        Field[] fields = Arrays.copyOf(meta.getFields(), n + names.length);
        for (int i = 0; i < names.length; i++) {
            fields[n + i] = new Field(names[i], DataType.StringType);
        }
        List<Object[]> rs = new ArrayList<>();
        for (Object[] r : drain()) {
            rs.add(Arrays.copyOf(r, fields.length));
        }
        return new DataSet(new RowMeta(fields), rs);
    }

    /** Each row through the function, into the function's row meta. */
    public DataSet map(MapFunction func) {
        List<Object[]> rs = new ArrayList<>();
        for (Object[] r : drain()) {
            rs.add(func.map(new Row(meta, r)));
        }
        return new DataSet(func.getResultRowMeta(), rs);
    }

    /** Rows of both, matched by position; the result keeps this DataSet's fields. */
    public DataSet union(DataSet other) {
        if (other.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("Union needs the same field count");
        }
        List<Object[]> rs = new ArrayList<>(drain());
        rs.addAll(other.drain());
        return new DataSet(meta, rs);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    /** Comparison key: numbers of any type compare by value, anything else by its text. */
    static Object key(Object v) {
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            v = Row.toBigDecimal(v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v == null ? null : v.toString();
    }
}
