// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/** A field declared in an entity metadata file (every kind but pk, refid, entry and subentry). */
public class FieldProp extends DynamicProperty implements IFieldHandle {
    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    public List<FilterField> createFilterFields(MainEntityType entityType) {
        String path = getName();
        for (IDataEntityType t = getParent(); t != null && t != entityType && t.getParent() != null; t = t.getParent()) {
            path = t.getName() + "." + path;
        }
        List<FilterField> fields = new ArrayList<>(1);
        fields.add(new FilterField(path, getDisplayName().getLocaleValue(), getKind()));
        return fields;
    }
}
