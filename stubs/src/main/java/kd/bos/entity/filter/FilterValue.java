// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterValue implements Serializable {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
