/*
 * Turns a formula string into a value mode at construction time and delegates value retrieval to
 * it. A blank formula yields a constant mode that returns the default value and reports no
 * variables; otherwise a FormulaMode parses the text. Subclasses override Compile, and their
 * override is what the constructor runs.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.ConstMode;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.builder.getvaluemode.IGetValueMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class FormulaGetHandle<T>
  extends AbstractGetValueHandle<T>
{
  protected String formula;
  protected T defValue;
  /**
   * Set by Compile; every read method dereferences it, so Compile must have run first.
   */
  protected IGetValueMode<T> valueMode;
  
  public FormulaGetHandle(ISingleTaskContext taskContext, String formula, T defValue)
  {
    super(taskContext);
    this.formula = formula;
    this.defValue = defValue;
    // Runs the overridable Compile during construction, after formula and defValue are assigned,
    // so overrides can rely on those two fields.
    preCompile();
  }
  
  public IGetValueMode<T> getValueMode()
  {
    return this.valueMode;
  }
  
  public List<IVariableMode> getVars()
  {
    return this.valueMode.getVars();
  }
  
  public void Compile()
  {
    // For a null, empty or whitespace-only formula, ConstMode always returns defValue and getVars
    // returns an empty list.
    if (StringUtils.isBlank(this.formula))
    {
      this.valueMode = new ConstMode(this.defValue);
      this.description = ResManager.loadKDString("未设置表达式", "FormulaGetHandle_0", "fi-ai-mservice", new Object[0]);
    }
    else
    {
      this.valueMode = new FormulaMode<>(this.taskContext, this.formula);
      this.description = String.format(ResManager.loadKDString("计算表达式的值：%s", "FormulaGetHandle_1", "fi-frm-common", new Object[0]), new Object[] { this.formula });
    }
  }
  
  /**
   * dic maps each variable name to the column name to read from the row; the active mode decides
   * how it is used.
   */
  public Object GetVchFldValue(Row row, Map<String, String> dic)
  {
    return this.valueMode.GetValue(row, dic);
  }
  
  private void preCompile()
  {
    Compile();
  }
}
