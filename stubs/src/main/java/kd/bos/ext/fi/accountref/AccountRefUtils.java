// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {
    /**
     * Account table of the org's GL account book of the book type (field accounttable of
     * gl_accountbook), or null when there is none. Books keep one table, so every period gives the same.
     */
    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("bookstype", "=", bookTypeId);
        DynamicObject row = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id", new QFilter[] {filter});
        return row == null || row.getLong("accounttable.id") == 0 ? null : row.getLong("accounttable.id");
    }
}
