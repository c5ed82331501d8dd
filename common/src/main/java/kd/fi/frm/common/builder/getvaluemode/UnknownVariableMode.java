/*
 * Fallback variable for names that do not resolve to a source-bill property; it keeps the name and
 * its dot-separated parts, and both value reads return null.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;

public class UnknownVariableMode
  implements IVariableMode
{
  protected String var;
  protected String[] keyItems;
  
  public UnknownVariableMode(String propName)
  {
    this.var = propName;
    // "a.b.c" splits into ["a","b","c"].
    this.keyItems = StringUtils.split(propName, ".");
  }
  
  public UnknownVariableMode(String propName, String[] keyItems)
  {
    this.var = propName;
    this.keyItems = keyItems;
  }
  
  public String getVar()
  {
    return this.var;
  }
  
  /**
   * Re-splits the new name, so key items stay consistent with it.
   */
  public void setVar(String var)
  {
    this.var = var;
    this.keyItems = StringUtils.split(var, ".");
  }
  
  public String[] getKeyItems()
  {
    return this.keyItems;
  }
  
  /**
   * Replaces key items without touching var, so the two can diverge.
   */
  public void setKeyItems(String[] keyItems)
  {
    this.keyItems = keyItems;
  }
  
  /**
   * Requires a non-empty key-item array; for "entries.amount" it returns "entries".
   */
  public String getFldKey()
  {
    return this.keyItems[0];
  }
  
  /**
   * Always null, whatever the inputs; SourceBillFieldMode overrides both reads with real lookups.
   */
  public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
  {
    return null;
  }
  
  public Object GetValue(Row row, String prop)
  {
    return null;
  }
}
