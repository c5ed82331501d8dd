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
  
  public abstract void setVar(String paramString);
  
  /**
   * Key items are the variable split on dots. The first one is the field key.
   */
  public abstract String[] getKeyItems();
  
  public abstract void setKeyItems(String[] paramArrayOfString);
  
  public abstract String getFldKey();
  
  public abstract Object GetValue(Map<String, DynamicProperty> paramMap, DynamicObject paramDynamicObject1, DynamicObject paramDynamicObject2);
  
  public abstract Object GetValue(Row paramRow, String paramString);
}
