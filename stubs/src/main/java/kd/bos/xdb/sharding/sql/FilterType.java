// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range, ge, le
}
