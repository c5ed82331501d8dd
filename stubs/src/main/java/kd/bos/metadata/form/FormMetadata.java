// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final String id;
    private final String number;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
