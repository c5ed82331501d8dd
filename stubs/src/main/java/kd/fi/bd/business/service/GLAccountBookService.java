// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Links of GL account books to business books and orgs: entry b_entry (bizapp, bizbook, bizorg) of gl_accountbook. */
public class GLAccountBookService {
    /** GL account books linked to the app and to the given business book and/or business org; none when both are null. */
    public static Set<Long> queryGlAccountBook(String appId, Long bizBookId, Long bizOrgId) {
        if (bizBookId == null && bizOrgId == null) {
            return new HashSet<>();
        }
        QFilter filter = new QFilter("b_entry.bizapp", "=", appId);
        if (bizBookId != null) {
            filter.and("b_entry.bizbook", "=", bizBookId);
        }
        if (bizOrgId != null) {
            filter.and("b_entry.bizorg", "=", bizOrgId);
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_accountbook", "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Business books linked to the GL account book, by app number. */
    public static Map<String, List<Long>> queryAllBizAccountBook(Long glAccountBookId) {
        Map<String, List<Long>> books = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_accountbook", "b_entry.bizapp.number,b_entry.bizbook",
                new QFilter[] {new QFilter("id", "=", glAccountBookId)})) {
            String app = row.getString("b_entry.bizapp.number");
            if (app != null) {
                books.computeIfAbsent(app, k -> new ArrayList<>()).add(row.getLong("b_entry.bizbook"));
            }
        }
        return books;
    }
}
