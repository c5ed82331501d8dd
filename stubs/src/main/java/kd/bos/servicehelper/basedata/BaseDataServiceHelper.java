// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OrmStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /**
     * Base data an org may use: rows whose use org or create org is the org or one of its parents
     * in bos_org_structure. Entities without these fields are not restricted.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = OrmStore.type(entity);
        boolean use = type.getProperty("useorg") != null;
        boolean create = type.getProperty("createorg") != null;
        if (!use && !create || orgId == null) {
            return new QFilter("id", "is not null", null);
        }
        Set<Long> orgs = new HashSet<>();
        Set<Long> next = new HashSet<>();
        next.add(orgId);
        try {
            while (!next.isEmpty()) {
                orgs.addAll(next);
                DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "parent",
                        new QFilter("org", "in", next).toArray());
                next = new HashSet<>();
                for (DynamicObject row : rows) {
                    if (row.getLong("parent") != 0 && !orgs.contains(row.getLong("parent"))) {
                        next.add(row.getLong("parent"));
                    }
                }
            }
        } catch (EntityNotExistsException e) {
            // no org structure: the org alone
        }
        QFilter f = new QFilter(use ? "useorg" : "createorg", "in", orgs);
        return use && create ? f.or(new QFilter("createorg", "in", orgs)) : f;
    }

    /** Rows "bizacctorg" / "bizorg" of the accounting system's business org entries for the given accounting orgs. */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long accountingSysId, Long[] acctOrgIds) {
        return QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizacctorg bizacctorg, bizorgentry.bizorg bizorg",
                new QFilter[] { new QFilter("id", "=", accountingSysId), new QFilter("bizorgentry.bizacctorg", "in", acctOrgIds) });
    }
}
