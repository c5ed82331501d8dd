// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    public abstract boolean test(Row row);
}
