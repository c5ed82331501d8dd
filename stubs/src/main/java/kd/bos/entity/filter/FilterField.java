// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

/** A field offered in a filter panel: its key path, caption and value type. */
public class FilterField {
    private final String fieldName;
    private final String caption;
    private final String type;

    public FilterField(String fieldName, String caption, String type) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.type = type;
    }

    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new HashMap<>(4);
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        column.put("type", type);
        return column;
    }
}
