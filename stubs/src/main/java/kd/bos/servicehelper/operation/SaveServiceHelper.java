// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.OrmStore;

public class SaveServiceHelper {
    /** Assigns missing ids, then inserts or updates the rows with their entries, in one transaction. */
    public static Object[] save(DynamicObject[] objs) {
        return OrmStore.save(objs);
    }
}
