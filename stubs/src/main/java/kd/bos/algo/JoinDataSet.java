// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private final List<Integer> cols = new ArrayList<>();
    private final List<Field> fields = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[]{left.meta.require(leftField), right.meta.require(rightField)});
        return this;
    }

    /** Each entry is "field" or "field alias", looked up in the left side first, then the right. */
    public JoinDataSet select(String[] selectFields) {
        for (String spec : selectFields) {
            add(spec, true, true);
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String spec : leftFields) {
            add(spec, true, false);
        }
        for (String spec : rightFields) {
            add(spec, false, true);
        }
        return this;
    }

    private void add(String spec, boolean inLeft, boolean inRight) {
        String[] parts = spec.trim().split("\\s+");
        int idx = inLeft ? left.meta.indexOf(parts[0]) : -1;
        Field f;
        if (idx >= 0 || !inRight) {
            idx = left.meta.require(parts[0]);
            f = left.meta.getField(idx);
        } else {
            int j = right.meta.require(parts[0]);
            f = right.meta.getField(j);
            idx = left.meta.getFieldCount() + j;
        }
        cols.add(idx);
        fields.add(new Field(parts[parts.length - 1], f.getDataType()));
    }

    /** Hash join on the "on" pairs; null keys never match. */
    public DataSet finish() {
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.drain()) {
            List<Object> k = key(r, 1);
            if (k != null) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        int n = left.meta.getFieldCount();
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.drain()) {
            List<Object> k = key(l, 0);
            List<Object[]> matches = k == null ? null : index.get(k);
            if (matches == null && type == JoinType.LEFT) {
                matches = Collections.singletonList(new Object[right.meta.getFieldCount()]);
            }
            for (Object[] r : matches == null ? Collections.<Object[]>emptyList() : matches) {
                Object[] row = new Object[cols.size()];
                for (int i = 0; i < row.length; i++) {
                    int c = cols.get(i);
                    row[i] = c < n ? l[c] : r[c - n];
                }
                out.add(row);
            }
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private List<Object> key(Object[] row, int side) {
        List<Object> k = new ArrayList<>();
        for (int[] pair : keys) {
            Object v = DataSet.key(row[pair[side]]);
            if (v == null) {
                return null;
            }
            k.add(v);
        }
        return k;
    }
}
