// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.fi.bd.vo;

/** One mapped dimension of a dimension mapping type: data type code and dimension entity. */
public class AccountMapTypeFieldMapEntry {
    private final String dataType;
    private final String entityid;

    public AccountMapTypeFieldMapEntry(String dataType, String entityid) {
        this.dataType = dataType;
        this.entityid = entityid;
    }

    public String getDataType() {
        return dataType;
    }

    public String getEntityid() {
        return entityid;
    }
}
