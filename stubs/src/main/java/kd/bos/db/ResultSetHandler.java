// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
