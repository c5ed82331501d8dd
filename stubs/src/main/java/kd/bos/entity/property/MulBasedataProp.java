// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Value: a DynamicObjectCollection of rows typed getDynamicCollectionItemPropertyType(). */
public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
