// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** Org permissions are rows of entity perm_userpermorg: user, app, entity, permission item, org or all orgs. */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("userid", "=", userId);
        filter.and("appid", "=", appId);
        filter.and("entitynum", "=", entityNum);
        filter.and("permitemid", "=", permItemId);
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userpermorg", "orgid,allorg", new QFilter[] {filter})) {
            all |= row.getBoolean("allorg");
            long org = row.getLong("orgid");
            if (org != 0 && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(all, orgs);
    }
}
