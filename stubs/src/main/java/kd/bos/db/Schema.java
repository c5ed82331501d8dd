// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.db;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** Creates the tables of every entity metadata file and maps values and SQL text to H2. */
class Schema {

    static void createAll(Connection c) {
        for (String key : entityKeys()) {
            MainEntityType type;
            try {
                type = EntityMetadataCache.getDataEntityType(key);
            } catch (RuntimeException e) {
                continue;
            }
            if (type != null) {
                create(c, type, null);
            }
        }
    }

    /** Creates the table of a type (fk column typed fkType) and those of its entries and multi base data. */
    private static void create(Connection c, DynamicObjectType type, String fkType) {
        DynamicProperty pk = type.getPrimaryKey();
        String pkType = pk.getPropertyType() == String.class ? "VARCHAR(100)" : "BIGINT";
        if (type.getAlias() != null) {
            exec(c, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk.getAlias() + " " + pkType + " NOT NULL PRIMARY KEY)");
            if (type.getFkColumn() != null) {
                addColumn(c, type.getAlias(), type.getFkColumn(), fkType);
            }
        }
        for (IDataEntityProperty o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p instanceof MulBasedataProp) {
                create(c, ((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), pkType);
            } else if (p instanceof EntryProp) {
                create(c, ((EntryProp) p).getItemType(), pkType);
            } else if (p.getAlias() != null && type.getAlias() != null && p != pk) {
                addColumn(c, type.getAlias(), p.getAlias(), sqlType(p));
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getRefIdProp().getPropertyType() == String.class ? "VARCHAR(100) DEFAULT ''" : "BIGINT DEFAULT 0";
        }
        switch (String.valueOf(p.getKind())) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR";
        }
    }

    private static void addColumn(Connection c, String table, String col, String type) {
        exec(c, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + " " + type);
    }

    private static void exec(Connection c, String sql) {
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Keys of all "metadata/<key>.json" resources on the classpath. */
    private static Set<String> entityKeys() {
        Set<String> keys = new TreeSet<>();
        try {
            Enumeration<URL> urls = Schema.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> en = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            keys.add(n.substring(9, n.length() - 5));
                        }
                    }
                } else {
                    String[] files = new File(url.toURI()).list();
                    for (String n : files == null ? new String[0] : files) {
                        if (n.endsWith(".json")) {
                            keys.add(n.substring(0, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return keys;
    }

    /** Rewrites the KSQL "IF NOT EXISTS (SELECT 1 FROM KSQL_...) CREATE TABLE|INDEX" guard for H2. */
    static String dialect(String sql) {
        return sql.replaceAll("(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_\\w+\\s+WHERE\\s+KSQL_\\w+\\s*=\\s*'\\w+'\\s*\\)\\s*CREATE\\s+(TABLE|INDEX)",
                "CREATE $1 IF NOT EXISTS");
    }

    static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    static Object fromDb(Object v) {
        if (v instanceof Timestamp) {
            return new java.util.Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new java.util.Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }
}
