/*
 * Tests the life cycle of reconciliation tasks in TaskDao against stored frm_task rows. It covers
 * finding conflicting open tasks and the confirm flow that stops or lists them, and judging
 * whether a task is over from the task cache or the table. It also covers status moves and the
 * columns they write, end states and their guards, and plan entry and rule row tracking. The last
 * test builds entries and queued jobs from a plan. The static helpers create each task for a fresh
 * org and read back a fixed set of columns.
 */
package kd.fi.frm.common.task;

import static kd.fi.frm.common.util.PlanData.row;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.PlanData;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;

public class TaskDaoTest {
    /**
     * task() raises this before each task, so every task gets its own org and org always names the
     * latest one; conflictingTasksStoppedOrListed relies on org-1, org-2 and org-3 being the three
     * before it.
     */
    private static long org = 880000;

    /** A task of a new org (app "app", period 11, book type 7), saved as addNew saves it. */
    public static long task(DataTypeEnum type, boolean api) {
        ReconciliationParamModel m = model(type);
        m.setApi(api);
        // The task is built for the newly raised org and stored by addNewButNotPublish, and its id
        // is read from the object once that call has filled it.
        DynamicObject task = TaskDao.buildTask(++org, "app", m, EntityMetadataCache.getDataEntityType("frm_task"),
                1L, new Date(), "inst");
        TaskDao.addNewButNotPublish(task);
        return task.getLong("id");
    }

    static ReconciliationParamModel model(DataTypeEnum type) {
        ReconciliationParamModel m = new ReconciliationParamModel();
        m.setBookTypeId(7L);
        m.setPeriodId(11L);
        m.setDataType(type);
        return m;
    }

    public static DynamicObject stored(long id) {
        // Reads back, by primary key, only the columns that the tests assert on.
        return QueryServiceHelper.queryOne("frm_task", "taskstatus,percent,reconresult,error,error_tag,apiparam,"
                + "apiparam_tag,consinst,bizapp,booktype,reconplan,datarule,glappid", new QFilter("id", "=", id).toArray());
    }

    /** Open tasks of the same orgs, app, period, book and init; those no lock holds are stopped; Yes lists the rest. */
    @Test
    void conflictingTasksStoppedOrListed() {
        // These four tasks take consecutive orgs: held gets org-3, dead org-2, api org-1 and
        // status org.
        long held = task(DataTypeEnum.Detail, false), dead = task(DataTypeEnum.Detail, false);
        long api = task(DataTypeEnum.Detail, true), status = task(DataTypeEnum.OnlyStatus, false);
        ReconciliationParamModel m = model(DataTypeEnum.Detail);
        // The model's orgs cover all four tasks, and it shares their app, period and book type.
        m.setOrgIds(Set.of(org, org - 1, org - 2, org - 3));
        m.setAppIds(Set.of("app"));
        FormView view = new FormView(new FormShowParameter());
        // A DLock named after held's id marks that task as running, while dead has no lock holder.
        try (DLock lock = DLock.create(String.valueOf(held))) {
            assertTrue(lock.tryLock(0));
            // After this call dead is stopped, and api and status still read "0", so a task made
            // through the API and an OnlyStatus task are neither stopped nor listed.
            ShowConfirmUtil.showTaskConfirm(view, view, TaskDao.getExistTasks(m));
        }
        assertEquals("2", stored(dead).getString("taskstatus"));
        assertEquals("系统停止服务", stored(dead).getString("error_tag"));
        assertEquals("0", stored(api).getString("taskstatus"));
        assertEquals("0", stored(status).getString("taskstatus"));
        assertEquals(ShowConfirmUtil.STOP_TASK, view.getConfirms().get(0).callBack.getCallBackId());
        // The ids left over are kept in the view under EXIST_TASK_IDS and passed back when the
        // message box closes.
        String ids = view.get(ShowConfirmUtil.EXIST_TASK_IDS);
        ShowConfirmUtil.taskConfirm(new MessageBoxClosedEvent(view, ShowConfirmUtil.STOP_TASK, MessageBoxResult.Cancel), ids, view);
        // Cancel opens no form.
        assertTrue(view.getShownForms().isEmpty());
        ShowConfirmUtil.taskConfirm(new MessageBoxClosedEvent(view, ShowConfirmUtil.STOP_TASK, MessageBoxResult.Yes), ids, view);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("frm_task_layout", list.getBillFormId());
        // Yes opens the frm_task_layout list filtered to held alone, the only conflict that a lock
        // still held.
        assertEquals(List.of(held), ((List<?>) list.getListFilterParameter().getFilter().getValue()).stream()
                .map(v -> ((Number) v).longValue()).toList());
        // NotDetail looks for open tasks of types "4" and "3", while null looks only for "4".
        assertEquals(Set.of("4", "3"), TaskDao.getExistTaskDataType(DataTypeEnum.NotDetail));
        assertEquals(Set.of("4"), TaskDao.getExistTaskDataType(null));
    }

