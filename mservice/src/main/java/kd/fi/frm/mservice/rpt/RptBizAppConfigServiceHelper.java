package kd.fi.frm.mservice.rpt;

import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A business app that keeps its vouchers in a report GL names, in frm_rptgl_config, the two query
 * services of that GL: glservice gives the voucher lines, bizservice the bill-to-voucher
 * relations. Each is a class implementing Function from the RptConstant parameters to a DataSet.
 */
public class RptBizAppConfigServiceHelper {

    public static final String ENTITY = "frm_rptgl_config";

    public static final String GL_SERVICE = "glservice";

    public static final String BIZ_SERVICE = "bizservice";

    /**
     * Returns null when the app has no report GL config.
     */
    public static DynamicObject getBizAppRefGlConfig(String appId) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, "bizapp," + GL_SERVICE + "," + BIZ_SERVICE,
                new QFilter("bizapp", "=", appId).toArray());
    }

    @SuppressWarnings("unchecked")
    public static DataSet query(DynamicObject config, String service, Map<String, Object> params) {
        String className = config.getString(service);
        try {
            return ((Function<Map<String, Object>, DataSet>) Class.forName(className).getDeclaredConstructor()
                    .newInstance()).apply(params);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("报表总账取数服务%s不可用：%s",
                    "RptBizAppConfigServiceHelper_0", "fi-frm-mservice"), className, e.getMessage()));
        }
    }
}
