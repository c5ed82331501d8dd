/*
 * Base for relation services that holds the shared RelationParam and FrmLogger for subclasses. Its
 * own getRelation and getRelationType return null, so subclasses override them to supply the
 * relation data set and the relation type.
 */
package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.fi.frm.common.model.FrmLogger;

public class AbstractRelationService implements IRelationService {

    protected RelationParam relationParam;

    protected FrmLogger frmLogger;

    /**
     * Leaves both fields null; subclasses that use this constructor assign the fields themselves.
     */
    public AbstractRelationService() {
    }

    public AbstractRelationService(FrmLogger frmLogger,RelationParam relationParam) {
        this.relationParam = relationParam;
        this.frmLogger =frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param, LongBitSet billBitSet, Set<Long> vchIdSet) {
        return null;
    }

    @Override
    public RelationTypeEnum getRelationType(Set<Long> orgIds) {
        return null;
    }
}