    /** A cache entry alone decides whether a task is over; without one the stored status does. */
    @Test
    void overByCacheElseByTable() {
        // An unknown id gives null, and a null info counts as not over.
        assertNull(TaskDao.getTaskInfo(-1L));
        assertFalse(TaskDao.isTaskOver(null));
        long id = task(DataTypeEnum.Detail, false);
        TaskInfo info = TaskDao.getTaskInfo(id);
        assertFalse(TaskDao.isTaskOver(info));
        info.addError("stop");
        TaskDao.stopTask(info);
        // probe uses a batch number that has no cache entry, so isTaskOver reads the stopped row
        // from the table and writes STOPPED into probe.
        TaskInfo probe = new TaskInfo();
        probe.setId(id);
        probe.setBatchNo("over" + id);
        assertTrue(TaskDao.isTaskOver(probe));
        assertSame(TaskStatusEnum.STOPPED, probe.getTaskStatus());
        probe.setTaskStatus(TaskStatusEnum.DOING);
        probe.setDataType(DataTypeEnum.OnlyStatus);
        // Once a cache entry exists under that batch and id, it overrides the stopped row: DOING
        // with no code is not over, while a fail code is.
        AppCacheHelper.putTaskCache(probe.getBatchNo(), "" + id, SerializationUtils.serializeToBase64(probe));
        assertFalse(TaskDao.isTaskOver(probe));
        probe.setCode(ReconcilationResultEnum.fail);
        AppCacheHelper.putTaskCache(probe.getBatchNo(), "" + id, SerializationUtils.serializeToBase64(probe));
        assertTrue(TaskDao.isTaskOver(probe));
        assertSame(ReconcilationResultEnum.fail, TaskDao.getTaskInfoFromCache("" + id, probe.getBatchNo()).getCode());
    }

    /** Each move written by TaskDao's SQL is read back by getTaskInfo. */
    @Test
    void statusMovesReadBack() {
        long id = task(DataTypeEnum.Detail, false);
        TaskInfo info = TaskDao.getTaskInfo(id);
        assertSame(TaskStatusEnum.NOT_START, info.getTaskStatus());
        // A 150-character tag: apiparam keeps its first 100 characters and apiparam_tag keeps all
        // of it.
        String tag = "p".repeat(150);
        TaskDao.startTask(info, "node1", new Date(), tag);
        DynamicObject row = stored(id);
        assertEquals(tag.substring(0, 100), row.getString("apiparam"));
        assertEquals(tag, row.getString("apiparam_tag"));
        assertEquals("node1", row.getString("consinst"));
        assertSame(TaskStatusEnum.DOING, TaskDao.getTaskInfo(id).getTaskStatus());
        info.setAppId("app2");
        info.setBookTypeId(9L);
        // updateTaskHeader writes the app and book type. updateTaskReconPlan writes 31 and 32 to
        // reconplan and datarule, and with null glappid reads back as 0.
        TaskDao.updateTaskHeader(info);
        TaskDao.updateTaskReconPlan(id, 31L, 32L, null);
        // Finishing with a null code leaves the code null and sets percent to 100.
        TaskDao.finishTask(id, null);
        info = TaskDao.getTaskInfo(id);
        assertSame(TaskStatusEnum.FINISHED, info.getTaskStatus());
        assertNull(info.getCode());
        row = stored(id);
        assertEquals(List.of("app2", 9L, 31L, 32L, 0L, 100), List.of(row.getString("bizapp"), row.getLong("booktype"),
                row.getLong("reconplan"), row.getLong("datarule"), row.getLong("glappid"), row.getInt("percent")));
    }

