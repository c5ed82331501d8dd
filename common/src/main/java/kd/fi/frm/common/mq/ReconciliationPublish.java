/*
 * Publishes one reconciliation request onto a message queue. The caller sets id, batch number,
 * task, GL parameter and param model, then calls start. start resolves the task's business app
 * number, picks a queue by that number and publishes all five values as one map inside the
 * database transaction. getName, isStarted and stop carry no behaviour.
 */
package kd.fi.frm.common.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;

public class ReconciliationPublish implements Service {

    private String id;
    private String batchNo;
    private DynamicObject task;
    private RelationDataParam3 glParam;
    private ReconciliationParamModel paramModel;

    public RelationDataParam3 getGlParam() {
        return glParam;
    }

    public void setGlParam(RelationDataParam3 glParam) {
        this.glParam = glParam;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public ReconciliationParamModel getParamModel() {
        return paramModel;
    }

    public void setParamModel(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public void start() {
        // setTask must be called before start, because the task supplies both the key sent as
        // taskId and the app used to choose the queue.
        Object taskId = task.getPkValue();
        String appNumber = task.getString("bizapp.number");
        // When the task itself carries no app number, the app is loaded by its id from the
        // bos_devportal_bizapp cache and its number is read there.
        if (StringUtils.isEmpty(appNumber)) {
            Object appId = task.get("bizapp_id");
            appNumber = BusinessDataServiceHelper
                .loadFromCache(new Object[]{appId}, "bos_devportal_bizapp").get(appId)
                .getString("number");
        }

        // 大数据量应用走对账队列，其余走小任务队列
        String queueName = "fi.frm.smalltask_queue";
        // A comma-separated list that defaults to ar,ap,cal. Each entry must match the app number
        // exactly, so with "ar, ap" the entry " ap" does not match ap.
        String bigAppStr = System.getProperty("prop.fi.ai.recon.algox.apps", "ar,ap,cal");
        if (Arrays.asList(bigAppStr.split(",")).contains(appNumber)) {
            queueName = "fi.frm.checkaccount_queue";
        }
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", queueName);
        try {
            Map<String, Object> params = new HashMap<>(5);
            params.put("id", id);
            params.put("paramModel", paramModel);
            params.put("taskId", taskId);
            params.put("batchNo", batchNo);
            params.put("glparam", glParam);
            pub.publishInDbTranscation("fi", params);
        } finally {
            pub.close();
        }
    }

    @Override
    public void stop() {

    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }
}
