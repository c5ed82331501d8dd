/*
 * Tests the cache helper for reconciliation batches. It covers task entries per batch, entries
 * keyed by data type, lists, merging task status with and without the table, the function map, the
 * detail row quota, and result entries. Tasks are seeded by serializing a TaskInfo to Base64 into
 * the batch cache and are read back through TaskDao.
 */
package kd.fi.frm.common.cache.frm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskDaoTest;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

class AppCacheHelperTest {

    /** Caches a task of the batch with the given status and totalStep steps to run. */
    private static void cache(String batch, long id, TaskStatusEnum status, Integer totalStep) {
        TaskInfo t = new TaskInfo();
        t.setId(id);
        t.setBatchNo(batch);
        t.setTaskStatus(status);
        t.setTotalStep(totalStep);
        t.setExedStep(0);
        t.setPercent(0);
        // The task is stored under the text of its id, the same key form that cached uses to read
        // it back.
        AppCacheHelper.putTaskCache(batch, "" + id, SerializationUtils.serializeToBase64(t));
    }

    private static TaskInfo cached(String batch, long id) {
        return TaskDao.getTaskInfoFromCache("" + id, batch);
    }

    /** A batch's task entries, the data-type keyed entries kept apart from them, and the lists. */
    @Test
    void batchEntries() {
        AppCacheHelper.putBatchCache("B1", Map.of("1", "a", "2", "b"));
        // This is stored under the Detail data type, so it does not appear among the batch's plain
        // entries and removeAll leaves it in place.
        AppCacheHelper.put(DataTypeEnum.Detail, "B1", "1", "x");
        AppCacheHelper.removeTaskCache("B1", "2");
        assertEquals(Map.of("1", "a"), AppCacheHelper.getBatchCache("B1"));
        assertEquals("a", AppCacheHelper.getTaskCache("B1", "1"));
        assertEquals(Map.of("1", "x"), AppCacheHelper.getAll(DataTypeEnum.Detail, "B1"));
        AppCacheHelper.removeAll("B1");
        assertEquals(Map.of(), AppCacheHelper.getAll("B1"));
        assertEquals(Map.of("1", "x"), AppCacheHelper.getAll(DataTypeEnum.Detail, "B1"));
        AppCacheHelper.addList("L1", "a");
        AppCacheHelper.addList("L1", "b");
        assertArrayEquals(new String[] { "a", "b" }, AppCacheHelper.getList("L1"));
    }