    /** A stop needs an error; a late finish keeps a stop or failure; failures cut the message; the old finish has no guard. */
    @Test
    void endStates() {
        long id = task(DataTypeEnum.Detail, false);
        TaskInfo info = TaskDao.getTaskInfo(id);
        // Without an error, stopTask leaves the status at "0".
        TaskDao.stopTask(info);
        assertEquals("0", stored(id).getString("taskstatus"));
        info.addError("gone", "trace");
        TaskDao.stopTask(info);
        // The later Pass finish keeps status "2" along with the stored error and its tag.
        TaskDao.finishTask(id, ReconcilationResultEnum.Pass);
        DynamicObject row = stored(id);
        assertEquals(List.of("2", "gone", "trace"), List.of(row.getString("taskstatus"), row.getString("error"), row.getString("error_tag")));
        // The 250-character error is cut to 200 characters, and the null tag is stored as an empty
        // string.
        info.setError(new String[] { "e".repeat(250), null });
        TaskDao.failTask(info);
        // After failTask, a Pass finish keeps status "4", the row reads percent 100, and the code
        // reads back as error.
        TaskDao.finishTask(id, ReconcilationResultEnum.Pass);
        row = stored(id);
        assertEquals(List.of("4", 200, "", 100), List.of(row.getString("taskstatus"), row.getString("error").length(),
                row.getString("error_tag"), row.getInt("percent")));
        assertSame(ReconcilationResultEnum.error, TaskDao.getTaskInfo(id).getCode());
        info.setCode(ReconcilationResultEnum.fail);
        // The TaskInfo overload of finishTask still writes the fail code after the task has
        // failed.
        TaskDao.finishTask(info);
        assertSame(ReconcilationResultEnum.fail, TaskDao.getTaskInfo(id).getCode());
        info.addError("cached");
        AppCacheHelper.putTaskCache("b" + id, "" + id, SerializationUtils.serializeToBase64(info));
        // This failTask overload looks the info up in the task cache by batch and id, so the
        // stored error becomes "cached", taken from the cached info.
        TaskDao.failTask("b" + id, id);
        assertEquals(List.of("4", "cached"), List.of(stored(id).getString("taskstatus"), stored(id).getString("error")));
    }

