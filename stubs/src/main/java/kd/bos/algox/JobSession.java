// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** Runs in the calling thread: outputs become readable after commit. */
public class JobSession {
    private final Map<String, DataSet> pending = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession() {
    }

    public DataSetX fromInput(Input[] inputs) {
        DataSet ds = null;
        for (Input input : inputs) {
            ds = ds == null ? input.read() : ds.union(input.read());
        }
        return new DataSetX(this, ds);
    }

    void addOutput(String id, DataSet ds) {
        pending.put(id, ds);
    }

    public void commit(int timeout, TimeUnit unit) {
        results.putAll(pending);
        pending.clear();
    }

    public DataSet readDataSet(String id) {
        DataSet ds = results.remove(id);
        if (ds == null) {
            throw new IllegalStateException("No committed output " + id);
        }
        return ds;
    }
}