    /** Steps move the percent, status and result code only rise, FINISHED and ERROR give 100%, STOPPED stays. */
    @Test
    void cachedStatusRules() {
        cache("S1", 1, TaskStatusEnum.NOT_START, 4);
        // One step of four gives 25 percent.
        TaskInfo t = AppCacheHelper.updateTaskStatus("S1", "1", ReconcilationResultEnum.Pass, "step1", TaskStatusEnum.DOING, 1, null);
        assertEquals(List.of(TaskStatusEnum.DOING, ReconcilationResultEnum.Pass, 25, "step1"),
                List.of(t.getTaskStatus(), t.getCode(), t.getPercent(), t.getStatus()));
        // Two more steps make three of four, or 75 percent; the lower status NOT_START and the
        // ignore code leave DOING and Pass in place.
        AppCacheHelper.updateTaskStatus("S1", "1", ReconcilationResultEnum.ignore, null, TaskStatusEnum.NOT_START, 2, null);
        t = cached("S1", 1);
        assertEquals(List.of(TaskStatusEnum.DOING, ReconcilationResultEnum.Pass, 75), List.of(t.getTaskStatus(), t.getCode(), t.getPercent()));
        // First ERROR, then FINISHED: the status stays ERROR because it does not go back, the code
        // rises to fail, and the percent becomes 100.
        AppCacheHelper.updateTaskStatus("S1", "1", null, null, TaskStatusEnum.ERROR, null, null);
        t = AppCacheHelper.updateTaskStatus("S1", "1", ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
        assertEquals(List.of(TaskStatusEnum.ERROR, ReconcilationResultEnum.fail, 100), List.of(t.getTaskStatus(), t.getCode(), t.getPercent()));
        // A STOPPED task keeps its status, 0 percent and null code even when given FINISHED, a
        // step and an error.
        cache("S1", 2, TaskStatusEnum.STOPPED, null);
        AppCacheHelper.updateTaskStatus("S1", "2", ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, 1, new String[] { "e", "e" });
        t = cached("S1", 2);
        assertEquals(List.of(TaskStatusEnum.STOPPED, 0), List.of(t.getTaskStatus(), t.getPercent()));
        assertNull(t.getCode());
        // An id with no cached task gives null.
        assertNull(AppCacheHelper.updateTaskStatus("S1", "3", null, null, TaskStatusEnum.DOING, null, null));
    }

    /** The merged status is written to the table as well; the first value of a function key stays. */
    @Test
    void statusWithTableAndFunctionMap() {
        // This task also has a table row, so the merged status is written there as well.
        long id = TaskDaoTest.task(DataTypeEnum.Detail, false);
        cache("W1", id, TaskStatusEnum.DOING, null);
        AppCacheHelper.updateTaskStatusWithDB("W1", "" + id, ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
        assertSame(ReconcilationResultEnum.fail, TaskDao.getTaskInfo(id).getCode());
        AppCacheHelper.updateTaskStatusWithDB("W1", "" + id, ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
                new String[] { "failed", "stack" });
        // After the ERROR update, the status column holds "4" and the error column holds the first
        // of the two message strings.
        assertEquals(List.of("4", "failed"), List.of(TaskDaoTest.stored(id).getString("taskstatus"), TaskDaoTest.stored(id).getString("error")));
        // Unlike the cache-only update, an unknown id here throws instead of returning null.
        assertThrows(RuntimeException.class, () -> AppCacheHelper.updateTaskStatusWithDB("W1", "-1", null, null, null, null, null));
        AppCacheHelper.updateFunctionMap("W1", "" + id, "f", 1L);
        AppCacheHelper.updateFunctionMap("W1", "" + id, "f", 2L);
        // An unknown task id is passed over without an error.
        AppCacheHelper.updateFunctionMap("W1", "-1", "f", 2L);
        assertEquals(Map.of("f", 1L), cached("W1", id).getFunctionMap());
        assertSame(TaskStatusEnum.ERROR, cached("W1", id).getTaskStatus());
    }

    /** The detail quota only falls, sets the not-all flag at zero and then stays; the result cache. */
    @Test
    void detailQuotaAndResults() {
        // Each call returns a new id, so the quota and result entries of this test belong to it
        // alone.
        String task = AppCacheHelper.getCacheTaskId();
        assertNotEquals(task, AppCacheHelper.getCacheTaskId());
        // With nothing stored yet, the rest count is the given total, 100.
        assertEquals(100, AppCacheHelper.getDetailRestCount(task, 100));
        // Updates with 40 and then 60 leave 40, because the quota only falls.
        AppCacheHelper.updateDetailRestCount(task, 100, 40);
        AppCacheHelper.updateDetailRestCount(task, 100, 60);
        assertEquals(40, AppCacheHelper.getDetailRestCount(task, 100));
        assertNull(AppCacheHelper.getResultCache("DETAIL_NOT_ALL:" + task));
        // Reaching 0 sets the DETAIL_NOT_ALL flag; a later -5 leaves the count at 0.
        AppCacheHelper.updateDetailRestCount(task, 100, 0);
        AppCacheHelper.updateDetailRestCount(task, 100, -5);
        assertEquals(0, AppCacheHelper.getDetailRestCount(task, 100));
        assertEquals("true", AppCacheHelper.getResultCache("DETAIL_NOT_ALL:" + task));
        // Result entries and allFinish entries are set, read and removed by their keys.
        AppCacheHelper.putResultCache("R" + task, "[1]");
        AppCacheHelper.put(AppCacheKeyEnum.allFinish, task, "done");
        assertEquals(List.of("[1]", "done"), List.of(AppCacheHelper.getResultCache("R" + task), AppCacheHelper.get(AppCacheKeyEnum.allFinish, task)));
        AppCacheHelper.removeResultCache("R" + task);
        AppCacheHelper.remove(AppCacheKeyEnum.allFinish, task);
        assertNull(AppCacheHelper.getResultCache("R" + task));
        assertNull(AppCacheHelper.get(AppCacheKeyEnum.allFinish, task));
    }
}
