/*
 * Wraps QueryServiceHelper.queryDataSet so that every query's DataSet is also handed to an
 * FrmLogger together with a text description. Only the eight-argument overload does the work. The
 * seven-argument form always sets preview to true, and the six-argument form passes top as -1 with
 * preview false.
 */
package kd.fi.frm.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;

/**
 *
 * 查询工具类，查询结果记录到FrmLogger
 *
 */
public class FrmQueryServiceHelper {

    private final static Log logger = LogFactory.getLog(FrmQueryServiceHelper.class);


    /**
     * Runs the query first. When preview is set, it builds an insertion-ordered map (entityName,
     * selectFields, filters, orderBys, top), serializes it to JSON and logs it at info level;
     * otherwise the message stays an empty string. The same ds reference given to
     * frmLogger.logDataSet is the one returned.
     */
    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, boolean preview) {
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
        String logMsg = "";
        if (preview) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("entityName", entityName);
            map.put("selectFields", selectFields);
            // Arrays.toString renders each QFilter through toString and yields "null" for a null
            // array.
            map.put("filters", Arrays.toString(filters));
            map.put("orderBys", orderBys);
            map.put("top", top + "");
            logMsg = SerializationUtils.toJsonString(map);
            logger.info(logMsg);
        }

        frmLogger.logDataSet(logMsg, ds);

        return ds;
    }


    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return queryDataSet(frmLogger, algoKey, entityName, selectFields, filters, orderBys, top, true);
    }

    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(frmLogger, algoKey, entityName, selectFields, filters, orderBys, -1, false);
    }
}
