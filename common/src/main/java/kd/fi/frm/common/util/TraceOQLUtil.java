/*
 * Writes an info log line describing a business-data query for reconciliation. The line starts
 * with the entity, the source type name and the rule entry id. When preview is true, it also holds
 * a SQL-like SELECT/TOP/FROM/WHERE/ORDER BY text built from the arguments. trace is traceSql with
 * preview always set to true.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;

public class TraceOQLUtil {

    private static Log logger = LogFactory.getLog(TraceOQLUtil.class);

    public static void trace(String entityName, BizDataSourceConfig cfg, String selectFields, QFilter[] filters, String orderBys, int top) {
        traceSql(entityName, cfg, selectFields, filters, orderBys, top, true);
    }

    public static void traceSql(String entityName, BizDataSourceConfig cfg, String selectFields, QFilter[] filters, String orderBys, int top,
                                boolean preview) {
        StringBuilder oql = new StringBuilder();
        String msg = ResManager.loadKDString("对账取业务数据SQL:查询实体", "TraceOQLUtil_0", "fi-frm-common");
        // cfg and cfg.getType() must be non-null, because the header is built from them before any
        // other check.
        oql.append(msg).append("(").append(entityName).append(",").append(ResManager.loadKDString("取值类型", "TraceOQLUtil_1", "fi-frm-common")).append(":")
                .append(cfg.getType().getName()).append(",").append(ResManager.loadKDString("取数规则分录ID", "TraceOQLUtil_2", "fi-frm-common"))
                .append(":").append(cfg.getRuleEntryId()).append(")\r\n");
        if (preview) {
            oql.append("SELECT");
            // A negative top leaves out the TOP clause, while top 0 still prints "TOP 0".
            if (top >= 0) {
                oql.append(" TOP ").append(top);
            }

            if (selectFields != null && selectFields.length() > 0) {
                oql.append(' ').append(selectFields);
            }

            oql.append(" FROM ").append(entityName);
            // Null entries in the filter array are skipped. An array of only nulls leaves a bare "
            // WHERE " at the end of the text.
            if (filters != null && filters.length > 0) {
                oql.append(" WHERE ");
                int n = filters.length;

                for (int i = 0; i < n; ++i) {
                    QFilter qfilter = filters[i];
                    if (qfilter != null) {
                        // AND goes in only once a filter has already been written. For example,
                        // filters [null, a, b] give " WHERE a AND b".
                        if (!oql.toString().endsWith(" WHERE ")) {
                            oql.append(" AND ");
                        }

                        // A filter with nested filters is wrapped in parentheses, so its combined
                        // condition reads as one unit next to the AND joins.
                        boolean multi = qfilter.getNests(false).size() > 0;
                        if (multi) {
                            oql.append('(');
                        }

                        oql.append(qfilter);
                        if (multi) {
                            oql.append(')');
                        }
                    }
                }
            }

            if (orderBys != null && orderBys.length() > 0) {
                oql.append(" ORDER BY ").append(orderBys);
            }
        }

        // The text is always logged. With preview false it holds only the header line.
        logger.info(oql.toString());
    }
}
