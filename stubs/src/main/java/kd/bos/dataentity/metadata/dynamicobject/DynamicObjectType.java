// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/*
 * Entity metadata files: classpath "metadata/<key>.json" (host entities in stubs/src/main/resources,
 * module entities in common/src/main/resources), read by EntityMetadataCache. Format:
 *   {"key": "frm_task", "table": "t_frm_task", "caption": "...", "app": "frm", "pkType": "long",
 *    "props": [ {"name": "org", "col": "forgid", "kind": "basedata", "base": "bos_org", "caption": "..."}, ...]}
 * pkType is "long" (default) or "text". Each level gets a primary key property "id" (kind "pk"):
 * column "fid" on the main table, "fentryid" on an entry table, "fdetailid" on a sub-entry table,
 * "fpkid" (property "pkid") on a multi base data table; "pk" on an entry/prop object overrides it.
 * Kinds: text, long, int, decimal, date, boolean (column holds the value); multilang (value is a
 * LocaleString, column holds its getLocaleValue()); basedata / assistant / flex / itemclass (column
 * holds the id; "base" = base entity key, assistant also "asstType", itemclass "typeProp"; each gets a
 * companion property "<name>_id", kind "refid", with no column of its own); itemclasstype (text column,
 * "bases": [entity keys]); entry / subentry ("table", own "props", "fk" = column holding the parent
 * row's pk, default "fid" for an entry and "fentryid" for a sub-entry; an implicit int "seq" / fseq is
 * added when not declared); mulbasedata ("base", "table"; rows have "pkid" (fpkid), "fbasedataid"
 * (basedata, column fbasedataid) and "fbasedataid_id"; "fk" defaults to the owner's pk column).
 * A property whose column equals its table's fk column is filled from the parent row's pk.
 *
 * API for the data layer: getAlias() = table, getPrimaryKey().getAlias() = pk column, getFkColumn()
 * = parent-pk column (null on the main type), getProperties() with DynamicProperty.getName(),
 * getAlias() (column, null = none), getKind(), getPropertyType(); EntryProp.getItemType() and
 * MulBasedataProp.getDynamicCollectionItemPropertyType() give the row types; MainEntityType
 * .getAllEntities() lists main, entry and sub-entry types. createInstance() gives a DynamicObject whose
 * collections (entries, mulbasedata) start empty.
 * Ad-hoc types for query results: new DynamicObjectType("name"), then
 * registerSimpleProperty(new DynamicProperty("field", Long.class, null)) per selected field (any name,
 * dots included; an "id" property is used as pk value), then createInstance() and set(...).
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private String fkColumn;
    private LocaleString displayName;
    private IDataEntityType parent;
    private DynamicProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getFkColumn() {
        return fkColumn;
    }

    public void setFkColumn(String fkColumn) {
        this.fkColumn = fkColumn;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey != null ? primaryKey : getProperty("id");
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DynamicProperty registerSimpleProperty(DynamicProperty property) {
        return registerProperty(property);
    }

    public DynamicProperty registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        return property;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
