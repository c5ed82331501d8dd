// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** One sharding hint: field, comparison and value. */
public class HintCondition {
    private final String field;
    private final FilterType type;
    private final Object value;

    public HintCondition(String field, FilterType type, Object value) {
        this.field = field;
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + type + " " + value;
    }
}
