/*
 * Account filter for a GL query. It holds either one account id, which is primitive and so reads 0
 * when unset, or a set of account ids, which is null when unset, together with a map of dimension
 * filter values.
 */
package kd.fi.frm.common.model.gldata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 总账辅核对账的时候查询，获取账务数据的查询配置参数model
 * 
 *
 */
public class GLAccountConfig {

	// 单个科目
	private long accountid;
	// 查询的账务数据中，指定维度过滤值
	private Map<String, Long> dimValues = new HashMap<>();
	// 科目范围
	private Set<Long> accountIds;

	public long getAccountid() {
		return accountid;
	}

	public void setAccountid(long accountid) {
		this.accountid = accountid;
	}

	public Map<String, Long> getDimValues() {
		return dimValues;
	}

	public void setDimValues(Map<String, Long> dimValues) {
		this.dimValues = dimValues;
	}

	/**
	 * Returns null until set; unlike BizReconPlanDetailModel.getAccountIds, no empty set is
	 * substituted.
	 */
	public Set<Long> getAccountIds() {
		return accountIds;
	}

	public void setAccountIds(Set<Long> accountIds) {
		this.accountIds = accountIds;
	}
}
