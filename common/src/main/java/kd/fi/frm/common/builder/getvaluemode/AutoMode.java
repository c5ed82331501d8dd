/*
 * Reads one field value addressed by a dotted property path. On construction it resolves the
 * path's first segment against the source entity type and records one variable mode for it. Values
 * come either from the variable mode for dynamic objects or directly from a row column mapped by
 * name.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.fi.frm.common.builder.ISingleTaskContext;

public class AutoMode<T>
  implements IGetValueMode<T>
{
  protected String propName;
  protected ISingleTaskContext taskContext;
  /**
   * Holds the single variable recorded at construction; setPropName appends to it.
   */
  protected List<IVariableMode> vars = new ArrayList<>();
  protected IVariableMode var;
  
  public String getPropName()
  {
    return this.propName;
  }
  
  public void setPropName(String propName)
  {
    this.propName = propName;
    // Only the first dot-separated segment is looked up; for "entries.amount" the property
    // searched is "entries".
    String[] keyItems = StringUtils.split(propName, ".");
    // The context's source entity type is dereferenced here, so it must be set before
    // construction.
    MainEntityType mainEntityType = this.taskContext.getSrcEntityType();
    IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
    // A known first segment yields a SourceBillFieldMode; otherwise an UnknownVariableMode, whose
    // dynamic-object read returns null.
    if (property != null) {
      this.var = new SourceBillFieldMode(propName, keyItems, property);
    } else {
      this.var = new UnknownVariableMode(propName, keyItems);
    }
    // The list is appended to, not reset, so each later setPropName call adds another entry while
    // var points only to the latest.
    this.vars.add(this.var);
  }
  
  public AutoMode(ISingleTaskContext taskContext, String propName)
  {
    this.taskContext = taskContext;
    preSetPropName(propName);
  }
  
  public List<IVariableMode> getVars()
  {
    return this.vars;
  }
  
  /**
   * Delegates to the resolved variable; the cast to T is unchecked and cannot fail at this point.
   */
  public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
  {
    return (T)this.var.GetValue(fldProperties, sourceRow, extRow);
  }
  
  public Object GetValue(Row row, Map<String, String> dic)
  {
    // dic translates the full property name into the row column that holds its value.
    return row.get(dic.get(this.propName));
  }
  
  private void preSetPropName(String propName)
  {
    setPropName(propName);
  }
  
  public boolean isFunCall()
  {
    return false;
  }
}
