/*
 * Builds the bill-to-voucher relation for one source entity. getRelation reads the source bills of
 * the given orgs whose business date falls inside the period and can narrow them to a bit set of
 * bill ids. It reads tracker rows for the same period and orgs, which can be narrowed to voucher
 * ids, and inner-joins the two on source bill id and bill type.
 */
package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class ArapService extends AbstractRelationService {

    /**
     * Sets only the logger, so relationParam stays null; the parameters come in through
     * getRelation instead.
     */
    public ArapService(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param, LongBitSet billBitSet, Set<Long> vchIdSet) {
        Set<Long> orgIds = param.getBizOrgIds();
        Long periodId = param.getPeriodId();
        String entity = param.getSourceEntity();

        // Loads the period's begin and end dates, and both bounds are inclusive in the bizdate
        // filter.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period",
            "begindate, enddate");

        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter dateFilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        dateFilter.and(new QFilter("bizdate", "<=", period.getDate("enddate")));
        DataSet billDs = FrmQueryServiceHelper
            .queryDataSet(frmLogger, getClass().getName(), entity,
                "id, sourcebilltype entity , sourcebillid, '" + entity + "' curr",
                new QFilter[]{orgFilter, dateFilter}, null);

        // A null or empty bit set means no id narrowing, so every bill in the date range is kept.
        if (billBitSet != null && billBitSet.iterator().hasNext()) {
            billDs = billDs.filter(new InFilterLongBitSetFunction(billBitSet, "id"));
        }


        QFilter pFilter = new QFilter("period", "=", periodId);
        if (vchIdSet != null && vchIdSet.size() > 0) {
            pFilter.and(new QFilter("voucherid", "in", vchIdSet));
        }
        DataSet dapRelDs = FrmQueryServiceHelper
            .queryDataSet(frmLogger, getClass().getName(), "ai_daptracker",
                "billtype.number entity1,sourcebillid sourcebillid1, voucherid voucherid1,'" + entity
                    + "' curr", new QFilter[]{orgFilter, pFilter}, null);

        // Each output row carries the bill id twice, as id and as sourcebillid, plus the joined
        // tracker voucher id; bills without a tracker row drop out of the inner join.
        JoinDataSet dapDataSet = billDs.join(dapRelDs, JoinType.INNER).on("sourcebillid", "sourcebillid1")
            .on("entity", "entity1")
            .select(new String[]{"id", "entity", "id sourcebillid", "voucherid1 voucherid"});

        return dapDataSet.finish();
    }
}
