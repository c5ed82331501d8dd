// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
