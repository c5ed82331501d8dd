/*
 * Drives detail-table reconciliation for one task. After the parent's preparation, it loads
 * candidate vouchers and runs the grouped pass and then the per-entity relation pass. After each
 * pass it removes the vouchers that pass matched, then hands the remainder to dealOnlyHandVch. It
 * optionally runs relation, then marks the task finished. Any failure is logged and rethrown as
 * KDBizException.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.algo.NotInFilterFunction;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

public class ReconciliationDetailService extends AbstractDetailService {

    private static Log logger = LogFactory.getLog(ReconciliationDetailService.class);

    public ReconciliationDetailService(final ReconciliationParamModel paramModel,RelationDataParam3 glParam) {
        super(glParam, paramModel,null);
    }

    @Override
    public void execute() {

        super.execute();
        if(!prepared) {
            return;
        }

        final TaskInfo taskInfo = paramModel.getTaskInfo();
        final String taskId = String.valueOf(taskInfo.getId());

        try {

            DataSet allVchDataSet = null;
            DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
            // Without a business-app GL config, vouchers are queried straight from gl_voucher, but
            // only for the Acct assist type or when assistant groups are set; otherwise the data
            // set stays null.
            if (bizAppRefGlConfig == null) {

                if(AssistTypeEnum.Acct == paramModel.getAssistTypeEnum() || param.getAssgrpSet().size() > 0) {
                    allVchDataSet = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(),getClass().getName()+ System.currentTimeMillis(), "gl_voucher", selector,comDapFilters.toArray(new QFilter[]{}), null);
                    // Excludes reverse-relation voucher ids. An empty set becomes "(0)" so the
                    // expression stays valid, and ids 5 and 7 give "id not in (5, 7)".
                    String reverseRelationFilterStr = reverseRelationVchIds.isEmpty() ? "(0)" : reverseRelationVchIds.toString().replace("[","(").replace("]",")");
                    allVchDataSet = allVchDataSet.filter("id not in "+reverseRelationFilterStr);
                    allVchDataSet = allVchDataSet.addNullField(new String[]{"rptvchid","rptvchno"});
                }

            } else {

                RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig,param,paramModel.getDetailTypeEnum());
                allVchDataSet = glService.executeForDetail(indexVchMap, vchIndexMap);
            }

            // With no group, no matching pass runs and all loaded vouchers go straight to
            // dealOnlyHandVch.
            if(group.isEmpty()) {

                dealOnlyHandVch(allVchDataSet);

            } else {

                Map<String,List<BizDataParam>> casBizDataParam = this.getCasBizDataParam(group);

                AbstractDetailService detailService = null;
                if(!group.isEmpty()) {
                    // The grouped pass runs first; its matched vouchers are removed before the
                    // relation pass receives the data set.
                    detailService = new DetailService4DAP(param,paramModel,allVchDataSet);
                    detailService.execute();
                    allVchDataSet = this.filterRelateVch(allVchDataSet,detailService);
                }

                // The relation pass runs only when getCasBizDataParam returns entries.
                if(casBizDataParam.size() > 0) {
                    detailService = new DetailService4NotDAP(param,paramModel,casBizDataParam,allVchDataSet);
                    detailService.execute();
                    allVchDataSet = this.filterRelateVch(allVchDataSet,detailService);
                }

                if(detailService != null) {

                    dealOnlyHandVch(allVchDataSet);
                }
            }

            if(param.isRelation()) {
                relation(taskId,paramModel.getPlanDetailId());
            }

            // Reached only when every earlier step succeeded; records the task as FINISHED through
            // the cache helper.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskId,ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);

        } catch (Throwable e) {

            logger.error("明细表对账报错:应用Id:" + param.getAppId() + ",错误信息:", e);
            throw new KDBizException(ThrowableHelper.toString(e));

        } finally {
            // Runs on success and failure alike, so analyze-mode logs are stored under "frmLogger"
            // plus the task id even when reconciliation throws.
            if(paramModel.isAnalyzeMode()) {
                IAppCache cache = AppCache.get("frm");
                cache.put("frmLogger"+taskInfo.getId(),paramModel.getFrmLogger().getLogs());
            }
        }
    }

    /**
     * Returns null for a null data set. Otherwise it drops rows whose id is in the service's
     * matched voucher set, and leaves the data set unchanged when that set is empty.
     */
    private DataSet filterRelateVch(DataSet allVchDataSet,AbstractDetailService detailService) {
        if(allVchDataSet == null) {
            return null;
        }

        Set<Long> allRelateVchIds = detailService.getAllRelateVchIds();
        if(allRelateVchIds.size() > 0) {
            allVchDataSet = allVchDataSet.filter(new NotInFilterFunction(allRelateVchIds,"id"));
        }
        return allVchDataSet;
    }

}
