/*
 * Runs the detail reconciliation of one task per message, under a distributed lock named by the
 * task id. The message map carries taskId, batchNo, paramModel and glparam. The task is read from
 * the cache, marked started in its record and DOING in the app cache, and then passed with its
 * parameters to ReconciliationDetailService. Once the task is loaded, any failure is stored as an
 * ERROR result.
 */
package kd.fi.frm.mservice.mq;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.impl.detail.ReconciliationDetailService;

/**
 * Takes the messages that ReconciliationPublish sends to the task queues and runs the detail
 * reconciliation of a Detail task. A task that is over, of another data type, or already held by
 * another consumer is left as it is.
 */
public class ReconciliationConsumer implements MessageConsumer {

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> msg = (Map<String, Object>) message;
        // String.valueOf also accepts a numeric id, such as the Long the tests publish, and gives
        // the text key used for the lock and the cache.
        String taskId = String.valueOf(msg.get("taskId"));
        String batchNo = (String) msg.get("batchNo");
        ReconciliationParamModel paramModel = (ReconciliationParamModel) msg.get("paramModel");
        TaskInfo taskInfo = null;
        // The lock tells TaskDao.getExistTasks that the task is still running.
        try (DLock lock = DLock.create(taskId)) {
            taskInfo = TaskDao.getTaskInfoFromCache(taskId, batchNo);
            // The checks run left to right, so the lock is only tried for an existing, unfinished
            // Detail task. tryLock(0) does not wait: a task already locked elsewhere is skipped.
            if (taskInfo == null || TaskDao.isTaskOver(taskInfo) || DataTypeEnum.Detail != paramModel.getDataType()
                    || !lock.tryLock(0)) {
                return;
            }
            // The start is recorded with this instance's id, the current time and the parameters
            // as JSON, and only then is the cache status set to DOING.
            TaskDao.startTask(taskInfo, Instance.getInstanceId(), new Date(), SerializationUtils.toJsonString(paramModel));
            AppCacheHelper.updateTaskStatus(batchNo, taskId, null, null, TaskStatusEnum.DOING, null, null);
            paramModel.setTaskInfo(taskInfo);
            new ReconciliationDetailService(paramModel, (RelationDataParam3) msg.get("glparam")).execute();
        } catch (Throwable e) {
            // Before the task is loaded there is no task to record against, so the failure is
            // rethrown; the finally block still acks.
            if (taskInfo == null) {
                throw e;
            }
            // Both the message and the full stack trace are kept, and then written to the cache
            // and the database with the result error.
            taskInfo.addError(e.getMessage(), ThrowableHelper.toString(e));
            AppCacheHelper.updateTaskStatusWithDB(batchNo, taskId, ReconcilationResultEnum.error, null,
                    TaskStatusEnum.ERROR, null, taskInfo.getError());
        } finally {
            // Runs on every path, including skipped tasks and rethrown failures, so each message
            // is acknowledged once.
            acker.ack(messageId);
        }
    }
}
