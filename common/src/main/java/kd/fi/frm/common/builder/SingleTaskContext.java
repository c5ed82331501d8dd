/*
 * Plain mutable holder for the source entity type; it must be set before building modes that
 * resolve variables, since AutoMode and FormulaMode read it during construction.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

public class SingleTaskContext
  implements ISingleTaskContext
{
  private MainEntityType srcEntityType;
  
  public MainEntityType getSrcEntityType()
  {
    return this.srcEntityType;
  }
  
  public void setSrcEntityType(MainEntityType srcEntityType)
  {
    this.srcEntityType = srcEntityType;
  }
}
