/*
 * Wraps a single source-bill field path and yields its value per row. Construction compiles
 * immediately: a blank property name gives a constant mode returning the default, otherwise an
 * AutoMode resolves the path against the context's source entity type. Reads then go through the
 * chosen mode, which looks up the row column mapped to the property name.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.AutoMode;
import kd.fi.frm.common.builder.getvaluemode.ConstMode;
import kd.fi.frm.common.builder.getvaluemode.IGetValueMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public class SourceFieldGetHandle<T>
  extends AbstractGetValueHandle<T>
{
  protected String propName;
  protected T defValue;
  protected IGetValueMode<T> valueMode;
  
  public SourceFieldGetHandle(ISingleTaskContext taskContext, String propName, T defValue)
  {
    super(taskContext);
    this.propName = propName;
    this.defValue = defValue;
    // Compile runs in the constructor after propName and defValue are assigned; an AutoMode build
    // needs the context's source entity type to be set.
    preCompile();
  }
  
  public void Compile()
  {
    // A null, empty or whitespace-only name selects ConstMode, which ignores the row and has no
    // variables.
    if (StringUtils.isBlank(this.propName))
    {
      this.valueMode = new ConstMode(this.defValue);
      this.description = ResManager.loadKDString("(无)", "SourceFieldGetHandle_0", "fi-ai-mservice", new Object[0]);
    }
    else
    {
      this.valueMode = new AutoMode(this.taskContext, this.propName);
      this.description = String.format(ResManager.loadKDString("取源单字段值：%s", "SourceFieldGetHandle_1", "fi-frm-common", new Object[0]), new Object[] { this.propName });
    }
  }
  
  public IGetValueMode<T> getValueMode()
  {
    return this.valueMode;
  }
  
  public List<IVariableMode> getVars()
  {
    return this.valueMode.getVars();
  }
  
  /**
   * With AutoMode, dic translates propName into the row's column name; with ConstMode, row and dic
   * are ignored.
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
