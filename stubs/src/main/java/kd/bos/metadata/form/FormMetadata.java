// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final String id;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
