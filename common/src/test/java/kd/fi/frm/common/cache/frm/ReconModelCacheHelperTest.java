/*
 * Tests the plan and rule model caches against saved records. A plan with assist, base data and
 * module entries is saved, read through getPlanModel with caching turned on by a parameter, and
 * its detail rows are checked. The test then edits the table directly and moves a version value in
 * the shared frm-modelcache cache to show when the cached model is kept and when it is rebuilt.
 * loadWhileChanged holds the version lock while a load runs on another thread, so a change made
 * during that load must show up on the next call.
 */
package kd.fi.frm.common.cache.frm;

import static kd.fi.frm.common.util.PlanData.mul;
import static kd.fi.frm.common.util.PlanData.obj;
import static kd.fi.frm.common.util.PlanData.row;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.PlanData;
import kd.fi.frm.common.util.ReconciliationUtil;

class ReconModelCacheHelperTest {

    /**
     * Builds an unsaved plan: one assist entry with an account and assist tags, one base data
     * entry with one account, and one module entry with two amount types.
     */
    private static DynamicObject plan() {
        DynamicObject plan = obj("frm_reconciliation_scheme", "bizapp", "77app", "org", 771100L, "accounttable", 771300L,
                "reconciliactionconfig", 771400L, "reconamounttype", "2", "balancebasis", "1");
        row(plan, "assistentry", "tab1_account", 771501L, "balancebasis2", "0", "balancedc2", "2", "ignoreempty", true,
                "mulassistinfo_tag", "[{\"assistId\":\"771601\",\"conditionTag\":\"\"}]",
                "bizassistinfo_tag", "[{\"assistId\":\"bd_material\",\"conditionTag\":\"c\"}]");
        mul(row(plan, "basedataentry", "ignoreempty2", true, "mulassist2info_tag", "[]"), "assistacct", 771502L);
        mul(row(plan, "modularentryentity", "viewdetail", true, "balancedc1", "1"), "amounttype", 771701L, 771702L);
        return plan;
    }

    /** The plan model built from the plan record, cached, and rebuilt once the plan is changed. */
    @Test
    void planModelCachedAndRebuiltWhenModified() {
        long id = save(plan());
        String key = RequestContext.get().getAccountId() + "_" + id;
        // Turns plan caching on; the finally block clears it again.
        PlanData.param("frm_plan_cache_enable", "true");
        try {
            BizReconPlanModel model = ReconModelCacheHelper.getPlanModel(String.valueOf(id));
            // The module entry becomes the Acct detail, the assist entry the Asstact detail, and
            // the base data entry the Assist detail, in that order.
            assertEquals(List.of(AssistTypeEnum.Acct, AssistTypeEnum.Asstact, AssistTypeEnum.Assist),
                    model.getDetail().stream().map(BizReconPlanDetailModel::getAssistType).collect(Collectors.toList()));
            assertEquals("77app", model.getAppId());
            assertEquals(771400L, model.getRuleId());
            BizReconPlanDetailModel acct = model.getDetail().get(0), asstact = model.getDetail().get(1);
            assertEquals(List.of(771701L, 771702L), acct.getAmountTypeList());
            // The module entry's balancedc1 value yields DEBIT, and the assist entry's
            // balancebasis2 value yields CREDIT.
            assertEquals(BalanceDcEnum.DEBIT, acct.getBalanceDc());
            assertEquals(BalanceBasisEnum.CREDIT, asstact.getBalanceBasis());
            assertEquals(Set.of(771501L), asstact.getAccountIds());
            assertEquals("771601", asstact.getAsstTypeCondList().get(0).getAssistId());
            // The business assist tag becomes a map keyed "1.bd_material" holding its condition
            // tag "c".
            assertEquals(List.of(Map.of("1.bd_material", "c")), asstact.getBizFilterAssistMapList());
            assertEquals(Set.of(771502L), model.getDetail().get(2).getAccountIds());
            assertFalse(ReconModelCacheHelper.isPlanModified(id));

            // Editing the table directly leaves the version unchanged, so the cached model without
            // closeparam is still returned.
            DB.execute(DBRoute.of("frm"), "update t_frm_recscheme set fcloseparam = '1' where fid = ?", new Object[] { id });
            assertFalse(ReconModelCacheHelper.getPlanModel(String.valueOf(id)).isCloseParam());
            // Writing a different version under the key makes the next call reload and see the
            // edited flag.
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("frm-modelcache").put(key, "7");
            assertTrue(ReconModelCacheHelper.getPlanModel(String.valueOf(id)).isCloseParam());
            DB.execute(DBRoute.of("frm"), "update t_frm_recscheme set fcloseparam = '0' where fid = ?", new Object[] { id });
            // Removing the cached model also forces a reload, which here sees closeparam reset.
            ReconModelCacheHelper.removePlanModel(String.valueOf(id));
            assertFalse(ReconModelCacheHelper.getPlanModel(String.valueOf(id)).isCloseParam());

            // Once the record is deleted, the plan counts as modified and loading it throws
            // KDBizException.
            DB.execute(DBRoute.of("frm"), "delete from t_frm_recscheme where fid = ?", new Object[] { id });
            assertTrue(ReconModelCacheHelper.isPlanModified(id));
            assertThrows(KDBizException.class, () -> ReconModelCacheHelper.getPlanModel(String.valueOf(id)));
        } finally {
            PlanData.param("frm_plan_cache_enable", null);
        }
    }

