// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    public EntityType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
