/*
 * Prepares the open parameters for the frm_recdatarule bill as a new main tab. It carries the
 * operate and preset flags, and copies amount-type, business-app and use-org values from the
 * calling view's own custom parameters. The data-rule F7 flag is always set to true.
 */
package kd.fi.frm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * @description 账务对账配置类，用于集成报账提供数据
 */
public class ReconciliactionConfigUtil {
	public static final String FRM_REC_DATA_RULE = "frm_recdatarule";
	public static final String USE_ORG = "useorg";
	/** 用于平台集成课题获取数据规则f7控件 **/
	public static final String DATA_RULE_F7_FLAG = "dataRuleF7Flag";

	public static final String OPERATE_ADD_NEW = "addnew";

	public static final String OPERATE_COPY = "copy";

	public static final String OPERATE_VIEW = "view";

	public static final String OPERATE_EDIT = "edit";

	/**
	 * The view must have a FormShowParameter, since its custom parameters are read without a null
	 * check.
	 */
	public static BillShowParameter buildBillShowParameter(IFormView view, boolean preset, OperationStatus operationStatus,
			String operate) {
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(FRM_REC_DATA_RULE);
		// The status is applied only when one is given; otherwise the bill keeps its default
		// status.
		if (operationStatus != null) {
			billShowParameter.setStatus(operationStatus);
		}
		// 自定义参数
		billShowParameter.setCustomParam("operate", operate);
		billShowParameter.setCustomParam("preset", preset);
		FormShowParameter formShowParameter = view.getFormShowParameter();
		billShowParameter.setCustomParam("amountTypeIdNameCol", formShowParameter.getCustomParam("amountTypeIdNameCol"));
		billShowParameter.setCustomParam("amountTypeDims", formShowParameter.getCustomParam("amountTypeDims"));

		billShowParameter.setCustomParam(DATA_RULE_F7_FLAG, true);
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		// These values are put into the map as they are, so a key the caller lacks arrives as
		// null.
		billShowParameter.getCustomParams().put("bizAppId", customParams.get("bizAppId"));
		billShowParameter.getCustomParams().put("bizAppName", customParams.get("bizAppName"));

		billShowParameter.getCustomParams().put(USE_ORG, customParams.get(USE_ORG));
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setHasRight(true);
		return billShowParameter;
	}
}
