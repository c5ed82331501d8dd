// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

/**
 * DynamicObject to JSON and back: one JSON object per row, keyed by property name, with "_type_"
 * holding the entity name; base data are nested objects, entries arrays, dates epoch millis and
 * multilingual texts objects of locale values (or the current value when not full).
 */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean isLocaleValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
        this.isLocaleValueFull = isLocaleValueFull;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return toJson((DynamicObject) dataEntity).toJSONString();
    }

    private JSONObject toJson(DynamicObject obj) {
        JSONObject o = new JSONObject(true);
        o.put("_type_", obj.getDynamicObjectType().getName());
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) prop;
            Object v = obj.get(p);
            if ("refid".equals(p.getKind()) || (binder.isOnlyDbProperty() && p.getAlias() == null
                    && p.getKind() != null && !(v instanceof DynamicObjectCollection))) {
                continue;
            }
            if (v instanceof DynamicObject) {
                v = toJson((DynamicObject) v);
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof LocaleString) {
                v = isLocaleValueFull ? new JSONObject((Map) v) : ((LocaleString) v).getLocaleValue();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            o.put(p.getName(), v);
        }
        return o;
    }

    public Object deserializeFromString(String json, Object option) {
        return fromJson(JSON.parseObject(json), binder.getDataEntityType(), false);
    }

    private DynamicObject fromJson(JSONObject o, DynamicObjectType type, boolean open) {
        DynamicObject obj = type.createInstance();
        for (String key : o.keySet()) {
            DynamicProperty p = type.getProperty(key);
            Object v = o.get(key);
            if (p == null && open && !"_type_".equals(key)) {
                p = type.registerSimpleProperty(new DynamicProperty(key, null, null));
            }
            if (p == null || v == null) {
                continue;
            }
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, rows.getDynamicObjectType(), false));
                }
            } else if (v instanceof JSONObject && p instanceof BasedataProp) {
                JSONObject b = (JSONObject) v;
                try {
                    obj.set(p, fromJson(b, EntityMetadataCache.getDataEntityType(b.getString("_type_")), false));
                } catch (IllegalArgumentException e) {
                    obj.set(p, fromJson(b, new DynamicObjectType(b.getString("_type_")), true));
                }
            } else if (v instanceof JSONObject) {
                LocaleString text = new LocaleString();
                ((JSONObject) v).forEach((k, s) -> text.put(k, s == null ? null : s.toString()));
                obj.set(p, text);
            } else {
                obj.set(p, v);
            }
        }
        return obj;
    }
}
