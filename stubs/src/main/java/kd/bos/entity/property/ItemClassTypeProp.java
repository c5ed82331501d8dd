// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import java.util.List;

public class ItemClassTypeProp extends FieldProp {
    private final List<String> baseEntityIds;

    public ItemClassTypeProp(String name, List<String> baseEntityIds) {
        super(name, String.class, "");
        this.baseEntityIds = baseEntityIds;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }
}
