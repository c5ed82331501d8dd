/*
 * Static entry point for relation lookups. getRelation chooses a service for the source entity and
 * delegates to it. The is* helpers compare entity names without regard to case. getReverRelation
 * collects the voucher ids that are linked to each other by reversal.
 */
package kd.fi.frm.common.relation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

public class RelationServiceAdaptor {

    public static DataSet getRelation(RelationParam param, FrmLogger frmLogger,
                                      LongBitSet billBitSet, Set<Long> vchIdSet) {
        IRelationService service = getRelationService(frmLogger, param);
        return service.getRelation(param, billBitSet, vchIdSet);
    }

    public static boolean isArap(String entity) {
        return "ar_journal".equalsIgnoreCase(entity) ||
                "ap_journal".equalsIgnoreCase(entity);
    }

    public static boolean isCAS(String entity) {
        return "cas_bankjournal".equalsIgnoreCase(entity) ||
                "cas_cashjournal".equalsIgnoreCase(entity);
    }

    public static boolean isFa(String entity) {
        return "fa_card_fin".equalsIgnoreCase(entity);
    }

    /**
     * Vouchers with hasreverse set are sources and those with isreverse set are targets. Only
     * effective reversal rows linking a source to a target are kept, and both of their ids are
     * added. For example, voucher 5 with hasreverse, voucher 8 with isreverse and relation (5, 8)
     * give {5, 8}.
     */
    public static Set<Long> getReverRelation(FrmLogger frmLogger, List<QFilter> vchFilters) {
        QFilter hasReverseFilter = new QFilter("hasreverse", "=", "1");
        QFilter isReverseFilter = new QFilter("isreverse", "=", "1");
        QFilter reverseFilter = isReverseFilter.or(hasReverseFilter);
        // The caller's list is changed: it keeps this reverse condition after the call returns.
        vchFilters.add(reverseFilter);
        Set<Long> srcVchIds = new HashSet<>(16);
        Set<Long> targetVchIds = new HashSet<>(16);
        try (DataSet vchDataSet = FrmQueryServiceHelper.queryDataSet(
                frmLogger,
                "gl_voucher" + System.currentTimeMillis(),
                "gl_voucher",
                "id,isreverse,hasreverse",
                vchFilters.toArray(new QFilter[0]),
                null)) {
            for (Row row : vchDataSet) {
                // A voucher flagged both ways, a reversal that was itself reversed, counts as both.
                if ("1".equals(row.getString("isreverse"))) {
                    targetVchIds.add(row.getLong("id"));
                }
                if ("1".equals(row.getString("hasreverse"))) {
                    srcVchIds.add(row.getLong("id"));
                }
            }
        }

        Set<Long> relationVchIds = new HashSet<>(srcVchIds.size() + targetVchIds.size());
        // When no voucher has either flag, the second query is skipped.
        if (srcVchIds.size() == 0 && targetVchIds.size() == 0) {
            return relationVchIds;
        }

        QFilter enable = new QFilter("iseffective", "=", true);
        QFilter srcFilter = new QFilter("srcentity", "in", srcVchIds);
        QFilter targetFilter = new QFilter("targentity", "in", targetVchIds);

        try (DataSet reverseDataSet = FrmQueryServiceHelper.queryDataSet(frmLogger,
                "gl_reverserelation",
                "gl_reverserelation",
                "srcentity,targentity",
                new QFilter[]{enable, srcFilter, targetFilter},
                null)) {
            for (Row row : reverseDataSet) {
                Long srcVchId = row.getLong("srcentity");
                Long targetVchId = row.getLong("targentity");
                // Both ids are checked again in memory, so a pair is added only when each side was
                // flagged in the first query.
                if (srcVchIds.contains(srcVchId) && targetVchIds.contains(targetVchId)) {
                    relationVchIds.add(srcVchId);
                    relationVchIds.add(targetVchId);
                }
            }
        }
        return relationVchIds;
    }

    /**
     * Checks run in a fixed order: CAS, then AR/AP, then fixed assets, then the default. A null
     * entity matches none of them and falls through to DaptrackerService. Each call creates a new
     * service.
     */
    public static IRelationService getRelationService(FrmLogger frmLogger, RelationParam param) {
        IRelationService service = null;
        String entity = param.getSourceEntity();
        if (isCAS(entity)) {
            service = new CASService(frmLogger, param);
        } else if (isArap(entity)) {
            service = new ArapService(frmLogger);
        } else if (isFa(entity)) {
            service = new FaService(frmLogger);
        } else {
            service = new DaptrackerService(frmLogger);
        }
        return service;
    }

}
