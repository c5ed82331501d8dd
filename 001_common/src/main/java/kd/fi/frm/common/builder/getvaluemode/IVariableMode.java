package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One variable found in a formula or field name. getVar is the key used when values are bound.
 */
public abstract interface IVariableMode
{
  public abstract String getVar();
  
  public abstract void setVar(String var);
  
  /**
   * Key items are the variable split on dots. The first one is the field key.
   */
  public abstract String[] getKeyItems();
  
  public abstract void setKeyItems(String[] keyItems);
  
  public abstract String getFldKey();
  
  public abstract Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);
  
  public abstract Object GetValue(Row row, String prop);
}
