// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App parameters are rows of entity bos_appparam (appid, viewtype, orgid, actbookid, paramkey,
 * paramvalue). paramvalue holds the value as JSON text: true gives a Boolean, "a,b" a String, 5 an
 * Integer; text that is not JSON is handed back as it is.
 */
public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("appid", "=", param.getAppId());
        filter.and("viewtype", "=", param.getViewType());
        filter.and("orgid", "=", param.getOrgId());
        filter.and("actbookid", "=", param.getActBookId());
        filter.and("paramkey", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "paramvalue", new QFilter[] {filter});
        String text = row == null ? null : row.getString("paramvalue");
        if (text == null) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (JSONException e) {
            return text;
        }
    }
}
