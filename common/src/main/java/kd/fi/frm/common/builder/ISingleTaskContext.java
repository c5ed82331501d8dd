/*
 * Carries the source entity type that value modes use to resolve variable names.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

public interface ISingleTaskContext
{
  MainEntityType getSrcEntityType();
  
  void setSrcEntityType(MainEntityType srcEntityType);
}
