/*
 * Declares what a relation service provides; RelationServiceAdaptor chooses an implementation by
 * source entity.
 */
package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.bitset.LongBitSet;

public interface IRelationService {

    DataSet getRelation(RelationParam param, LongBitSet billBitSet, Set<Long> vchIdSet);

    RelationTypeEnum getRelationType(Set<Long> orgIds);
}
