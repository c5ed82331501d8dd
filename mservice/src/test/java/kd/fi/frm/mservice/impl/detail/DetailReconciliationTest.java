/*
 * Exercises detail reconciliation end to end: stored data is set up, a task is published through
 * TaskDao, and the test checks the queue that took it, the task's status and code, and the detail
 * rows read back from the result cache. watchQueues wraps the queue consumers to note each
 * delivery. Scenario builds a fresh org, a rule, a plan, vouchers, bills and tracker links, and
 * its rows method formats the cached result into short comparable strings. RptGl and RptBiz are
 * report GL services that frm_rptgl_config points to. The assertions right after publish rely on
 * the message being consumed before publish returns.
 */
package kd.fi.frm.mservice.impl.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.CommonConstant;
import kd.fi.frm.common.constant.RptConstant;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/** Detail tasks published as a form of the module does, consumed through the stand-in's MQ. */
class DetailReconciliationTest {
    /**
     * Shared by all tests; each test that checks it clears it just before publishing.
     */
    private static final List<String> QUEUES = new ArrayList<>();

    /** Notes the queue of every message that reaches the module's consumer. */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void watchQueues() throws Exception {
        // A non-public consumers method, reached through reflection, gives the queue-to-consumer
        // map, and two of its entries are replaced by wrappers.
        Method m = MQFactory.class.getDeclaredMethod("consumers");
        m.setAccessible(true);
        Map<String, MessageConsumer> consumers = (Map<String, MessageConsumer>) m.invoke(MQFactory.get());
        for (String q : List.of("fi.frm.checkaccount_queue", "fi.frm.smalltask_queue")) {
            MessageConsumer c = consumers.get(q);
            // The queue is noted before delegating, so a delivery is counted even when the wrapped
            // consumer throws.
            consumers.put(q, (msg, id, resend, acker) -> {
                QUEUES.add(q);
                c.onMessage(msg, id, resend, acker);
            });
        }
    }

