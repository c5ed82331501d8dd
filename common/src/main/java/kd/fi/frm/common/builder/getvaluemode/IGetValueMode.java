/*
 * Strategy for producing a value, either from a dynamic object with field properties or from a row
 * whose columns are found through a name mapping.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IGetValueMode<T>
{
  T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
  
  Object GetValue(Row row, Map<String, String> dic);
  
  List<IVariableMode> getVars();
  
  /**
   * True when the expression contains a function call; constant and single-field modes return
   * false.
   */
  boolean isFunCall();
}
