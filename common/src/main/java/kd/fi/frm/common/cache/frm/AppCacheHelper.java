/*
 * Wraps two platform caches for reconciliation tasks: a distributed hash cache, where task entries
 * hold Base64-serialized TaskInfo objects under a batch number, and an application cache for
 * results and detail-query counts. Each read-modify-write of a task entry runs under a distributed
 * lock named after the task id. The update methods share that lock and the same merge logic in
 * _update, then write the entry back. The detail-count methods share a second lock, so that a read
 * never sees a half-written count.
 */
package kd.fi.frm.common.cache.frm;

import java.security.SecureRandom;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

public class AppCacheHelper {
    private static final Log log = LogFactory.getLog(AppCacheHelper.class);

    private static final int RETRY_LOCK_TIME = 5;

    protected static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Hash entries are keyed by a batch number, by a data type joined to a batch number, or by a
     * task id, and each field maps a task id to a string.
     */
    private static DistributeSessionlessCache newCache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("frm-execcache");

    /**
     * 获取数据类型与批次对应的缓存
     *
     * @param keyEnum
     * @param batchNo
     * @return
     */
    public static Map<String, String> getAll(DataTypeEnum keyEnum, String batchNo) {
        // The key is the plain string join of keyEnum and batchNo, which matches the key used by
        // the deprecated putAll and put and by removeAll(DataTypeEnum, String).
        return newCache.getAll(keyEnum + batchNo);
    }

    /**
     * 获取一批任务的缓存
     *
     * @param taskId
     * @return
     */
    public static Map<String, String> getAll(String taskId) {
        return newCache.getAll(taskId);
    }

    /**
     * 清空该批次的所有缓存数据
     *
     * @param taskId
     */
    public static void removeAll(String taskId) {
        // Drops the whole hash stored under taskId, not one field of it.
        newCache.remove(taskId);
    }

    /**
     * 获取一批对账任务缓存
     *
     * @param batchNo
     * @return
     */
    public static Map<String, String> getBatchCache(String batchNo) {
        return newCache.getAll(batchNo);
    }

    /**
     * 获取单个对账任务缓存
     *
     * @param batchNo
     * @param taskId
     * @return
     */
    public static String getTaskCache(String batchNo, String taskId) {
        // Returns the Base64 text written by putTaskCache or by the update methods; _update and
        // updateFunctionMap decode it back into a TaskInfo.
        return (String) newCache.get(batchNo, taskId);
    }

    /**
     * 清空该批次对应某个任务的缓存数据
     *
     * @param batchNo
     * @param taskId
     */
    public static void removeTaskCache(String batchNo, String taskId) {
        newCache.remove(batchNo, taskId);
    }

    @Deprecated
    public static void putAll(DataTypeEnum keyEnum, String batchNo, Map<String, String> values) {
        newCache.put(keyEnum + batchNo, values);
    }

    @Deprecated
    public static void put(DataTypeEnum keyEnum, String batchNo, String taskId, String value) {
        newCache.put(keyEnum + batchNo, taskId, value);
    }

    /**
     * 放入一批对账任务缓存
     *
     * @param batchNo
     * @param values
     */
    public static void putBatchCache(String batchNo, Map<String, String> values) {
        newCache.put(batchNo, values);
    }

    /**
     * 放入单个对账任务缓存
     *
     * @param batchNo
     * @param taskId
     * @param value
     */
    public static void putTaskCache(String batchNo, String taskId, String value) {
        newCache.put(batchNo, taskId, value);
    }

    public static void addList(String key, String value) {
        // Appends a single value to the list under key; getList returns that list's values.
        newCache.addList(key, new String[]{value});
    }

    public static String[] getList(String key) {
        return newCache.getList(key);
    }

    /**
     *
     * @param keyEnum
     * @param batchNo
     */
    public static void removeAll(DataTypeEnum keyEnum, String batchNo) {
        newCache.remove(keyEnum + batchNo);
    }

