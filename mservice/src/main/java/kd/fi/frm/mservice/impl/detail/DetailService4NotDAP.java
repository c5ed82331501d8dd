/*
 * Matches business data that is grouped by source entity. For each entity in the supplied map, it
 * runs relation-based matching against the voucher data set, collects the matched voucher ids into
 * the inherited allRelateVchIds set and advances task progress. Nothing runs unless the parent's
 * execute() reports prepared and the map is non-empty.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.CASService;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

class DetailService4NotDAP extends AbstractDetailService {

	/**
	 * Business data parameters keyed by source entity; each key becomes the relation source entity
	 * before its list is matched.
	 */
	private Map<String,List<BizDataParam>> casBizDataParam;

	/**
	 * 构造函数
	 */
	DetailService4NotDAP(RelationDataParam3 param, ReconciliationParamModel paramModel,
						 Map<String,List<BizDataParam>> casBizDataParam,DataSet allVchDataSet) {
		super(param, paramModel,allVchDataSet);
		this.casBizDataParam = casBizDataParam;
	}

	@Override
	public void execute() {

		super.execute();
		if(!prepared) {
			return;
		}

		TaskInfo taskInfo = paramModel.getTaskInfo();

		if(casBizDataParam.size() > 0) {
			paramModel.log("===== CAS =====");

			RelationParam relationParam = initRelationParam();
			CASService casService = new CASService(frmLogger,initRelationParam());
			RelationTypeEnum relationType = casService.getRelationType(relationParam.getBizOrgIds());
			relationParam.setRelationType(relationType);

			frmLogger.begin("===== step1 =====");
			// Cleared first so the set holds only the ids matched in this pass.
			allRelateVchIds.clear();
			for(Map.Entry<String,List<BizDataParam>> casEntry:casBizDataParam.entrySet()) {
				List<BizDataParam> bizDataParams = casEntry.getValue();
				String entity = casEntry.getKey();
				relationParam.setSourceEntity(entity);
				ConcurrentHashSet<Long> tmpRelateVchIds = this.innerExecute4Relation(bizDataParams,relationParam,allVchDataSet);
				if(!CollectionUtils.isEmpty(tmpRelateVchIds)) {
					allRelateVchIds.addAll(tmpRelateVchIds);
				}
				// Progress advances by the number of parameters handled for this entity.
				calcProgress(bizDataParams.size(),taskInfo);
			}
			frmLogger.end("===== step1 =====");
		}
	}
}
