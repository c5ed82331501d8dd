package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * Supplies the source entity type that compiling handles resolve field names against.
 */
public abstract interface ISingleTaskContext
{
  public abstract MainEntityType getSrcEntityType();
  
  public abstract void setSrcEntityType(MainEntityType srcEntityType);
}
