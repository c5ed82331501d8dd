package kd.fi.frm.common.builder;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

public abstract interface IGetValueHandle<T>
{
  /**
   * The map translates each variable or field name into the row column that holds its value.
   */
  public abstract List<IVariableMode> getVars();
  
  public abstract String getDescription();
  
  public abstract void Compile();
  
  public abstract Object GetVchFldValue(Row row, Map<String, String> dic);
}
