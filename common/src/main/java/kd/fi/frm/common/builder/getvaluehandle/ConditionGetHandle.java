/*
 * Formula handle for Boolean conditions, with the fallback value supplied by the caller.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.ConstMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class ConditionGetHandle
  extends FormulaGetHandle<Boolean>
{
  public ConditionGetHandle(ISingleTaskContext taskContext, String condition, Boolean defValue)
  {
    super(taskContext, condition, defValue);
  }
  
  public void Compile()
  {
    // The parent uses ConstMode only for a blank condition, so this check replaces that
    // description with a no-condition label.
    super.Compile();
    if (this.valueMode instanceof ConstMode) {
      this.description = ResManager.loadKDString("(无条件)", "ConditionGetHandle_0", "fi-ai-mservice", new Object[0]);
    }
  }
  
  public List<IVariableMode> getVars()
  {
    return super.getVars();
  }
}