    /**
     * kv alternates field names and values. An odd count fails on the missing value.
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Adds a new row to the named entry collection of parent and fills it the same way obj does.
     */
    static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        DynamicObject r = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    /**
     * The primary key is read after the save, which is where a new object gets its id.
     */
    static Object save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o.getPkValue();
    }

    static long save(String entity, Object... kv) {
        return (Long) save(obj(entity, kv));
    }

    /**
     * Calendar months count from zero, so 5 is June; day(1) to day(30) covers the test period.
     */
    static Date day(int d) {
        return new GregorianCalendar(2024, 5, d).getTime();
    }

    /**
     * A new org with a book, June 2024 and accounts 1122 and 6001, and a plan of its own app over 1122: a Debit
     * row of test_bill (amount) and a Credit row of cas_cashjournal (creditamount), with or without a currency
     * dimension. Vouchers on 1122 (original amounts twice the local ones): V1 100 (6001 on the other side), V2 70,
     * V3 credit 30, V4 5, and V5/V6 9 that reverse each other. The tracker relates B1 (100) to V1, B2 (40) and
     * B3 (25) to V2; B4 (10) has no voucher; journal J1 (30) comes from V3.
     */
    static class Scenario {
        final long org = save("bos_org", "number", "O"), book = org + 1, table = org + 2, amtType = org + 3;
        final long period = save("bd_period", "begindate", day(1), "enddate", day(30));
        final long acct = account("1122"), other = account("6001");
        /**
         * Deriving the app id from the new org id keeps each scenario's app separate from earlier
         * ones.
         */
        final String app = "app" + org;
        /**
         * Maps a voucher id as text to its number, and "R" plus the id to "R" plus the number,
         * which are the two forms rows() meets.
         */
        final Map<String, String> names = new HashMap<>();
        final ReconciliationParamModel model = new ReconciliationParamModel();
        final RelationDataParam3 glParam = new RelationDataParam3();

        /**
         * The tests pass "ar" for a task that goes to the reconciliation queue and "zz" for one
         * that goes to the small-task queue.
         */
        Scenario(String appNumber, boolean currency) {
            save(obj("bos_devportal_bizapp", "id", app, "number", appNumber));
            save("gl_accountbook", "org", org, "bookstype", book, "accounttable", table, "enable", "1");
            DynamicObject cf = obj("frm_rec_common_filter", "bizorg", "org", "bizdate", "bizdate", "period", "period");
            row(cf, "entryentity", "basedata0", "org", "basedata1", "currency");
            row(cf, "fieldmapentry", "fieldkey", "basedata0", "datatype", "1", "entityid", "bos_org");
            // The second field mapping is what currencyRuleTakesOriginalAmounts relies on to
            // switch to original amounts.
            if (currency) {
                row(cf, "fieldmapentry", "fieldkey", "basedata1", "datatype", "1", "entityid", "bd_currency");
            }
            Object cfId = save(cf);
            DynamicObject rule = obj("frm_recdatarule", "bizapp", app, "createorg", org, "useorg", org);
            row(rule, "entryentity", "datatype", "2", "amttype", amtType, "commonfilter", cfId, "bizobj", "test_bill",
                    "amount_tag", "amount", "tasksize", 100);
            row(rule, "entryentity", "datatype", "3", "amttype", amtType, "commonfilter", cfId, "bizobj",
                    "cas_cashjournal", "amount_tag", "creditamount", "tasksize", 100);
            DynamicObject plan = obj("frm_reconciliation_scheme", "bizapp", app, "accounttable", table, "enable", "1",
                    "createorg", org, "useorg", org, "booktype", book, "reconamounttype", "2", "balancebasis", "2",
                    "reconciliactionconfig", save(rule));
            // Only this entry, with viewdetail on, ties account 1122 and the amount type to the
            // plan.
            DynamicObject detail = row(plan, "modularentryentity", "viewdetail", true);
            row(detail, "accounts", "fbasedataid_id", acct);
            row(detail, "amounttype", "fbasedataid_id", amtType);
            save(plan);

            // Each voucher line is a triple of account, debit and credit. V1 debits 1122 by 100
            // and credits 6001 by 100.
            long v1 = vch("V1", null, acct, 100, 0, other, 0, 100), v2 = vch("V2", null, acct, 70, 0);
            long v3 = vch("V3", null, acct, 0, 30), v5 = vch("V5", "hasreverse", acct, 9, 0);
            // V6 is saved inside this call as the reversal of V5, and the effective relation links
            // the pair.
            save("gl_reverserelation", "srcentity", v5, "targentity", vch("V6", "isreverse", acct, 0, 9),
                    "iseffective", true);
            vch("V4", null, acct, 5, 0);
            // B2 and B3 both point to V2, so their 40 + 25 = 65 faces V2's 70.
            tracker(bill("B1", 100), v1);
            tracker(bill("B2", 40), v2);
            tracker(bill("B3", 25), v2);
            bill("B4", 10);
            // The journal names V3 as its source directly, with no tracker row.
            save("cas_cashjournal", "billno", "J1", "org", org, "period", period, "sourcebilltype", "gl_voucher",
                    "sourcebillid", v3, "creditamount", new BigDecimal(30));

            model.setOrgIds(Set.of(org));
            model.setAppIds(Set.of(app));
            model.setBookTypeId(book);
            model.setPeriodId(period);
            model.setDataType(DataTypeEnum.Detail);
            model.setAssistTypeEnum(AssistTypeEnum.Acct);
            glParam.setAcctOrgID(org);
            glParam.setAcctBookTypeID(book);
            glParam.setPeriodid(period);
            glParam.setAppId(app);
            // Only 1122 is listed, so 6001 lines are left out wherever the account filter applies.
            glParam.setAccountIds(Set.of(acct));
        }

        long account(String number) {
            return save("bd_accountview", "number", number, "accounttable", table, "useorg", org, "startdate",
                    day(1), "enddate", new Date(Long.MAX_VALUE / 2));
        }

        /**
         * Amounts must be int literals because of the Integer cast. reverse, when given, names a
         * flag field that is set to "1".
         */
        long vch(String no, String reverse, Object... lines) {
            DynamicObject v = obj("gl_voucher", "billno", no, "org", org, "booktype", book, "period", period);
            if (reverse != null) {
                v.set(reverse, "1");
            }
            for (int i = 0; i < lines.length; i += 3) {
                // Original amounts are twice the local ones, which the currency test uses to tell
                // them apart.
                int debit = (Integer) lines[i + 1], credit = (Integer) lines[i + 2];
                row(v, "entries", "account", lines[i], "debitlocal", new BigDecimal(debit), "creditlocal",
                        new BigDecimal(credit), "debitori", new BigDecimal(2 * debit), "creditori",
                        new BigDecimal(2 * credit));
            }
            long id = (Long) save(v);
            names.put("" + id, no);
            names.put("R" + id, "R" + no);
            return id;
        }

        long bill(String no, int amount) {
            return save("test_bill", "billno", no, "org", org, "period", period, "amount", new BigDecimal(amount));
        }

        void tracker(long billId, long vchId) {
            save("ai_daptracker", "org", org, "period", period, "billtype", "test_bill", "sourcebillid", billId,
                    "voucherid", vchId);
        }

        /** Creates the task and publishes it, as a form of the module does; returns the task id. */
        long publish() {
            // The task row is built first and its id read afterwards; the supplier gives addNew
            // the publish object that carries both parameter models.
            DynamicObject task = TaskDao.buildTask(org, app, model);
            TaskDao.addNew(task, () -> {
                ReconciliationPublish publish = new ReconciliationPublish();
                publish.setParamModel(model);
                publish.setGlParam(glParam);
                return publish;
            });
            return task.getLong("id");
        }

        /** The task's detail rows, sorted, as "bill>voucher[/report voucher number] diff". */
        List<String> rows(long taskId) {
            // The rows are a JSON list of maps stored under the detail-data key plus the task id.
            String json = AppCacheHelper.getResultCache(CommonConstant.KEY_AI_RECDETAILDATA + taskId);
            List<String> rows = new ArrayList<>();
            for (Object o : (List<?>) SerializationUtils.fromJsonString(json, List.class)) {
                Map<?, ?> r = (Map<?, ?>) o;
                // A row with bill B2, vchid of V2 and diff -5.00 becomes "B2>V2 -5". A report
                // voucher id "R"+id prints as "RV2/V2" with its rptvchno. An unknown vchid prints
                // as empty. stripTrailingZeros makes 0.00 print as "0".
                rows.add((r.get("billno") == null ? "" : r.get("billno")) + ">" + names.getOrDefault(r.get("vchid"), "")
                        + (r.get("rptvchno") == null ? "" : "/" + r.get("rptvchno")) + " "
                        + new BigDecimal(String.valueOf(r.get("diff"))).stripTrailingZeros().toPlainString());
            }
            // Natural order puts rows without a bill first, because '>' sorts before letters.
            rows.sort(null);
            return rows;
        }
    }

    /** A big app's task goes to the reconciliation queue; each bill is related to its vouchers. */
    @Test
    void detailTaskReconciled() {
        Scenario s = new Scenario("ar", false);
        QUEUES.clear();
        long id = s.publish();
        // Exactly one delivery, and it went to the reconciliation queue.
        assertEquals(List.of("fi.frm.checkaccount_queue"), QUEUES);
        TaskInfo info = TaskDao.getTaskInfo(id);
        assertSame(TaskStatusEnum.FINISHED, info.getTaskStatus());
        assertSame(ReconcilationResultEnum.fail, info.getCode());
        // B1 matches V1 at 100. B2 and B3 each show 65 - 70 = -5. V4 has no bill (-5) and B4 has
        // no voucher (10). J1 matches V3. The reversing pair V5/V6 gives no row.
        List<String> rows = List.of(">V4 -5", "B1>V1 0", "B2>V2 -5", "B3>V2 -5", "B4> 10", "J1>V3 0");
        assertEquals(rows, s.rows(id));
        // the message again: the task is over and left alone
        MQFactory.get().createSimplePublisher("fi", "fi.frm.checkaccount_queue").publishInDbTranscation("fi",
                Map.of("taskId", id, "batchNo", info.getBatchNo(), "paramModel", s.model, "glparam", s.glParam));
        assertEquals(rows, s.rows(id));
    }

    /** A small app's task goes to the small-task queue (no plan detail: done at once); a duplicate is refused. */
    @Test
    void smallTaskQueuedAndDuplicateRefused() {
        Scenario s = new Scenario("zz", false);
        // With no plan detail the task ends at once with noExecPlan.
        s.model.setPlanDetailId(-1L);
        QUEUES.clear();
        long id = s.publish();
        assertEquals(List.of("fi.frm.smalltask_queue"), QUEUES);
        assertSame(ReconcilationResultEnum.noExecPlan, TaskDao.getTaskInfo(id).getCode());
        // A second task for the same org, app and model is stored without publishing, so the next
        // publish is refused with KDBizException and no second delivery is noted.
        TaskDao.addNewButNotPublish(TaskDao.buildTask(s.org, s.app, s.model));
        assertThrows(KDBizException.class, s::publish);
        assertEquals(1, QUEUES.size());
    }

    /** With a currency dimension in the rule: the vouchers' original amounts are reconciled. */
    @Test
    void currencyRuleTakesOriginalAmounts() {
        Scenario s = new Scenario("ar", true);
        // With original amounts every voucher doubles: V1 200 - 100 = -100, V2 140 - 65 = -75, V4
        // -10, and J1 30 against V3's 60 gives 30. B4 stays 10 because the bill amounts do not
        // change.
        assertEquals(List.of(">V4 -10", "B1>V1 -100", "B2>V2 -75", "B3>V2 -75", "B4> 10", "J1>V3 30"),
                s.rows(s.publish()));
    }

    /** Rows past the task's detail limit are dropped, and the task is marked as not showing them all. */
    @Test
    void detailLimitKeepsFirstRows() {
        Scenario s = new Scenario("ar", false);
        // Four rows are kept, as the bill rows show; the property is cleared in finally so later
        // tests get the default.
        System.setProperty("prop.fi.ai.recon.detaillimit", "4");
        try {
            long id = s.publish();
            assertEquals(List.of("B1>V1 0", "B2>V2 -5", "B3>V2 -5", "B4> 10"), s.rows(id));
            assertEquals("true", AppCacheHelper.getResultCache("DETAIL_NOT_ALL:" + id));
        } finally {
            System.clearProperty("prop.fi.ai.recon.detaillimit");
        }
    }

    /** The app's vouchers and relations come from its report GL; report ids and numbers are kept. */
    @Test
    void detailThroughReportGl() {
        Scenario s = new Scenario("ar", false);
        // With this config the app's vouchers and relations come from RptGl and RptBiz below.
        save(obj("frm_rptgl_config", "bizapp", s.app, "glservice", RptGl.class.getName(), "bizservice",
                RptBiz.class.getName()));
        long id = s.publish();
        assertSame(TaskStatusEnum.FINISHED, TaskDao.getTaskInfo(id).getTaskStatus());
        // The report GL lists V5 and V6 as well, so the pair now shows ±9. J1 still names the
        // voucher id of V3, which no report voucher has, so J1 stays unmatched (-30) and RV3 keeps
        // 30.
        assertEquals(List.of(">RV3/V3 30", ">RV4/V4 -5", ">RV5/V5 -9", ">RV6/V6 9", "B1>RV1/V1 0", "B2>RV2/V2 -5",
                "B3>RV2/V2 -5", "B4> 10", "J1> -30"), s.rows(id));
    }

    /** A failing run is recorded as ERROR with its message; in analyze mode its log still reaches the app cache. */
    @Test
    void errorRecordedAndAnalyzeLogKept() {
        Scenario s = new Scenario("zz", false);
        s.model.setAnalyzeMode(true);
        // Both services name a class that does not exist, so the report GL query fails and the
        // class name appears in the task's stored error.
        save(obj("frm_rptgl_config", "bizapp", s.app, "glservice", "kd.no.GlService", "bizservice", "kd.no.GlService"));
        long id = s.publish();
        assertSame(TaskStatusEnum.ERROR, TaskDao.getTaskInfo(id).getTaskStatus());
        assertTrue(QueryServiceHelper.queryOne("frm_task", "error", new QFilter("id", "=", id).toArray())
                .getString("error").contains("kd.no.GlService"));
        // In analyze mode the logger's text is kept in the frm app cache under "frmLogger" plus
        // the task id.
        assertTrue(AppCache.get("frm").get("frmLogger" + id, String.class).contains("prepare"));
    }

    /** A report GL's vouchers: the book's voucher lines, with "R" and the voucher id as id and its number. */
    public static class RptGl implements Function<Map<String, Object>, DataSet> {
        @Override
        public DataSet apply(Map<String, Object> p) {
            // One row for each voucher line of the org and period, whatever the account; account
            // filtering happens in RptGlDataQueryService.
            DataSetBuilder b = Algo.create("rptgl").createDataSetBuilder(FRMDataSetModel.getVchRowMeta(true));
            for (Row r : QueryServiceHelper.queryDataSet("rptgl", "gl_voucher", "id, billno, entries.debitlocal debit, "
                    + "entries.creditlocal credit, entries.account account", new QFilter[] { new QFilter("org", "=",
                    p.get(RptConstant.ORG)), new QFilter("period", "=", p.get(RptConstant.PERIOD)) }, null)) {
                // The id is "R" plus the voucher id, and the number goes last so it is read back
                // as rptvchno; the nulls fill the two columns before it.
                b.append(new Object[] { "R" + r.getLong("id"), r.getBigDecimal("debit"), r.getBigDecimal("credit"),
                        r.getLong("account"), null, null, r.getString("billno") });
            }
            return b.build();
        }
    }

    /** A report GL's relations: the tracker's rows of the bill type, with the report voucher ids. */
    public static class RptBiz implements Function<Map<String, Object>, DataSet> {
        @Override
        public DataSet apply(Map<String, Object> p) {
            // Only the org, period and bill type parameters are used here; the voucher and bill id
            // sets are ignored.
            DataSetBuilder b = Algo.create("rptbiz")
                    .createDataSetBuilder(FRMDataSetModel.getVchStrDapRelationRowMeta());
            // The org parameter is a set of org ids, hence the "in" filter.
            for (Row r : QueryServiceHelper.queryDataSet("rptbiz", "ai_daptracker", "sourcebillid, voucherid",
                    new QFilter[] { new QFilter("org", "in", p.get(RptConstant.ORG)), new QFilter("period", "=",
                    p.get(RptConstant.PERIOD)), new QFilter("billtype", "=", p.get(RptConstant.BILL_TYPE)) }, null)) {
                // The values follow the order entity, report voucher id, bill id, as
                // RptBizDataQueryService reads them.
                b.append(new Object[] { p.get(RptConstant.BILL_TYPE), "R" + r.getLong("voucherid"),
                        r.getLong("sourcebillid") });
            }
            return b.build();
        }
    }
}