    /** Plan entries and rule rows run 0 -> 1 -> done; finished rows count up; the task is done when every entry is. */
    @Test
    void executionTracking() {
        long id = task(DataTypeEnum.Detail, false);
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, "frm_task");
        // Entry 51 has two rule rows (61 and 62) and a total count of 2, while entry 52 has none.
        DynamicObject entry = row(task, "planentry", "plandetailid", 51L, "entrystatus", "0", "entrytotalcount", 2, "entryexeced", 0);
        row(entry, "ruleentry", "taskid", id, "ruleentryid", 61L, "detailstatus", "0");
        row(entry, "ruleentry", "taskid", id, "ruleentryid", 62L, "detailstatus", "0");
        row(task, "planentry", "plandetailid", 52L, "entrystatus", "0", "entrytotalcount", 0, "entryexeced", 0);
        save(task);
        long entryId = entry.getLong("id");
        TaskDao.startExecutePlanEntry(id, 51L);
        TaskDao.startExecuteRuleEntry(id, 61L, entryId);
        // Finishing rule 61 stores its data set id "ds1" and marks it "2", while failing 62 marks
        // it "3" and keeps the entry unfinished.
        TaskDao.finishExecuteRuleEntry(id, 61L, entryId, 10, "ds1");
        TaskDao.failExecuteRuleEntry(id, 62L, entryId);
        assertFalse(TaskDao.isExecutePlanEntryFinish(entryId));
        // The order is entry 51, its rules 61 and 62, then entry 52, which has not started.
        assertEquals(List.of("1", "2", "3", "0"), states(id));
        TaskDao.finishExecuteRuleEntry(id, 62L, entryId, 0, "");
        // Once 62 is finished too, both rows are done and the entry counts as finished; the empty
        // data set id "" is not collected.
        assertTrue(TaskDao.isExecutePlanEntryFinish(entryId));
        assertEquals(Set.of("ds1"), TaskDao.getTaskEntryDetailCachedId(entryId));
        // Entry 52 is still open, so the task as a whole is not finished.
        assertFalse(TaskDao.isTaskAllFinish(id));
        // The first finish reports true and a second one false, and afterwards
        // isExecutePlanEntryFinish reports false for the entry.
        assertTrue(TaskDao.finishExecutePlanEntry(id, 51L, ReconcilationResultEnum.fail));
        assertFalse(TaskDao.finishExecutePlanEntry(id, 51L, ReconcilationResultEnum.Pass));
        assertFalse(TaskDao.isExecutePlanEntryFinish(entryId));
        // Starting entry 51 again after its finish leaves it at "4". Failing entry 52 marks it
        // "3", and with no entry left open the task counts as all finished.
        TaskDao.startExecutePlanEntry(id, 51L);
        TaskDao.failExecutePlanEntry(id, 52L, "x");
        assertEquals(List.of("4", "2", "2", "3"), states(id));
        assertTrue(TaskDao.isTaskAllFinish(id));
    }

    /** One plan entry per plan detail, one rule row per rule parameter, and with MQ on one queued job per rule row. */
    @Test
    void updateTaskBuildsEntriesAndQueuesJobs() {
        // planOrg is fixed, so the amount type ids that PlanData saves are expected at planOrg+3
        // and planOrg+4.
        long id = task(DataTypeEnum.Detail, false), planOrg = 889000;
        BizReconPlanModel plan = PlanData.planAndRule(planOrg);
        ReconciliationParamModel m = model(DataTypeEnum.Detail);
        m.setPeriodId(plan.getPeriodId());
        m.setTaskInfo(TaskDao.getTaskInfo(id));
        m.setEnableMq(true);
        // The message list is static, so earlier messages are cleared before the count below.
        DetailQueue.messages.clear();
        // updateTask returns 2, the number of rule rows it created: one for each of the data
        // rule's amount types.
        assertEquals(2, TaskDao.updateTask(id, planOrg, plan, m,
                ReconciliationUtil.getDataRule(plan.getRuleId(), plan.getReconAmountType())));
        List<DynamicObject> entries = BusinessDataServiceHelper.loadSingle(id, "frm_task").getDynamicObjectCollection("planentry");
        assertEquals(1, entries.size());
        DynamicObject entry = entries.get(0);
        assertEquals(List.of(plan.getDetail().get(0).getId(), AssistTypeEnum.Acct.getValue() + "", "0", 2),
                List.of(entry.getLong("plandetailid"), entry.getString("assisttype"), entry.getString("entrystatus"),
                        entry.getInt("entrytotalcount")));
        assertEquals(2, entry.getDynamicObjectCollection("amttypes").size());
        assertEquals(1, entry.getDynamicObjectCollection("account").size());
        Set<Long> amtTypes = new HashSet<>();
        for (DynamicObject rule : entry.getDynamicObjectCollection("ruleentry")) {
            assertEquals(List.of(id, "0", "77bill"), List.of(rule.getLong("taskid"), rule.getString("detailstatus"), rule.getString("bizobj_id")));
            assertTrue(rule.getString("datafilterdesc").contains("billno"));
            amtTypes.add(rule.getLong("amttype_id"));
        }
        // Each rule row carries one of the two amount types, with no repeats.
        assertEquals(Set.of(planOrg + 3, planOrg + 4), amtTypes);
        // With MQ on, each rule row queued one job naming the task, the rule and onlyGlData false.
        assertEquals(2, DetailQueue.messages.size());
        for (Map<String, Object> msg : DetailQueue.messages) {
            assertEquals(List.of(id, false, plan.getRuleId()), List.of(msg.get("taskId"), msg.get("onlyGlData"), msg.get("dataRuleId")));
        }
    }

    /** Takes the jobs queued on fi.frm.checkaccount_queue_detail (registered in the test resources). */
    public static class DetailQueue implements MessageConsumer {
        /**
         * Static and filled by the consumer, so messages pile up until a test clears them.
         */
        static final List<Map<String, Object>> messages = new ArrayList<>();

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
            // Each message is taken as a map of job fields, as
            // updateTaskBuildsEntriesAndQueuesJobs reads them.
            messages.add((Map<String, Object>) message);
        }
    }

    /** Status of the first plan entry, its rule rows, then the other entries. */
    private static List<String> states(long id) {
        // Reloads the task so that statuses written by TaskDao are seen, not the copy held in
        // executionTracking.
        List<DynamicObject> entries = BusinessDataServiceHelper.loadSingle(id, "frm_task").getDynamicObjectCollection("planentry");
        List<String> s = new ArrayList<>(List.of(entries.get(0).getString("entrystatus")));
        entries.get(0).getDynamicObjectCollection("ruleentry").forEach(r -> s.add(r.getString("detailstatus")));
        entries.stream().skip(1).forEach(e -> s.add(e.getString("entrystatus")));
        return s;
    }
}
