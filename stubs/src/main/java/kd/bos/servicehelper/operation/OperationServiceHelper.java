// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OrmStore;

/** Runs the "save" and "delete" operations on the store; any failure is reported in the result. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            if ("save".equals(operation)) {
                OrmStore.save(objs);
            } else if ("delete".equals(operation)) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : objs) {
                    pks.add(o.getPkValue());
                }
                OrmStore.delete(entity, new QFilter("id", "in", pks).toArray());
            } else {
                result.addError("Operation " + operation + " is not available on " + entity);
                return result;
            }
            for (DynamicObject o : objs) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        } catch (RuntimeException e) {
            result.addError(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
