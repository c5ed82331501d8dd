/*
 * Links the rows of a source entity to vouchers in a way chosen by relation type. The constructor
 * resolves that type from an app parameter of the business orgs and stores it on the
 * RelationParam. getRelation treats rows whose source bill type is gl_voucher as direct voucher
 * links, and joins the other rows to tracker records by source bill id and type. VCH and HAND
 * return only the direct links, DAP only the joined ones, and MIX the union of both.
 */
package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class CASService extends AbstractRelationService {
    public CASService(FrmLogger frmLogger,RelationParam relationParam) {
        // The type is resolved before the fields are set; this works because getRelationType is
        // final and reads only its argument, not instance state.
        RelationTypeEnum relationType = getRelationType(relationParam.getBizOrgIds());
        relationParam.setRelationType(relationType);

        this.relationParam = relationParam;
        this.frmLogger =frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param, LongBitSet billBitSet, Set<Long> vchIdSet) {
        Set<Long> orgIds = param.getBizOrgIds();
        Long periodId = param.getPeriodId();
        String entity = param.getSourceEntity();

        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("period", "=", periodId));

        DataSet vchDs = FrmQueryServiceHelper
            .queryDataSet(frmLogger, getClass().getName(), entity,
                "id, sourcebilltype entity , sourcebillid, '" + entity + "' curr", filter.toArray(), null);
        // For direct links the row's sourcebillid is itself the voucher id, and curr moves the
        // source entity name into the entity column.
        DataSet vchDataSet = vchDs
            .filter("entity = 'gl_voucher'")
            .select(new String[]{"id", "curr entity", "id sourcebillid", "sourcebillid voucherid"});

        if (RelationTypeEnum.VCH == param.getRelationType() || RelationTypeEnum.HAND == param.getRelationType()) {
            return vchDataSet;
        }

        // Works on a copy, so the voucher id condition applies only to the tracker query while the
        // bill queries keep the wider filter.
        QFilter copy = filter.copy();
        if (CollectionUtils.isNotEmpty(vchIdSet)) {
            QFilter idFilter = new QFilter("voucherid", "in", vchIdSet);
            copy.and(idFilter);
        }
        DataSet dapRelDs = FrmQueryServiceHelper
            .queryDataSet(frmLogger, getClass().getName(), "ai_daptracker",
                "billtype.number entity1,sourcebillid sourcebillid1, voucherid voucherid1,'" + entity
                    + "' curr", copy.toArray(), null);

        // Both paybill variant types are folded into cas_paybill, so they match the tracker's bill
        // type number in the join.
        DataSet billDs = FrmQueryServiceHelper
            .queryDataSet(frmLogger, getClass().getName(), entity,"id, (case when sourcebilltype = 'cas_paybill_cash' or sourcebilltype = 'cas_paybill_synonym' then 'cas_paybill' else sourcebilltype end) entity , sourcebillid, '" + entity + "' curr", filter.toArray(),
                null);

        JoinDataSet dapDataSet = billDs.filter("entity != 'gl_voucher'").join(dapRelDs, JoinType.INNER).on("sourcebillid", "sourcebillid1")
            .on("entity", "entity1")
            .select(new String[]{"id", "curr entity", "id sourcebillid", "voucherid1 voucherid"});

        if(RelationTypeEnum.DAP == param.getRelationType()){
            return dapDataSet.finish();
        }
        return vchDataSet.union(dapDataSet.finish());
    }

    @Override
    public final RelationTypeEnum getRelationType(Set<Long> orgIds) {
        RelationTypeEnum relationType = null;
        for (Long bizOrg : orgIds) {
            // Reads parameter cs105 for each org in set iteration order; a missing value counts as
            // "1", which maps to VCH.
            AppParam param = new AppParam("d2bb1733000000ac", "08", bizOrg, 0L);
            Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(param, "cs105");
            String type = (cs105 == null) ? "1" : cs105.toString();
            switch (type) {
                case "0":
                    relationType = RelationTypeEnum.DAP;
                    break;
                case "1":
                    relationType = RelationTypeEnum.VCH;
                    break;
                case "2":
                    relationType = RelationTypeEnum.HAND;
                    break;
                case "3":
                    relationType = RelationTypeEnum.MIX;
                    break;
                default:
                    break;
            }
            // The first org with a recognised value decides. An unknown value such as "9" moves on
            // to the next org, and if no org matches, the type falls back to VCH.
            if (relationType != null) {
                break;
            }
        }
        if (relationType == null) {
            relationType = RelationTypeEnum.VCH;
        }
        return relationType;
    }

}
