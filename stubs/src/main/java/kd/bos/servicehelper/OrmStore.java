// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;

/**
 * The ORM side of the store: translates entity queries (property paths, QFilters) to SQL on the
 * tables named by the metadata, and loads, saves and deletes DynamicObjects with their entries,
 * multi base data rows and referenced base data. Shared by the service helpers.
 */
public class OrmStore {
    private static final DBRoute ROUTE = DBRoute.of("orm");
    private static final int MAX_DEPTH = 2;
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("case", "when", "then", "else",
            "end", "and", "or", "not", "null", "is", "in", "like", "as", "between", "true", "false"));

    public static MainEntityType type(String entity) {
        MainEntityType t = null;
        try {
            t = EntityMetadataCache.getDataEntityType(entity);
        } catch (RuntimeException e) {
            // reported below
        }
        if (t == null) {
            throw new EntityNotExistsException(entity);
        }
        return t;
    }

    /** Builds one SELECT over an entity: joins by property path, WHERE from QFilters. */
    private static final class Sql implements QFilter.Columns {
        final MainEntityType type;
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> aliases = new LinkedHashMap<>();
        final List<Object> params = new ArrayList<>();
        int multiJoins;
        DynamicObjectType cur;
        DynamicProperty last;

        Sql(MainEntityType type) {
            this.type = type;
            aliases.put(type.getName(), "t0");
        }

        /** Alias of the table reached through a path of entry, multi base data and base data properties. */
        String alias(String path) {
            DynamicObjectType t = type;
            String a = "t0";
            String key = type.getName();
            for (String seg : path.isEmpty() ? new String[0] : path.split("\\.")) {
                DynamicProperty p = prop(t, seg);
                key += "." + p.getName();
                if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                    DynamicObjectType it = itemType(p);
                    a = join(key, it.getAlias(), it.getFkColumn(), a + "." + pkCol(t), true);
                    t = it;
                } else if (p instanceof BasedataProp && !(p instanceof ItemClassProp)) {
                    MainEntityType bt = type(((BasedataProp) p).getBaseEntityId());
                    a = join(key, bt.getAlias(), pkCol(bt), a + "." + p.getAlias(), false);
                    t = bt;
                } else {
                    throw new IllegalArgumentException("cannot follow " + path + " of " + type.getName());
                }
            }
            cur = t;
            return a;
        }

        String join(String key, String table, String col, String on, boolean multi) {
            String a = aliases.get(key);
            if (a == null) {
                a = "t" + aliases.size();
                aliases.put(key, a);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.')
                        .append(col).append(" = ").append(on);
                multiJoins += multi ? 1 : 0;
            }
            return a;
        }

        @Override
        public String empty(String path) {
            column(path);
            if (last instanceof BasedataProp) {
                return ((BasedataProp) last).getRefIdProp().getPropertyType() == String.class ? "''" : "0";
            }
            String kind = last == null ? "" : String.valueOf(last.getKind());
            return kind.equals("long") || kind.equals("int") ? "0" : kind.matches("text|multilang|itemclasstype") ? "''" : null;
        }

        /** SQL column of a property path; sets last to its property. */
        @Override
        public String column(String path) {
            if (path.matches("\\d+")) {
                last = null;
                return path;
            }
            int dot = path.lastIndexOf('.');
            String head = dot < 0 ? "" : path.substring(0, dot);
            String name = path.substring(dot + 1);
            if ("id".equalsIgnoreCase(name) && dot > 0) {
                int d2 = head.lastIndexOf('.');
                alias(d2 < 0 ? "" : head.substring(0, d2));
                if (prop(cur, head.substring(d2 + 1)) instanceof BasedataProp) {
                    return column(head);
                }
            }
            String a = alias(head);
            DynamicObjectType t = cur;
            DynamicProperty p = prop(t, name);
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectType it = itemType(p);
                a = alias(path);
                last = p instanceof EntryProp ? it.getPrimaryKey() : prop(it, "fbasedataid");
                return a + "." + last.getAlias();
            }
            if ("refid".equals(p.getKind())) {
                p = prop(t, name.substring(0, name.length() - 3));
            }
            last = p;
            return a + "." + p.getAlias();
        }

        /** A select item or order expression: property paths become columns, the rest stays. */
        String expr(String text) {
            if (text.matches("[\\w.]+")) {
                return column(text);
            }
            last = null;
            StringBuilder sb = new StringBuilder();
            Matcher m = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][\\w.]*").matcher(text);
            int pos = 0;
            while (m.find()) {
                String t = m.group();
                sb.append(text, pos, m.start());
                sb.append(t.startsWith("'") || KEYWORDS.contains(t.toLowerCase()) ? t : column(t));
                pos = m.end();
            }
            last = null;
            return sb.append(text.substring(pos)).toString();
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f == null) {
                    continue;
                }
                if ("joinsql".equals(f.getCP())) {
                    joinSql(f.getProperty(), String.valueOf(f.getValue()));
                } else {
                    parts.add("(" + f.toSql(this, params) + ")");
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        void joinSql(String key, String text) {
            alias(key.equals(type.getName()) ? "" : key.substring(type.getName().length() + 1));
            List<String> keys = new ArrayList<>(aliases.keySet());
            keys.sort((x, y) -> y.length() - x.length());
            for (String k : keys) {
                text = text.replace(k + ".", aliases.get(k) + ".");
            }
            joins.append(' ').append(text);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] w = item.trim().split("\\s+");
                parts.add(expr(w[0]) + (w.length > 1 ? " " + w[1] : ""));
            }
            return " ORDER BY " + String.join(", ", parts);
        }

        String from() {
            return " FROM " + type.getAlias() + " t0" + joins;
        }
    }

    static DynamicProperty prop(DynamicObjectType t, String name) {
        DynamicProperty p = t.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + t.getName());
        }
        return p;
    }

    private static DynamicObjectType itemType(DynamicProperty p) {
        return p instanceof EntryProp ? ((EntryProp) p).getItemType() : ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
    }

    private static String pkCol(DynamicObjectType t) {
        return t.getPrimaryKey().getAlias();
    }

    /** Select items as {expression, result name}: "path", "path alias", "'text' alias", "(case ...) alias". */
    private static List<String[]> selectItems(String select) {
        List<String[]> items = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder sb = new StringBuilder();
        for (char c : (select + ",").toCharArray()) {
            quote ^= c == '\'';
            depth += quote ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quote) {
                String item = sb.toString().trim();
                sb.setLength(0);
                if (item.isEmpty()) {
                    continue;
                }
                Matcher m = Pattern.compile("(?is)(.*?[\\w')])\\s+(?:as\\s+)?([A-Za-z_]\\w*)").matcher(item);
                if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase())) {
                    items.add(new String[] { m.group(1), m.group(2) });
                } else {
                    items.add(new String[] { item, item });
                }
            } else {
                sb.append(c);
            }
        }
        return items;
    }

    /** Result of a select: item names, their value classes and the converted rows. */
    private static final class Rows {
        String[] names;
        Class<?>[] types;
        List<Object[]> rows = new ArrayList<>();
    }

    /**
     * Runs a select over an entity, values typed by their properties. Rows that only repeat
     * because a filter reached into entry rows are dropped.
     */
    private static Rows select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Sql q = new Sql(type(entity));
        List<String[]> items = selectItems(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields);
        List<String> cols = new ArrayList<>();
        DynamicProperty[] props = new DynamicProperty[items.size()];
        Rows r = new Rows();
        r.names = new String[items.size()];
        r.types = new Class<?>[items.size()];
        for (int i = 0; i < items.size(); i++) {
            cols.add(q.expr(items.get(i)[0]));
            props[i] = q.last;
            r.names[i] = items.get(i)[1];
        }
        int multi = q.multiJoins;
        String where = q.where(filters);
        boolean distinct = q.multiJoins > multi;
        String sql = "SELECT " + String.join(", ", cols) + q.from() + where + q.orderBy(orderBy)
                + (top >= 0 && !distinct ? " LIMIT " + top : "");
        return DB.query(ROUTE, sql, q.params.toArray(), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 0; i < r.names.length; i++) {
                r.types[i] = javaType(props[i], md.getColumnType(i + 1));
            }
            Set<List<Object>> seen = new HashSet<>();
            while (rs.next() && (top < 0 || r.rows.size() < top)) {
                Object[] row = new Object[r.names.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(props[i], rs.getObject(i + 1));
                }
                if (!distinct || seen.add(Arrays.asList(row))) {
                    r.rows.add(row);
                }
            }
            return r;
        });
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Rows r = select(entity, selectFields, filters, orderBy, top);
        DynamicObjectType t = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.length; i++) {
            if (t.getProperty(r.names[i]) == null) {
                t.registerSimpleProperty(new DynamicProperty(r.names[i], r.types[i], null));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(t);
        for (Object[] values : r.rows) {
            DynamicObject row = t.createInstance();
            for (int i = 0; i < values.length; i++) {
                row.set(r.names[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Rows r = select(entity, selectFields, filters, orderBy, top);
        DataType[] types = new DataType[r.names.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = dataType(r.types[i]);
        }
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(r.names, types));
        for (Object[] row : r.rows) {
            b.append(row);
        }
        return b.build();
    }

    /** Distinct primary keys of the rows matching the filters, in order; top < 0 means all. */
    public static List<Object> pks(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        Sql q = new Sql(type);
        String where = q.where(filters);
        String sql = "SELECT t0." + pkCol(type) + q.from() + where + q.orderBy(orderBy);
        Collection<Object> ids = DB.query(ROUTE, sql, q.params.toArray(), rs -> {
            Set<Object> set = new LinkedHashSet<>();
            while (rs.next() && (top < 0 || set.size() < top)) {
                set.add(value(type.getPrimaryKey(), rs.getObject(1)));
            }
            return set;
        });
        return new ArrayList<>(ids);
    }

    private static Class<?> javaType(DynamicProperty p, int sqlType) {
        if (p != null) {
            return p instanceof BasedataProp ? ((BasedataProp) p).getRefIdProp().getPropertyType()
                    : p.getPropertyType() != null && ILocaleString.class.isAssignableFrom(p.getPropertyType()) ? String.class
                    : p.getPropertyType();
        }
        switch (sqlType) {
            case Types.BIGINT:
                return Long.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimal.class;
            case Types.TIMESTAMP:
                return Date.class;
            default:
                return String.class;
        }
    }

    private static DataType dataType(Class<?> c) {
        return c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                : c == BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType
                : Date.class.isAssignableFrom(c) ? DataType.TimestampType : DataType.StringType;
    }

    /** A column value as the property holds it. */
    private static Object value(DynamicProperty p, Object v) {
        if (v instanceof java.sql.Timestamp) {
            v = new Date(((java.sql.Timestamp) v).getTime());
        }
        if (p == null || v == null) {
            return v;
        }
        Class<?> c = javaType(p, 0);
        if (c == Boolean.class) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        } else if (c == Long.class && v instanceof Number) {
            return ((Number) v).longValue();
        } else if (c == Long.class && v.toString().matches("-?\\d+")) {
            return Long.valueOf(v.toString());
        } else if (c == Integer.class && v instanceof Number) {
            return ((Number) v).intValue();
        } else if (c == String.class) {
            return v.toString();
        }
        return v;
    }

    // ---------------------------------------------------------------- load

    public static DynamicObject[] load(DynamicObjectType type, Collection<?> pks) {
        Map<String, DynamicObject> cache = new HashMap<>();
        List<DynamicObject> list = load(type, new ArrayList<>(pks), 0, cache);
        return list.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> load(DynamicObjectType type, List<Object> pks, int depth, Map<String, DynamicObject> cache) {
        List<DynamicObject> result = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            pk = value(type.getPrimaryKey(), pk);
            if (pk != null && !cache.containsKey(type.getName() + "#" + pk)) {
                missing.add(pk);
            }
        }
        if (!missing.isEmpty()) {
            List<Object[]> refs = new ArrayList<>();
            List<DynamicObject> rows = rows(type, pkCol(type), missing, refs, new ArrayList<>());
            for (DynamicObject o : rows) {
                cache.put(type.getName() + "#" + o.getPkValue(), o);
            }
            children(type, rows, refs);
            resolve(refs, depth, cache);
        }
        for (Object pk : pks) {
            DynamicObject o = pk == null ? null : cache.get(type.getName() + "#" + value(type.getPrimaryKey(), pk));
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    /** Rows of a table whose column is in keys; base data ids found go to refs as {row, prop, id}. */
    private static List<DynamicObject> rows(DynamicObjectType t, String col, List<Object> keys, List<Object[]> refs, List<Object> fks) {
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + col + " IN (" + marks(keys.size())
                + ")" + (t.getProperty("seq") != null ? " ORDER BY " + prop(t, "seq").getAlias() : "");
        return DB.query(ROUTE, sql, keys.toArray(), rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = t.createInstance();
                for (IDataEntityProperty ip : t.getProperties()) {
                    DynamicProperty p = (DynamicProperty) ip;
                    if (p.getAlias() == null || p instanceof EntryProp || p instanceof MulBasedataProp || "refid".equals(p.getKind())) {
                        continue;
                    }
                    Object v = value(p, rs.getObject(p.getAlias()));
                    if (p instanceof BasedataProp) {
                        if (v != null && !"".equals(v) && !Long.valueOf(0).equals(v)) {
                            o.set(p, v);
                            refs.add(new Object[] { o, p, v });
                        }
                    } else {
                        o.set(p, v);
                    }
                }
                list.add(o);
                fks.add(rs.getObject(col));
            }
            return list;
        });
    }

    /** Fills the entries and multi base data rows of loaded objects. */
    private static void children(DynamicObjectType t, List<DynamicObject> parents, List<Object[]> refs) {
        if (parents.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : parents) {
            byPk.put(o.getPkValue(), o);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (!(ip instanceof EntryProp || ip instanceof MulBasedataProp)) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            DynamicObjectType it = itemType(p);
            List<DynamicObject> all = new ArrayList<>();
            List<Object> fks = new ArrayList<>();
            List<DynamicObject> rows = rows(it, it.getFkColumn(), new ArrayList<>(byPk.keySet()), refs, fks);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject parent = byPk.get(value(t.getPrimaryKey(), fks.get(i)));
                if (parent != null) {
                    parent.getDynamicObjectCollection(p).add(row);
                    all.add(row);
                }
            }
            children(it, all, refs);
        }
    }

    /** Loads the referenced base data (to MAX_DEPTH levels) and sets it on the rows. */
    private static void resolve(List<Object[]> refs, int depth, Map<String, DynamicObject> cache) {
        if (depth >= MAX_DEPTH) {
            return;
        }
        Map<String, List<Object>> ids = new LinkedHashMap<>();
        for (Object[] r : refs) {
            String entity = baseEntity((DynamicObject) r[0], (BasedataProp) r[1]);
            if (entity != null) {
                ids.computeIfAbsent(entity, k -> new ArrayList<>()).add(r[2]);
            }
        }
        for (Map.Entry<String, List<Object>> e : ids.entrySet()) {
            try {
                load(type(e.getKey()), new ArrayList<>(new LinkedHashSet<>(e.getValue())), depth + 1, cache);
            } catch (EntityNotExistsException ex) {
                // base entity without metadata: the row keeps the id only
            }
        }
        for (Object[] r : refs) {
            DynamicObject base = cache.get(baseEntity((DynamicObject) r[0], (BasedataProp) r[1]) + "#" + r[2]);
            if (base != null) {
                ((DynamicObject) r[0]).set((BasedataProp) r[1], base);
            }
        }
    }

    private static String baseEntity(DynamicObject row, BasedataProp p) {
        return p instanceof ItemClassProp ? row.getString(((ItemClassProp) p).getTypePropName()) : p.getBaseEntityId();
    }

    // ---------------------------------------------------------------- save / delete

    public static Object[] save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required("kd.bos.servicehelper.save")) {
            try {
                for (DynamicObject o : objs) {
                    DynamicObjectType t = o.getDataEntityType();
                    Object pk = newPk(o);
                    boolean exists = DB.query(ROUTE, "SELECT 1 FROM " + t.getAlias() + " WHERE " + pkCol(t) + " = ?",
                            new Object[] { pk }, ResultSet::next);
                    write(t, o, null, exists);
                    deleteChildren(t, Arrays.asList(pk));
                    writeChildren(t, o);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    private static Object newPk(DynamicObject o) {
        Object pk = o.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0).equals(pk)) {
            long id = DB.genGlobalLongId();
            o.set(o.getDataEntityType().getPrimaryKey(), o.getDataEntityType().getPrimaryKey().getPropertyType() == String.class ? String.valueOf(id) : id);
        }
        return o.getPkValue();
    }

    private static void write(DynamicObjectType t, DynamicObject o, Object fk, boolean update) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (t.getFkColumn() != null) {
            cols.add(t.getFkColumn());
            vals.add(fk);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getAlias() == null || p == t.getPrimaryKey() || p instanceof EntryProp || p instanceof MulBasedataProp
                    || "refid".equals(p.getKind()) || cols.stream().anyMatch(p.getAlias()::equalsIgnoreCase)) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(columnValue(o, p));
        }
        String sql;
        if (update) {
            vals.add(o.getPkValue());
            sql = "UPDATE " + t.getAlias() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + pkCol(t) + " = ?";
        } else {
            cols.add(0, pkCol(t));
            vals.add(0, o.getPkValue());
            sql = "INSERT INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")";
        }
        DB.execute(ROUTE, sql, vals.toArray());
    }

    private static Object columnValue(DynamicObject o, DynamicProperty p) {
        if (p instanceof BasedataProp) {
            Object id = o.get(p.getName() + "_id");
            return id != null ? id : ((BasedataProp) p).getRefIdProp().getPropertyType() == String.class ? "" : (Object) 0L;
        }
        Object v = o.get(p);
        if (v == null) {
            switch (String.valueOf(p.getKind())) {
                case "long":
                case "int":
                case "decimal":
                    return 0;
                case "boolean":
                    return "0";
                default:
                    return null;
            }
        }
        return v;
    }

    private static void writeChildren(DynamicObjectType t, DynamicObject o) {
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp || ip instanceof MulBasedataProp) {
                DynamicObjectType it = itemType((DynamicProperty) ip);
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection((DynamicProperty) ip)) {
                    seq++;
                    newPk(row);
                    if (it.getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(it, row, o.getPkValue(), false);
                    writeChildren(it, row);
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType t, List<Object> pks) {
        if (pks.isEmpty()) {
            return;
        }
        String in = " IN (" + marks(pks.size()) + ")";
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp || ip instanceof MulBasedataProp) {
                DynamicObjectType it = itemType((DynamicProperty) ip);
                List<Object> sub = DB.query(ROUTE, "SELECT " + pkCol(it) + " FROM " + it.getAlias() + " WHERE " + it.getFkColumn() + in,
                        pks.toArray(), rs -> {
                            List<Object> l = new ArrayList<>();
                            while (rs.next()) {
                                l.add(rs.getObject(1));
                            }
                            return l;
                        });
                deleteChildren(it, sub);
                DB.execute(ROUTE, "DELETE FROM " + it.getAlias() + " WHERE " + it.getFkColumn() + in, pks.toArray());
            }
        }
    }

    private static String marks(int n) {
        return String.join(",", java.util.Collections.nCopies(n, "?"));
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType t = type(entity);
        List<Object> pks = pks(entity, filters, null, -1);
        if (pks.isEmpty()) {
            return 0;
        }
        try (TXHandle tx = TX.required("kd.bos.servicehelper.delete")) {
            try {
                deleteChildren(t, pks);
                DB.execute(ROUTE, "DELETE FROM " + t.getAlias() + " WHERE " + pkCol(t) + " IN ("
                        + marks(pks.size()) + ")", pks.toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return pks.size();
    }
}
