// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.db;

public class DBRoute {
    /** Every route leads to the one store. */
    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
