/*
 * A single named variable within an expression, split into dot-separated key items, that can read
 * its value from a dynamic object or from a named row column.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IVariableMode
{
  String getVar();
  
  void setVar(String var);
  
  String[] getKeyItems();
  
  void setKeyItems(String[] keyItems);
  
  /**
   * The first key item in the shown implementations that have key items; FormulaVariableMode
   * returns null.
   */
  String getFldKey();
  
  Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
  
  Object GetValue(Row row, String prop);
}
