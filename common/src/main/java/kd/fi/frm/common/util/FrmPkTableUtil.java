/*
 * Creates the reconciliation table T_FRM_PKTABLE, with an index on its function-id column, in the
 * database of each requested application and reports which applications got a new table and which
 * already had one. createPkTable takes a distributed lock named "frm_api_createPkTable" and then
 * calls checkAndCreatePkTable once per application route. Each application lands in either the
 * created set or the existing set, and both sets are turned into one localized message. Any
 * throwable in the loop is logged and rethrown as KDBizException, and the lock is closed in
 * finally.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 创建对账临时表工具类
 *
 */

public class FrmPkTableUtil {
    private static final Log logger = LogFactory.getLog(FrmPkTableUtil.class);
    /**
     * The IF NOT EXISTS guard against KSQL_USERTABLES makes this statement a no-op when the table
     * is already there; all three columns are non-null and default to 0.
     */
    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_FRM_PKTABLE') CREATE TABLE T_FRM_PKTABLE( fid bigint DEFAULT 0 not null primary key,ffunctionid bigint DEFAULT 0 not null,fdataid bigint default 0 not null)";
    /**
     * Guarded the same way through KSQL_INDEXES, so running it again does not fail on a duplicate
     * index name.
     */
    private static final String CREATE_INDEX_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_FRM_PKTABLE_FUNC') CREATE INDEX IDX_FRM_PKTABLE_FUNC ON T_FRM_PKTABLE ( FFUNCTIONID )";

    /**
     * 创建对账临时表
     * @param appNumberSet 需要创建对账临时表的应用
     * @return 创建结果描述
     */
    public static String createPkTable (Set<String> appNumberSet){
        // A null or empty set returns a localized parameter-error message instead of throwing.
        if (CollectionUtils.isEmpty(appNumberSet)) {
            return ResManager.loadKDString("创建对账临时表参数错误，请检查。", "ReconciliationServiceImpl_3", "fi-frm-mservice", new Object[0]);
        }
        Set<String> successApp = new HashSet<>(appNumberSet.size());
        Set<String> existApp = new HashSet<>(appNumberSet.size());
        DLock dLock = null;

        try {
            // tryLock waits up to 10000 ms; when it returns false only an error is logged, and the
            // loop below still runs.
            dLock = DLock.create("frm_api_createPkTable").fastMode();
            boolean getLock = dLock.tryLock(10000L);
            if (!getLock) {
                logger.error("创建对账临时表获取锁失败,appNumberSet={} !", appNumberSet);
            }

            for(String appNumber: appNumberSet){
                DBRoute dbRoute = DBRoute.of(appNumber);
                boolean success= checkAndCreatePkTable(dbRoute);
                if (success){
                    successApp.add(appNumber);
                }else {
                    existApp.add(appNumber);
                }
            }
        } catch (Throwable t) {
            logger.error("接口对账异常", t);
            // Callers receive the throwable's text inside a KDBizException, and the
            // per-application sets built so far are not reported.
            throw new KDBizException(ThrowableHelper.toString(t));
        } finally {
            if (dLock != null) {
                dLock.close();
            }
        }
        // The message holds the created part first and then the existing part; for example, {a, b}
        // with only a new gives two sentences.
        StringBuilder stringBuilder = new StringBuilder();
        if (successApp.size()>0){
            stringBuilder.append(String.format(ResManager.loadKDString("业务系统：%s创建对账临时表成功。", "ReconciliationServiceImpl_4", "fi-frm-mservice", new Object[0]),successApp.toString()));
        }
        if (existApp.size()>0){
            stringBuilder.append(String.format(ResManager.loadKDString("业务系统：%s已存在对账临时表，无需创建。", "ReconciliationServiceImpl_5", "fi-frm-mservice", new Object[0]),existApp.toString()));
        }
        return stringBuilder.toString();
    }

    /**
     * 检查对账临时表是否存在，不存在则创建
     *
     * @param dbRoute 应用的数据库路由
     * @return 是否成功创建
     */
    private static boolean checkAndCreatePkTable(DBRoute dbRoute){
        // false here means the table already exists, not that creation failed.
        boolean exitsTable = DB.exitsTable(dbRoute, "T_FRM_PKTABLE");
        if (exitsTable) {
            return false;
        } else {
            // A new transaction keeps the DDL apart from any caller transaction; on error it is
            // marked for rollback and the throwable is rethrown to createPkTable's catch.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    DB.execute(dbRoute, CREATE_TABLE_SQL);
                    DB.execute(dbRoute, CREATE_INDEX_SQL);
                } catch (Throwable ex) {
                    logger.error("Create t_frm_pktable error : " + ex.getMessage());
                    txHandle.markRollback();
                    throw ex;
                }
            }
            return true;
        }
    }
}
