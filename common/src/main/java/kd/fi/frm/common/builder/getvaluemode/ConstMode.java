/*
 * Value mode that returns one fixed value whatever row is passed, with no variables to resolve.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ConstMode<T>
  implements IGetValueMode<T>
{
  private T constValue;
  
  public ConstMode(T constValue)
  {
    this.constValue = constValue;
  }
  
  public T getConstValue()
  {
    return this.constValue;
  }
  
  public void setConstValue(T constValue)
  {
    this.constValue = constValue;
  }
  
  public List<IVariableMode> getVars()
  {
    // A new empty list on each call, so callers see no variables and may modify the result freely.
    return new ArrayList<>();
  }
  
  public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
  {
    return this.constValue;
  }
  
  /**
   * Row and mapping are ignored; the result can be null if the constant is null.
   */
  public Object GetValue(Row row, Map<String, String> dic)
  {
    return this.constValue;
  }
  
  public boolean isFunCall()
  {
    return false;
  }
}