    /**
     * Runs load on another thread. Once it has loaded and waits for the version lock, runs change and gives the shared
     * version a new value, as another instance would. Gives what load returned.
     */
    private static <T> T loadWhileChanged(String lockName, String key, Callable<T> load, Runnable change) throws Exception {
        // This is the same shared cache and key that the helper reads the version from.
        DistributeSessionlessCache versions = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("frm-modelcache");
        try (DLock versionLock = DLock.create(lockName)) {
            // A known version is set before the load starts, so the later change to 6 differs from
            // it.
            versions.put(key, "5");
            assertTrue(versionLock.tryLock(0));
            FutureTask<T> task = new FutureTask<>(load);
            Thread loader = new Thread(task);
            loader.start();
            // Polls until the loader sits in a timed wait, taken here as its attempt on the held
            // lock; polling also stops if the loader has ended.
            while (loader.isAlive() && loader.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(5);
            }
            change.run();
            versions.put(key, "6");
            // Releasing the lock lets the loader finish with the data it read before the change.
            versionLock.close();
            // task.get rethrows any loader failure wrapped in an ExecutionException.
            return task.get();
        }
    }

    /** A plan changed on another instance while this one loads it is loaded again on the next call. */
    @Test
    void planChangedWhileLoadingIsLoadedAgain() throws Exception {
        long id = save(plan());
        PlanData.param("frm_plan_cache_enable", "true");
        try {
            // The load returns the model read before the update, with closeparam false; the moved
            // version makes the next call reload and see true.
            assertFalse(loadWhileChanged("UPDATE_PLAN_CACHE:" + id, RequestContext.get().getAccountId() + "_" + id,
                    () -> ReconModelCacheHelper.getPlanModel(String.valueOf(id)), () -> DB.execute(DBRoute.of("frm"),
                            "update t_frm_recscheme set fcloseparam = '1' where fid = ?", new Object[] { id })).isCloseParam());
            assertTrue(ReconModelCacheHelper.getPlanModel(String.valueOf(id)).isCloseParam());
        } finally {
            PlanData.param("frm_plan_cache_enable", null);
        }
    }

    /** A rule changed on another instance while this one loads its parameters is loaded again on the next call. */
    @Test
    void ruleChangedWhileLoadingIsLoadedAgain() throws Exception {
        // Builds a common filter with one empty entry, and a rule with one entry that points at it
        // with task size 1.
        DynamicObject filter = obj("frm_rec_common_filter");
        row(filter, "entryentity");
        DynamicObject rule = obj("frm_recdatarule", "bizapp", "77app");
        row(rule, "entryentity", "datatype", "2", "amttype", 771701L, "commonfilter", save(filter), "bizobj", "77bill", "tasksize", 1);
        long id = save(rule);
        // One param model is shared by both calls.
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        List<BizDataParam> loaded = loadWhileChanged("UPDATE_RULE_CACHE:" + id, RequestContext.get().getAccountId() + "_" + id,
                () -> ReconModelCacheHelper.getRuleParam(771100L, ReconciliationUtil.getDataRule(id, null), paramModel),
                () -> DB.execute(DBRoute.of("frm"), "update t_frm_recdatarule_entry set ftasksize = 2 where fid = ?", new Object[] { id }));
        // The first load gives task size 1 from before the update; the next call reloads and gives
        // 2.
        assertEquals(1, loaded.get(0).getSourceConfig().getTaskSize());
        assertEquals(2, ReconModelCacheHelper.getRuleParam(771100L, ReconciliationUtil.getDataRule(id, null), paramModel).get(0)
                .getSourceConfig().getTaskSize());
    }
}
