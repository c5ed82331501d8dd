/*
 * Finds the voucher links for fixed asset financial cards. It maps each requested card id to every
 * card with the same number and org, looks those cards up through the inherited daptracker query,
 * and reports each link under the requested card id. Other source entities go straight to
 * DaptrackerService. An empty request returns an empty data set with the dap relation row meta.
 */
package kd.fi.frm.common.relation;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;

public class FaService extends DaptrackerService {
  public FaService(FrmLogger frmLogger) {
    super(frmLogger);
  }

  private List<Long> bitSetToCollection() {
    return null;
  }

  @Override
  public DataSet getRelation(RelationParam param, LongBitSet billBitSet, Set<Long> vchIdSet) {
    // billBitSet must not be null here. An empty set means no rows, unlike the parent, where an
    // empty set means no id filter.
    if (!billBitSet.iterator().hasNext()) {
      DataSetBuilder builder = Algo.create("FaService.relationDataSet").createDataSetBuilder(FRMDataSetModel.getDapRelationRowMeta());
      return builder.build();
    }
    if (!"fa_card_fin".equalsIgnoreCase(param.getSourceEntity())) {
      return super.getRelation(param, billBitSet, vchIdSet);
    }

    // Side a holds the cards of the given orgs whose business period equals their period, and
    // a.fid becomes minid. Side b holds every card with the same number and org.
    SqlBuilder num2MinIdSql = new SqlBuilder();
    num2MinIdSql.append("select a.fid minid, b.fid from t_fa_card_fin a", new Object[0]);
    num2MinIdSql.append(" inner join t_fa_card_fin b on a.fnumber = b.fnumber", new Object[0]);
    num2MinIdSql.append(" and a.forg = b.forg", new Object[0]);
    num2MinIdSql.append(" and a.fbizperiodid = a.fperiodid ", new Object[0]);
    num2MinIdSql.append(" where ", new Object[0]);
    num2MinIdSql.appendIn(" a.forg", param.getBizOrgIds().toArray());

    DataSet num2MinIdDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), num2MinIdSql);
    if (billBitSet.iterator().hasNext()) {
      num2MinIdDs = num2MinIdDs.filter(new InFilterLongBitSetFunction(billBitSet, "minid"));
    }

    LongBitSet maxIdLongBitSet = BitSetFactory.createLong();
    // The loop iterates over a copy, so num2MinIdDs stays available for the join at the end.
    DataSet bizCopy = num2MinIdDs.copy();
    for (Row row : bizCopy) {
      maxIdLongBitSet.set(row.getLong("fid"));
    }

    // Passing an empty bit set to the parent would drop the id filter, so this case returns an
    // empty set instead.
    if (!maxIdLongBitSet.iterator().hasNext()) {
      DataSetBuilder builder = Algo.create("FaService.relationDataSet").createDataSetBuilder(FRMDataSetModel.getDapRelationRowMeta());
      return builder.build();
    }

    DataSet relationDataSet = super.getRelation(param, maxIdLongBitSet, vchIdSet);
    // For example, requested card 10 shares its number with card 15, so rows with sourcebillid 15
    // come back with sourcebillid 10.
    relationDataSet = relationDataSet.leftJoin(num2MinIdDs).on("sourcebillid", "fid").select(new String[]{"entity", "voucherid"},
            new String[]{"minid sourcebillid"}).finish();
    return relationDataSet;
  }

}
