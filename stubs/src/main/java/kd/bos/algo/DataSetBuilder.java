// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Values are converted to the declared field types. */
    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = meta.getField(i).getDataType().convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
