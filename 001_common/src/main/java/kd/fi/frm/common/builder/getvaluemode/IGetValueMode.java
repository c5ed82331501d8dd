package kd.fi.frm.common.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract interface IGetValueMode<T>
{
  /**
   * Evaluates against a dynamic object. The property map is keyed by variable name.
   */
  public abstract T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
  
  /**
   * Row variant: the map translates names to row column names.
   */
  public abstract Object GetValue(Row row, Map<String, String> dic);
  
  public abstract List<IVariableMode> getVars();
  
  public abstract boolean isFunCall();
}
