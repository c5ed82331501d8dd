// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;

/** Reads the entity metadata files described at the top of DynamicObjectType. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String key) {
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = load(key);
            TYPES.putIfAbsent(key, type);
        }
        return TYPES.get(key);
    }

    private static MainEntityType load(String key) {
        JSONObject o;
        try (InputStream in = key == null ? null
                : EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("Entity metadata not found: " + key);
            }
            o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = new MainEntityType(key);
        type.setAppId(o.getString("app"));
        boolean textPk = "text".equals(o.getString("pkType"));
        fill(type, o, null, textPk ? new DynamicProperty("id", String.class, "") : new DynamicProperty("id", Long.class, 0L), "fid");
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject o, String fk, DynamicProperty pk, String pkCol) {
        type.setAlias(o.getString("table"));
        type.setFkColumn(fk);
        if (o.containsKey("caption")) {
            type.setDisplayName(new LocaleString(o.getString("caption")));
        }
        pk.setAlias(o.getString("pk") != null ? o.getString("pk") : pkCol);
        pk.setKind("pk");
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
        JSONArray props = o.getJSONArray("props");
        for (int i = 0; props != null && i < props.size(); i++) {
            addProp(type, props.getJSONObject(i), pk.getAlias());
        }
        if (type instanceof EntryType && type.getProperty("seq") == null) {
            addProp(type, JSON.parseObject("{\"name\":\"seq\",\"col\":\"fseq\",\"kind\":\"int\"}"), pk.getAlias());
        }
    }

    private static void addProp(DynamicObjectType type, JSONObject o, String pkCol) {
        String name = o.getString("name");
        String kind = o.getString("kind");
        String base = o.getString("base");
        DynamicProperty p;
        switch (kind) {
            case "text": p = new FieldProp(name, String.class, ""); break;
            case "long": p = new FieldProp(name, Long.class, 0L); break;
            case "int": p = new FieldProp(name, Integer.class, 0); break;
            case "decimal": p = new FieldProp(name, BigDecimal.class, BigDecimal.ZERO); break;
            case "date": p = new FieldProp(name, Date.class, null); break;
            case "boolean": p = new FieldProp(name, Boolean.class, false); break;
            case "multilang": p = new MuliLangTextProp(name); break;
            case "basedata": p = new BasedataProp(name, base); break;
            case "assistant": p = new AssistantProp(name, base == null ? "bos_assistantdata_detail" : base,
                    o.getString("asstType")); break;
            case "flex": p = new FlexProp(name, base); break;
            case "itemclass": p = new ItemClassProp(name, o.getString("typeProp")); break;
            case "itemclasstype": p = new ItemClassTypeProp(name, o.getJSONArray("bases").toJavaList(String.class)); break;
            case "mulbasedata": {
                DynamicObjectType rows = new DynamicObjectType(name);
                rows.setParent(type);
                JSONObject r = new JSONObject();
                r.put("table", o.getString("table") != null ? o.getString("table") : type.getAlias() + "_" + name);
                r.put("pk", o.getString("pk"));
                r.put("props", JSON.parseArray("[{\"name\":\"fbasedataid\",\"col\":\"fbasedataid\",\"kind\":\"basedata\",\"base\":\""
                        + base + "\"}]"));
                fill(rows, r, o.getString("fk") != null ? o.getString("fk") : pkCol,
                        new DynamicProperty("pkid", Long.class, 0L), "fpkid");
                p = new MulBasedataProp(name, rows);
                break;
            }
            case "entry":
            case "subentry": {
                boolean sub = "subentry".equals(kind);
                EntityType rows = sub ? new SubEntryType(name) : new EntryType(name);
                rows.setParent(type);
                fill(rows, o, o.getString("fk") != null ? o.getString("fk") : sub ? "fentryid" : "fid",
                        new DynamicProperty("id", Long.class, 0L), sub ? "fdetailid" : "fentryid");
                p = sub ? new SubEntryProp(name, rows) : new EntryProp(name, rows);
                break;
            }
            default: throw new IllegalArgumentException("Unknown kind " + kind + " of " + type.getName() + "." + name);
        }
        p.setKind(kind);
        p.setAlias(o.getString("col"));
        if (o.containsKey("caption")) {
            p.setDisplayName(new LocaleString(o.getString("caption")));
        }
        type.registerProperty(p);
        if (p instanceof BasedataProp) {
            type.registerProperty(((BasedataProp) p).getRefIdProp());
        }
    }
}
