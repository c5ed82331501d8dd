/*
 * Adds the currency scope, a special-currency flag and an account filter to the common GL query
 * parameters of its base class. The account filter and the currency set start non-null, so callers
 * can fill them in place. The query type is fixed rather than stored.
 */
package kd.fi.frm.common.model.gldata;

import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;

/**
 * 查询总账参数，只取核算维度参数，其余公共参数放基类中
 *
 */
public class GLDataParam extends BaseGlDataParam {
	// 币别范围
	private Set<Long> currencyIds = new HashSet<>();
	// 是否特殊币别
	private boolean specialCurrency;
	// 科目查询配置
	protected GLAccountConfig accountConfig = new GLAccountConfig();

	/**
	 * Returns the live config object, so changing its fields changes this parameter. The field is
	 * protected, so subclasses may also replace it directly.
	 */
	public GLAccountConfig getAccountConfig() {
		return accountConfig;
	}

	public void setAccountConfig(GLAccountConfig accountConfig) {
		this.accountConfig = accountConfig;
	}

	public Set<Long> getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(Set<Long> currencyIds) {
		this.currencyIds = currencyIds;
	}

	public boolean isSpecialCurrency() {
		return specialCurrency;
	}

	public void setSpecialCurrency(boolean specialCurrency) {
		this.specialCurrency = specialCurrency;
	}

	/**
	 * Always returns Acct, whatever the fields hold; no setter can change the type of this
	 * parameter.
	 */
	@Override
	public AssistTypeEnum getType() {
		return AssistTypeEnum.Acct;
	}
}
