/*
 * Adds an expression type, Formula by default, to CRCondition, along with a check for a condition
 * that has neither expression text nor filter rows.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.fi.frm.common.util.ExpressionType;

public class Expression extends CRCondition implements Serializable {

	private static final long serialVersionUID = 2247498713986153612L;

	/**
	 * 表达式类型，默认公式
	 */
	private ExpressionType exprType = ExpressionType.Formula;

	@SimplePropertyAttribute
	public ExpressionType getExprType() {
		return exprType;
	}

	public void setExprType(ExpressionType exprType) {
		this.exprType = exprType;
	}

	/**
	 * True only when both parts are empty: blank text together with a null filter condition or
	 * zero filter rows. Non-blank text or a single row gives false.
	 */
	public boolean isBlank() {
		return StringUtils.isBlank(this.getExpression())
				&& (this.getFilterCondition() == null || this.getFilterCondition().getFilterRow().size() == 0);
	}
}
