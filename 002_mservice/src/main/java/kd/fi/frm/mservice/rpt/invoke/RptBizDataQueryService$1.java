package kd.fi.frm.mservice.rpt.invoke;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class RptBizDataQueryService$1 extends MapFunction {
    private static final long serialVersionUID = 5931480419734199762L;
    /**
     * Counts down for vouchers missing from the map, giving -1, -2, -3 and so on, so unmatched
     * rows never share a value.
     */
    long index = -1;

    final RowMeta dapRowMeta;

    final RptBizDataQueryService outer;

    RptBizDataQueryService$1(RptBizDataQueryService paramRptBizDataQueryService, RowMeta paramRowMeta) {
        this.outer = paramRptBizDataQueryService;
        this.dapRowMeta = paramRowMeta;
    }

    public Object[] map(Row row) {

        // Only columns 0 to 2 are filled; any further columns of dapRowMeta stay null.
        Object[] values = new Object[this.dapRowMeta.getFields().length];
        String vchIdStr = row.getString("voucherid");
        values[0] = row.get("entity");
        values[2] = row.get("sourcebillid");
        // Column 1 takes the value mapped to the voucher id string, or else the next negative
        // index.
        if(RptBizDataQueryService.access$000(this.outer).containsKey(vchIdStr)) {
            values[1] = RptBizDataQueryService.access$000(this.outer).get(vchIdStr);
        }else {
            values[1] = index--;
        }
        return values;
    }

    public RowMeta getResultRowMeta()
    {
        return this.dapRowMeta;
    }
}
