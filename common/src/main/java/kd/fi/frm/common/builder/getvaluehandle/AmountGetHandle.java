/*
 * Formula handle that yields BigDecimal amounts, with zero as the stored default.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class AmountGetHandle
  extends FormulaGetHandle<BigDecimal>
{
  private boolean autoCal;
  
  public AmountGetHandle(ISingleTaskContext taskContext, String formula)
  {
    // The parent constructor calls Compile, so the override below runs before this constructor
    // body finishes; formula is already assigned by then.
    super(taskContext, formula, new BigDecimal(Integer.toString(0)));
  }
  
  public boolean isAutoCal()
  {
    return this.autoCal;
  }
  
  /**
   * Builds a FormulaMode for every formula, blank or not, so it never takes the parent's
   * constant-default branch.
   */
  public void Compile()
  {
    this.valueMode = new FormulaMode<>(this.taskContext, this.formula);
    this.description = String.format(ResManager.loadKDString("取计算公式的值：%s", "AmountGetHandle_0", "fi-frm-common", new Object[0]), new Object[] { this.formula });
  }
  
  public List<IVariableMode> getVars()
  {
    return super.getVars();
  }
}
