// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * A data row typed by a DynamicObjectType. Properties are found by name ignoring case; a name with
 * dots not declared as such walks through base data ("bizapp.number"). A base data property and its
 * "<name>_id" companion stay in step; with only the id known, get("org") gives an object of the base
 * entity holding just that id. Collections (entries, multi base data) are created empty on first get.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    private DynamicProperty own(IDataEntityProperty prop) {
        if (prop.getParent() == type) {
            return (DynamicProperty) prop;
        }
        return find(prop.getName());
    }

    private DynamicProperty find(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in entity " + type.getName());
        }
        return p;
    }

    public Object get(String name) {
        if (type.getProperty(name) == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object v = get(name.substring(0, dot));
                return v instanceof DynamicObject ? ((DynamicObject) v).get(name.substring(dot + 1)) : null;
            }
        }
        return get(find(name));
    }

    public Object get(IDataEntityProperty prop) {
        DynamicProperty p = own(prop);
        String n = p.getName();
        Object v = values.get(n);
        if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            if (v == null) {
                DynamicObjectType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                        : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                v = new DynamicObjectCollection(itemType);
                values.put(n, v);
            }
            return v;
        }
        if (p instanceof MuliLangTextProp && v == null) {
            v = new LocaleString();
            values.put(n, v);
        }
        if (p instanceof BasedataProp) {
            if (v == null && !isEmptyId(values.get(n + "_id"))) {
                v = baseObject((BasedataProp) p, values.get(n + "_id"));
                values.put(n, v);
            }
            return v;
        }
        if ("refid".equals(p.getKind())) {
            Object base = values.get(n.substring(0, n.length() - 3));
            if (base != null) {
                return ((DynamicObject) base).getPkValue();
            }
        }
        return v != null || values.containsKey(n) ? v : p.getDefaultValue();
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    private DynamicObject baseObject(BasedataProp p, Object id) {
        String key = p instanceof ItemClassProp ? (String) values.get(((ItemClassProp) p).getTypePropName())
                : p.getBaseEntityId();
        DynamicObjectType baseType;
        try {
            baseType = EntityMetadataCache.getDataEntityType(key);
        } catch (RuntimeException e) {
            baseType = new DynamicObjectType(key);
            baseType.registerSimpleProperty(new DynamicProperty("id", id.getClass(), null));
        }
        DynamicObject o = new DynamicObject(baseType);
        o.set(baseType.getPrimaryKey(), id);
        return o;
    }

    public void set(String name, Object value) {
        set(find(name), value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        DynamicProperty p = own(prop);
        String n = p.getName();
        if (p instanceof BasedataProp) {
            Class<?> idType = ((BasedataProp) p).getRefIdProp().getPropertyType();
            if (value == null || value instanceof DynamicObject) {
                values.put(n, value);
                values.put(n + "_id", value == null ? null : convert(((DynamicObject) value).getPkValue(), idType));
            } else {
                values.put(n, null);
                values.put(n + "_id", convert(value, idType));
            }
        } else if ("refid".equals(p.getKind())) {
            String baseName = n.substring(0, n.length() - 3);
            Object id = convert(value, p.getPropertyType());
            DynamicObject base = (DynamicObject) values.get(baseName);
            if (base != null && !Objects.equals(convert(base.getPkValue(), p.getPropertyType()), id)) {
                values.put(baseName, null);
            }
            values.put(n, id);
        } else if (p instanceof MuliLangTextProp && value != null && !(value instanceof LocaleString)) {
            values.put(n, new LocaleString(value.toString()));
        } else {
            values.put(n, convert(value, p.getPropertyType()));
        }
    }

    static Object convert(Object v, Class<?> t) {
        if (v == null || t == null || t.isInstance(v)) {
            return v;
        }
        String s = v.toString().trim();
        try {
            if (t == Long.class) {
                return v instanceof Number ? (Object) ((Number) v).longValue() : s.isEmpty() ? null : Long.valueOf(s);
            } else if (t == Integer.class) {
                return v instanceof Number ? (Object) ((Number) v).intValue() : s.isEmpty() ? null : Integer.valueOf(s);
            } else if (t == BigDecimal.class) {
                return s.isEmpty() ? null : new BigDecimal(s);
            } else if (t == Boolean.class) {
                return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
            } else if (t == String.class && !(v instanceof DynamicObject)) {
                return v.toString();
            } else if (t == Date.class && v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
        } catch (NumberFormatException e) {
            return v;
        }
        return v;
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(IDataEntityProperty prop) {
        return toStr(get(prop));
    }

    private static String toStr(Object v) {
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) convert(v, Boolean.class);
    }

    public Date getDate(String name) {
        return (Date) convert(get(name), Date.class);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return (DynamicObjectCollection) get(prop);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
