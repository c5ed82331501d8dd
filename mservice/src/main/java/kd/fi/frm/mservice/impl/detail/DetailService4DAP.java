/*
 * Runs the parent's shared preparation and, only when it reports prepared, reconciles the prepared
 * group against the current task's info, with the work wrapped in step1 log markers.
 */
package kd.fi.frm.mservice.impl.detail;

import kd.bos.algo.DataSet;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;

class DetailService4DAP extends AbstractDetailService {

	/**
	 * 构造函数
	 */
	DetailService4DAP(RelationDataParam3 param, ReconciliationParamModel paramModel, DataSet allVchDataSet) {
		super(param, paramModel, allVchDataSet);
	}

	@Override
	public void execute() {

		super.execute();
		if(!prepared) {
			return;
		}

		frmLogger.begin("===== step1 =====");
		innerExecute(group, paramModel.getTaskInfo());
		frmLogger.end("===== step1 =====");
	}
}
