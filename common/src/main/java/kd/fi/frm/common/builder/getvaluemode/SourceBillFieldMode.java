/*
 * Variable bound to a resolved source-bill property. It reads values through a field-property map
 * keyed by the variable text and precomputes a full property path qualified by the property's
 * parent entities. Dynamic-object reads return null when the map has no entry for the variable.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

public class SourceBillFieldMode
  extends UnknownVariableMode
{
  private IDataEntityProperty sourceField;
  private String fullPropName;
  
  public SourceBillFieldMode(String var, String[] keyItems, IDataEntityProperty sourceField)
  {
    super(var, keyItems);
    this.sourceField = sourceField;
    // The path prefix depends on where the field lives: on the main entity it is the variable
    // itself; on a subentry of entry "entries" named "sub", "amount" becomes "entries.sub.amount";
    // on any other parent "entries" it becomes "entries.amount".
    if ((sourceField.getParent() instanceof MainEntityType)) {
      this.fullPropName = var;
    } else if ((sourceField.getParent() instanceof SubEntryType)) {
      this.fullPropName = (sourceField.getParent().getParent().getName() + "." + sourceField.getParent().getName() + "." + var);
    } else {
      this.fullPropName = (sourceField.getParent().getName() + "." + var);
    }
  }
  
  public IDataEntityProperty getSourceField()
  {
    return this.sourceField;
  }
  
  public String getFullPropName()
  {
    return this.fullPropName;
  }
  
  public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
  {
    // The map is keyed by the full variable text, not the first key item; a missing entry yields
    // null instead of an exception.
    DynamicProperty prop = fldProperties.get(this.var);
    if (prop != null) {
      return prop.getValueFast(sourceRow);
    }
    return null;
  }
  
  /**
   * prop names the row column directly; the variable text is not used here.
   */
  public Object GetValue(Row row, String prop)
  {
    return row.get(prop);
  }
}
