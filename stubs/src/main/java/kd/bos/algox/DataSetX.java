// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final JobSession session;
    private final DataSet dataSet;

    DataSetX(JobSession session, DataSet dataSet) {
        this.session = session;
        this.dataSet = dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public void output(DataSetOutput output) {
        session.addOutput(output.getId(), dataSet.copy());
    }
}
