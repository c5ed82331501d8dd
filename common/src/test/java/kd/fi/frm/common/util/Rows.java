package kd.fi.frm.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Puts rows into the stand-in's store by plain SQL. */
final class Rows {
    private Rows() {
    }

    static void add(String table, String cols, Object... vals) {
        DB.execute(DBRoute.of("gl"), "insert into " + table + " (" + cols + ") values (" + "?,".repeat(vals.length - 1) + "?)", vals);
    }

    /** An enabled account book: id, org, book type. */
    static void book(long id, long org, long type) {
        add("t_bd_accountbooks", "fid,forgid,fbookstypeid,fenable", id, org, type, "1");
    }

    /** One row of a multi base data table of an account book (e.g. t_bd_assetbookentry). */
    static void link(String table, long pk, long book, long base) {
        add(table, "fpkid,fid,fbasedataid", pk, book, base);
    }
}