    public static TaskInfo updateTaskStatus(String batchNo, String taskId, ReconcilationResultEnum resultCode, String status,
                                        TaskStatusEnum taskStatus, Integer step, String[] error) {
        DLock dLock = null;
        try {
            // The lock name holds only the task id and is shared with updateTaskStatusWithDB and
            // updateFunctionMap, so their read-modify-write steps on one task never interleave.
            dLock = DLock.create("UPDATE_STATUS:" + taskId).fastMode();
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                log.error("本次对账更新缓存获取锁失败,taskID={} !", taskId);
                // A null result means nothing was written, both here and after any exception
                // caught below.
                return null;
            }
            TaskInfo taskInfo = _update(batchNo, taskId, resultCode, status, taskStatus, step, error);
            // The entry is written back even when _update returned early for a stopped task, in
            // which case the stored state is unchanged.
            newCache.put(batchNo, taskId, SerializationUtils.serializeToBase64(taskInfo));
            return taskInfo;
        } catch (Exception e) {
            log.error("Update progress failed !", e);
            return null;
        } finally {
            if (dLock != null) {
                dLock.close();
            }
        }
    }

    /**
     * 拼凑任务信息
     *
     * @param batchNo
     * @param taskId
     * @param resultCode
     * @param status
     * @param taskStatus
     * @param step
     * @param error
     * @return
     */
    private static TaskInfo _update(String batchNo, String taskId, ReconcilationResultEnum resultCode, String status,
                                    TaskStatusEnum taskStatus, Integer step, String[] error) {
        // Only builds the merged TaskInfo and never writes it; callers must hold the task lock and
        // store the result themselves.
        String taskCache = getTaskCache(batchNo, taskId);

        TaskInfo taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);

        //途停状态不在继续
        if (TaskStatusEnum.STOPPED == taskInfo.getTaskStatus()) {
            return taskInfo;
        }

        //更新对账结果
        if (resultCode != null) {
            ReconcilationResultEnum code = taskInfo.getCode();
            if (code == null) {
                taskInfo.setCode(resultCode);
            } else {
                // The result code only moves to a higher index. If the current index is 1, a new
                // index of 2 replaces it and a new index of 0 is ignored.
                if (resultCode.getIndex() > code.getIndex()) {
                    taskInfo.setCode(resultCode);
                }
            }
        }

        //更新步骤
        if (step != null) {
            Integer totalStep = taskInfo.getTotalStep();
            if (totalStep != null) {
                Integer exedStep = taskInfo.getExedStep();
                // step is an increment added to the executed steps. The cast comes before the
                // division, so the division is integer division: with exedStep 3, step 1 and
                // totalStep 8, (3+1)*100 is 400 and 400/8 gives 50. A totalStep of 0 throws
                // ArithmeticException, which the callers' catch blocks handle.
                int percent = (int) ((exedStep + step) * 100.0) / totalStep;
                taskInfo.setPercent(percent);
                taskInfo.setExedStep(exedStep + step);
            }
        }

        //更新状态
        if (StringUtils.isNotEmpty(status)) {
            taskInfo.setStatus(status);
        }

        //异常信息
        if (error != null) {
            taskInfo.setError(error);
        }

        //更新缓存中对账任务的所属任务状态
        if (taskStatus != null) {

            TaskStatusEnum lastStatus = taskInfo.getTaskStatus();
            /* 只有新状态的值大于当前状态时才切换 */
            if (Integer.parseInt(lastStatus.getValue()) < Integer.parseInt(taskStatus.getValue())) {
                taskInfo.setTaskStatus(taskStatus);
            }
            // This tests the argument, not the resulting status, so the percent becomes 100 even
            // when the status switch above was refused.
            if (TaskStatusEnum.FINISHED == taskStatus || TaskStatusEnum.ERROR == taskStatus) {
                taskInfo.setPercent(100);
            }
        }
        return taskInfo;
    }

    /**
     * 同时更新缓存与数据库
     *
     * @param batchNo
     * @param taskId
     * @param resultCode
     * @param status
     * @param taskStatus
     * @param step
     * @param error
     * @return
     */
    public static TaskInfo updateTaskStatusWithDB(String batchNo, String taskId, ReconcilationResultEnum resultCode,
                                                  String status, TaskStatusEnum taskStatus, Integer step, String[] error) {
        DLock dLock = null;
        try {
            dLock = DLock.create("UPDATE_STATUS:" + taskId).fastMode();
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                log.error("本次对账更新缓存获取锁失败,taskID={} !", taskId);
                return null;
            }
            TaskInfo taskInfo = _update(batchNo, taskId, resultCode, status, taskStatus, step, error);

            // The database write depends on the merged status, so it repeats on every call made
            // while the task stays in ERROR or FINISHED. It runs before the cache write, so a
            // database failure leaves the cache unchanged and is rethrown instead of turning into
            // a null return.
            if (TaskStatusEnum.ERROR == taskInfo.getTaskStatus()) {
                TaskDao.failTask(taskInfo);
            } else if (TaskStatusEnum.FINISHED == taskInfo.getTaskStatus()) {
                TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
            }
            newCache.put(batchNo, taskId, SerializationUtils.serializeToBase64(taskInfo));
            return taskInfo;
        } catch (Exception e) {
            log.error("Update progress failed !", e);
            throw e;
        } finally {
            if (dLock != null) {
                dLock.close();
            }
        }
    }

    /**
     * An application cache kept apart from newCache; it holds result content and the DETAIL_*
     * entries used by the detail-count methods.
     */
    private static IAppCache cache = AppCache.get("frm");

    /**
     * 缓存结果信息
     *
     * @param key
     * @param content
     */
    public static void putResultCache(String key, Object content) {
        cache.put(key, content);
    }

    /**
     * 获取结果缓存信息
     *
     * @param key
     * @return
     */
    public static String getResultCache(String key) {
        return cache.get(key, String.class);
    }

    public static void removeResultCache(String key) {
        cache.remove(key);
    }

    @Deprecated
    //旧的对账取数任务缓存
    public static void put(AppCacheKeyEnum keyEnum, String pageId, String content) {
        cache.put(keyEnum + pageId, content);
    }

    //旧的对账取数任务缓存
    @Deprecated
    public static String get(AppCacheKeyEnum keyEnum, String pageId) {
        return cache.get(keyEnum + pageId, String.class);
    }

    //旧的对账取数任务缓存
    @Deprecated
    public static void remove(AppCacheKeyEnum keyEnum, String pageId) {
        cache.remove(keyEnum + pageId);
    }

    /**
     * 更新明细查询的剩余可查询量
     *
     * @param taskId
     * @param limit
     * @param input
     */
    public static void updateDetailRestCount(String taskId, int limit, int input) {
        // The stored count only ever goes down. With limit 100 and no entry, input 40 stores 40. A
        // later input of 60 leaves 40 in place, and an input of -5 stores -5 and sets the
        // DETAIL_NOT_ALL flag. Once the count is 0 or below, nothing changes again. When the lock
        // cannot be taken, the method returns silently.
        DLock dLock = null;
        try {
            dLock = DLock.create("UPDATE_DETAIL_REST_COUNT:" + taskId).fastMode();
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                return;
            }

            String restCountStr = getResultCache("DETAIL_REST_COUNT:" + taskId);
            int restCount;
            if (StringUtils.isEmpty(restCountStr)) {
                // A missing entry counts as the full limit.
                restCount = limit;
            } else {
                restCount = Integer.parseInt(restCountStr);
            }
            if (restCount <= 0) {
                return;
            } else {
                //如果输入是负数，则数值跟随
                if (restCount <= input) {
                    return;
                } else {
                    restCount = input;
                    if (restCount <= 0) {
                        // The not-all flag is raised only when the new count is zero or negative.
                        putResultCache("DETAIL_NOT_ALL:" + taskId, true);
                    }
                    putResultCache("DETAIL_REST_COUNT:" + taskId, String.valueOf(restCount));
                }
            }
        } catch (Exception e) {
            log.error("Update detail rest count failed !", e);
            throw e;
        } finally {
            if (dLock != null) {
                dLock.close();
            }
        }
    }

    /**
     * 获取剩余明细查询量
     *
     * @param taskId
     * @return
     */
    public static int getDetailRestCount(String taskId, int defaultValue) {
        // Takes the same lock as updateDetailRestCount, so it never reads a count mid-update. It
        // returns -1 when the lock is not obtained and defaultValue when no count is stored.
        try (DLock dLock = DLock.create("UPDATE_DETAIL_REST_COUNT:" + taskId).fastMode()) {
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                return -1;
            }
            String restCountStr = getResultCache("DETAIL_REST_COUNT:" + taskId);
            if (StringUtils.isEmpty(restCountStr)) {
                return defaultValue;
            } else {
                return Integer.parseInt(restCountStr);
            }
        } catch (Exception e) {
            log.error("Get detail rest count failed !", e);
            throw e;
        }
    }

    /**
     * 产生全局任务ID
     *
     * @return
     */
    public static String getCacheTaskId() {
        // Returns the platform's global long id as a decimal string.
        return String.valueOf(DB.genGlobalLongId());
    }

    /**
     * 更新缓存中任务的functionMap
     *
     * @param batchNo
     * @param taskId
     * @param functionKey
     * @param functionValue
     */
    public static void updateFunctionMap(String batchNo, String taskId, String functionKey, Long functionValue) {
        DLock dLock = null;
        try {
            // Uses the same lock name as updateTaskStatus, so a function-map change and a status
            // merge on one task can't overwrite each other.
            dLock = DLock.create("UPDATE_STATUS:" + taskId).fastMode();
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                log.error("本次对账更新缓存获取锁失败,taskID={} !", taskId);
                return;
            }
            String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
            // If no cache entry exists for the task, nothing is created.
            if(StringUtils.isNotEmpty(taskCache)){
                TaskInfo taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);
                Map<String, Long> functionMap = taskInfo.getFunctionMap();
                // An existing key keeps its first value; later values for that key are dropped.
                functionMap.putIfAbsent(functionKey, functionValue);
                // 重新放入缓存
                newCache.put(batchNo,taskId,SerializationUtils.serializeToBase64(taskInfo));
            }
        }catch (Exception exception){
            log.error("Update functionMap failed!", exception);
            throw exception;
        }finally {
            if(dLock != null){
                dLock.close();
            }
        }
    }


}
