// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Deep copy of a DynamicObject with its entries; referenced base data objects are shared. */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = src.getDynamicObjectType().createInstance();
        for (IDataEntityProperty prop : src.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            Object v = src.get(p);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if ("refid".equals(p.getKind())
                    || (onlyDbProperty && p.getAlias() == null && p.getKind() != null)) {
                continue;
            } else if (clearPrimaryKeyValue && p == src.getDynamicObjectType().getPrimaryKey()) {
                continue;
            } else if (v instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) v);
                copy.set(p, text);
            } else {
                copy.set(p, v);
            }
        }
        return copy;
    }
}
