// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ENGLISH), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** Case-insensitive; -1 when absent. */
    int indexOf(String name) {
        return index.getOrDefault(name.trim().toLowerCase(Locale.ENGLISH), -1);
    }

    int require(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i;
    }
}
