// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry or multi base data property, or a query result. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType dynamicObjectType;

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** Appends a new row; its "seq", when the row type has one, is set to the row number. */
    public DynamicObject addNew() {
        DynamicObject row = dynamicObjectType.createInstance();
        add(row);
        if (dynamicObjectType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }
}
