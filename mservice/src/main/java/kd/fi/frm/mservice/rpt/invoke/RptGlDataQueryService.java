package kd.fi.frm.mservice.rpt.invoke;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.constant.RptConstant;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * Reads the voucher lines of a report GL, which come in the getVchRowMeta(true) layout with the
 * report's text voucher id.
 */
public class RptGlDataQueryService {

    private final DynamicObject config;

    private final RelationDataParam3 param;

    private final DetailTypeEnum detailType;

    public RptGlDataQueryService(DynamicObject config, RelationDataParam3 param, DetailTypeEnum detailType) {
        this.config = config;
        this.param = param;
        this.detailType = detailType;
    }

    /**
     * Gives the lines of the org and period in the getVchRowMeta(false) layout. Each report
     * voucher gets a long number as id, kept in vchIndexMap (report id to number) and indexVchMap
     * (number to report id); rptvchid holds the report id. Lines of other accounts, and with a
     * clicked difference type the lines of the other side, are left out.
     */
    public DataSet executeForDetail(Map<Long, String> indexVchMap, Map<String, Long> vchIndexMap) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(RptConstant.ORG, param.getAcctOrgID());
        params.put(RptConstant.PERIOD, param.getPeriodid());
        Set<Long> accountIds = param.getAccountIds();
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(FRMDataSetModel.getVchRowMeta(false));
        try (DataSet rptVch = RptBizAppConfigServiceHelper.query(config, RptBizAppConfigServiceHelper.GL_SERVICE, params)) {
            for (Row row : rptVch) {
                BigDecimal debit = row.getBigDecimal("debit");
                boolean isDebit = debit != null && debit.signum() != 0;
                if (!accountIds.isEmpty() && !accountIds.contains(row.getLong("account"))
                        || detailType == DetailTypeEnum.DEBIT_DIFF && !isDebit
                        || detailType == DetailTypeEnum.CREDIT_DIFF && isDebit) {
                    continue;
                }
                String rptVchId = row.getString("id");
                Long index = vchIndexMap.get(rptVchId);
                if (index == null) {
                    index = vchIndexMap.size() + 1L;
                    vchIndexMap.put(rptVchId, index);
                    indexVchMap.put(index, rptVchId);
                }
                builder.append(new Object[] { index, debit, row.getBigDecimal("credit"), row.getLong("account"),
                        row.getString("srcentity"), rptVchId, row.getString("rptvchno") });
            }
        }
        return builder.build();
    }
}
