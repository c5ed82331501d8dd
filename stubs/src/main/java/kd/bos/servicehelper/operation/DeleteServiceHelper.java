// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OrmStore;

public class DeleteServiceHelper {
    /** Deletes the matching rows with their entries; returns how many were deleted. */
    public static int delete(String entity, QFilter[] filters) {
        return OrmStore.delete(entity, filters);
    }
}
