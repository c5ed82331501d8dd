// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/** Value: the referenced DynamicObject; the column and the "<name>_id" companion hold its id. */
public class BasedataProp extends FieldProp {
    private final String baseEntityId;
    private final DynamicProperty refIdProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
        this.refIdProp = new DynamicProperty(name + "_id", null, null) {
            @Override
            public Class<?> getPropertyType() {
                return idType();
            }

            @Override
            public Object getDefaultValue() {
                return idType() == String.class ? "" : 0L;
            }
        };
        refIdProp.setKind("refid");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getBaseEntityId());
    }

    private Class<?> idType() {
        try {
            return getComplexType().getPrimaryKey().getPropertyType();
        } catch (RuntimeException e) {
            return Long.class;
        }
    }
}
