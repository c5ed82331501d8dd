/*
 * Asks the app's configured bizservice for the relations of the given orgs, period, bill type and
 * bill ids, passing the report voucher ids known so far. It then maps each row into the dap
 * layout: entity, voucher number, source bill id. Vouchers absent from vchIndexMap get negative
 * numbers. These never equal the positive numbers RptGlDataQueryService hands out, so such
 * relations point at no voucher line.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.constant.RptConstant;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * Reads the bill-to-voucher relations of a report GL, which come in the
 * getVchStrDapRelationRowMeta layout with the report's text voucher id, and turns them into the
 * getDapRelationRowMeta layout with the voucher numbers that RptGlDataQueryService gave.
 */
public class RptBizDataQueryService {

    private final DynamicObject config;

    /**
     * Report voucher id to the voucher number in the voucher data set.
     */
    private final Map<String, Long> vchIndexMap;

    /**
     * vchIndexMap is kept, not copied. It must already hold the numbers from
     * RptGlDataQueryService.executeForDetail, since its key set becomes VCH_IDS and each relation
     * row's voucher id is looked up in it.
     */
    public RptBizDataQueryService(DynamicObject config, Map<String, Long> vchIndexMap) {
        this.config = config;
        this.vchIndexMap = vchIndexMap;
    }

    public DataSet getRelation(RelationParam relationParam, FrmLogger frmLogger, Set<Long> billIds) {
        Map<String, Object> params = new HashMap<>(8);
        params.put(RptConstant.ORG, relationParam.getBizOrgIds());
        params.put(RptConstant.PERIOD, relationParam.getPeriodId());
        params.put(RptConstant.BILL_TYPE, relationParam.getSourceEntity());
        params.put(RptConstant.VCH_IDS, vchIndexMap.keySet());
        params.put(RptConstant.BILL_IDS, billIds);
        params.put(RptConstant.FRM_LOGGER, frmLogger);
        DataSet relation = RptBizAppConfigServiceHelper.query(config, RptBizAppConfigServiceHelper.BIZ_SERVICE, params);
        return relation.map(new MapFunction() {
            private static final long serialVersionUID = 5931480419734199762L;
            // Counts down once per row whose voucher is unknown, so two such rows get -1 then -2,
            // even when they share one report voucher id.
            long index = -1;

            final RowMeta dapRowMeta = FRMDataSetModel.getDapRelationRowMeta();

            public Object[] map(Row row) {

                // Sized from the dap meta, so positions other than 0 to 2 stay null.
                Object[] values = new Object[this.dapRowMeta.getFields().length];
                String vchIdStr = row.getString("voucherid");
                values[0] = row.get("entity");
                values[2] = row.get("sourcebillid");
                if(vchIndexMap.containsKey(vchIdStr)) {
                    values[1] = vchIndexMap.get(vchIdStr);
                }else {
                    values[1] = index--;
                }
                return values;
            }

            public RowMeta getResultRowMeta()
            {
                return this.dapRowMeta;
            }
        });
    }
}
