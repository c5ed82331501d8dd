/*
 * Checks how AccSysUtil builds, per accounting-system view, a map from each org with an enabled
 * book to its book types, and which orgs a user may read, from seeded book, view scheme, org
 * structure and permission rows. The main-view and stat-view cache entries are removed before and
 * after each test, so no cached map carries over between tests. The test also relies on that cache
 * to show that a newly added book stays hidden until the entry is cleared. The request's user id
 * is swapped inside try/finally, so later tests run as the original user.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.cache.gl.CacheModule;
import kd.fi.frm.common.enums.PermissonType;

class AccSysUtilTest {
    @BeforeEach
    @AfterEach
    void clearViewCaches() {
        // Both view maps live in the accSys distributed cache under separate keys, so both keys
        // must be removed.
        CacheHelper.getDistributeCache(CacheModule.accSys).remove("accsys-mainvieworgbooktype-cache");
        CacheHelper.getDistributeCache(CacheModule.accSys).remove("accsys-statvieworgbooktype-cache");
    }

    private static void book(long id, long org, long type) {
        // Every book is enabled, marked as a business unit and bound to accounting system 886700,
        // the system both view schemes below belong to.
        Rows.add("t_bd_accountbooks", "fid,forgid,fbookstypeid,fenable,faccountingsysid,fisbizunit", id, org, type, "1", 886700, "1");
    }

    private static void perm(long id, long user, long org, String all) {
        // Grants view on frm_e for the user; the 886901 case below passes org 0 with an all-orgs
        // value of "1".
        Rows.add("t_perm_userpermorg", "fid,fuserid,fappid,fentitynum,fpermitemid,forgid,fallorg", id, user, "iep_app", "frm_e", "view", org, all);
    }

    /** Orgs the user may see, per main view or with their ancestors in every view, and the book types per view. */
    @Test
    void permittedOrgsPerView() {
        // 886800 is the main view of system 886700 and 886801 is a second, non-main view.
        Rows.add("t_bd_accountingsysviewsch", "fid,faccountingsysid,fismainview", 886800, 886700, "1");
        Rows.add("t_bd_accountingsysviewsch", "fid,faccountingsysid,fismainview", 886801, 886700, "0");
        book(886001, 886100, 886200);
        book(886002, 886101, 886201);
        // In view 886800 the chain is 886099 above 886100 above 886101; in view 886801 the parent
        // of 886101 is 886102.
        Rows.add("t_org_structure", "fid,forgid,fparentid,fviewid", 886001, 886101, 886100, 886800);
        Rows.add("t_org_structure", "fid,forgid,fparentid,fviewid", 886002, 886100, 886099, 886800);
        Rows.add("t_org_structure", "fid,forgid,fparentid,fviewid", 886003, 886101, 886102, 886801);
        perm(886001, 886900, 886101, "0");
        perm(886002, 886900, 886099, "0");
        perm(886003, 886901, 0, "1");
        Map<Long, List<Long>> types = Map.of(886100L, List.of(886200L), 886101L, List.of(886201L));
        Map<Long, Map<Long, List<Long>>> views = AccSysUtil.getViewOrgBTMap();
        assertEquals(types, views.get(886800L));
        // The second view has no structure row for 886100, yet its map matches the main view's.
        assertEquals(types, views.get(886801L));

        String user = RequestContext.get().getUserId();
        List<Long> all;
        try {
            RequestContext.get().setUserId("886900");
            // User 886900 holds grants on 886101 and 886099, and the ancestors flag decides
            // whether 886099 appears.
            assertEquals(List.of(886101L), AccSysUtil.getAcctOrgPkList("frm_e", false, PermissonType.VIEW));
            assertEquals(List.of(886099L, 886101L), AccSysUtil.getAcctOrgPkList("frm_e", true, PermissonType.VIEW));
            RequestContext.get().setUserId("886901");
            // User 886901 has only the all-orgs grant, so its list is checked for members and
            // order rather than for exact equality.
            all = AccSysUtil.getAcctOrgPkList("frm_e", true, PermissonType.VIEW);
        } finally {
            RequestContext.get().setUserId(user);
        }
        // every org with its ancestors in both views, ancestors first
        assertTrue(all.containsAll(Set.of(886099L, 886100L, 886102L)));
        // 886101 must follow its ancestors from both views: 886102 from view 886801 and 886099
        // from the top of view 886800.
        assertTrue(all.indexOf(886101L) > Math.max(all.indexOf(886102L), all.indexOf(886099L)));

        // the view maps stay cached until their cache entry is removed
        book(886003, 886102, 886202);
        // Book 886003 has just been added for org 886102, but the map still comes from the cache.
        assertEquals(types, AccSysUtil.getViewOrgBTMap().get(886800L));
        clearViewCaches();
        assertEquals(List.of(886202L), AccSysUtil.getViewOrgBTMap().get(886800L).get(886102L));

        // Walking parent links up from 886101 in view 886800 (886100, then 886099) returns the
        // chain root first, with the start org last.
        assertEquals(List.of(886099L, 886100L, 886101L), AccSysUtil.getParentOrgId(QueryServiceHelper.queryDataSet("t", "bos_org_structure",
            "org,parent,view", new QFilter[] {new QFilter("view", "=", 886800L)}, null), Set.of(886101L), true));
    }
}
