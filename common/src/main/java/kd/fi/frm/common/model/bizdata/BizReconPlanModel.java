/*
 * Describes a whole reconciliation plan between business accounting data and the general ledger.
 * It holds the shared scope (source app, org, rule, account table, period, book type) and a list
 * of BizReconPlanDetailModel rows, one per business-to-GL pairing. Both this class and each detail
 * carry a BalanceBasisEnum, and this class does not copy the plan's value into its details.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.List;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 业务对账方案参数,用于业务核算和总账的辅核对账
 *
 */
public class BizReconPlanModel implements Serializable {

	/**
	 * Fixed so that serialized plans stay readable after compatible edits to the class.
	 */
	private static final long serialVersionUID = -8094017308316944057L;
	/**
	 * 方案id
	 */
	private Long id;
	/**
	 * 核算来源应用编号
	 */
	private String appId;
	/**
	 * 组织
	 */
	private Long orgId;
	/**
	 * 业对规则
	 */
	private Long ruleId;
	/**
	 * 科目表id
	 */
	private Long accoutTableId;
	/**
	 * 会计期间
	 */
	private Long periodId;
	/**
	 * 账簿类型
	 */
	private Long bookTypeId;

	/**
	 * 业务对账方案明细，包括业务表单和总账的对应方案
	 */
	private List<BizReconPlanDetailModel> detail;

	/**
	 * A primitive flag, so it reads false until set.
	 */
	private boolean closeParam;

	/**
	 * 核查金额取值类型
	 */
	private ReconAmountTypeEnum reconAmountType;

	/**
	 * 结余数据类型
	 */
	private BalanceBasisEnum balanceBasis;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getRuleId() {
		return ruleId;
	}

	public void setRuleId(Long ruleId) {
		this.ruleId = ruleId;
	}

	public Long getAccoutTableId() {
		return accoutTableId;
	}

	public void setAccoutTableId(Long accoutTableId) {
		this.accoutTableId = accoutTableId;
	}

	/**
	 * Null until setDetail is called, unlike the detail model's pre-built lists, so iterate only
	 * after a null check. The list is stored and returned without copying.
	 */
	public List<BizReconPlanDetailModel> getDetail() {
		return detail;
	}

	public void setDetail(List<BizReconPlanDetailModel> detail) {
		this.detail = detail;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(Long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public boolean isCloseParam() {
		return closeParam;
	}

	public void setCloseParam(boolean closeParam) {
		this.closeParam = closeParam;
	}

	public ReconAmountTypeEnum getReconAmountType() {
		return reconAmountType;
	}

	public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
		this.reconAmountType = reconAmountType;
	}

	public BalanceBasisEnum getBalanceBasis() {
		return balanceBasis;
	}

	public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
		this.balanceBasis = balanceBasis;
	}

}
