// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return getDataEntityType(entityName).createInstance();
    }

    public DynamicObject newDynamicObject(DynamicObjectType type) {
        return type.createInstance();
    }
}
