// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Value: a DynamicObjectCollection of rows typed getDynamicCollectionItemPropertyType(). */
public class MulBasedataProp extends FieldProp {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
