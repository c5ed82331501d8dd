/*
 * Wraps a variable that is itself a formula expression, such as a function call found inside a
 * larger formula. It owns a FormulaMode for the nested text and delegates dynamic-object
 * evaluation to it, while row reads take the column named by the caller directly. It has no dotted
 * key items or field key.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.frm.common.builder.ISingleTaskContext;

public class FormulaVariableMode<T>
  implements IVariableMode
{
  protected String var;
  private FormulaMode<T> mode;
  
  public FormulaMode<T> getMode()
  {
    return this.mode;
  }
  
  public void setMode(FormulaMode<T> mode)
  {
    this.mode = mode;
  }
  
  public FormulaVariableMode(ISingleTaskContext taskContext, String formula)
  {
    // The FormulaMode constructor already compiles, and CompileFormula is then called again on the
    // same instance, appending the variables a second time.
    this.mode = new FormulaMode<>(taskContext, formula);
    this.mode.CompileFormula(formula);
    // The full formula text is the variable name, so the enclosing formula stores this variable's
    // value under that exact text.
    this.var = formula;
  }
  
  public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
  {
    return this.mode.GetValue(fldProperties, sourceRow, extRow);
  }
  
  public Object GetValue(Row row, String prop)
  {
    // prop is the column name; the nested formula is not evaluated on this path.
    return row.get(prop);
  }
  
  public String getVar()
  {
    return this.var;
  }
  
  public void setVar(String var)
  {
    this.var = var;
  }
  
  /**
   * Returns null rather than an array, so callers must not index the key items of this mode.
   */
  public String[] getKeyItems()
  {
    return null;
  }
  
  public void setKeyItems(String[] keyItems) {}
  
  public String getFldKey()
  {
    return null;
  }
}
