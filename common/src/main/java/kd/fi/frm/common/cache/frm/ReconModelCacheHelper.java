/*
 * Caches reconciliation plan models and data-rule parameters in per-JVM maps, and keeps them
 * consistent across instances with version numbers stored in a shared distributed cache under
 * "accountId_id". A get compares the shared version with the local one and clears the local entry
 * on a mismatch. It then loads the value under a per-instance lock with a double check, records
 * the version with updateCacheVersion, and returns a copy. A remove clears the local entries and
 * writes a fresh global id as the shared version, which makes every other instance see a mismatch
 * and reload.
 */
package kd.fi.frm.common.cache.frm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

public class ReconModelCacheHelper {
    /**
     * Holds only version numbers, stored as strings; the models themselves never leave the local
     * maps.
     */
    private static final DistributeSessionlessCache APP_MODEL_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("frm-modelcache");

    //对账方案缓存<租户id_ID,方案模型>
    private static final Map<String, BizReconPlanModel> PLAN_MODEL_CACHE = new ConcurrentHashMap<>(20);
    //本地对账方案缓存版本号缓存
    private static final Map<String, Long> PLAN_MODEL_CACHE_VERSION = new ConcurrentHashMap<>(20);
    //本地缓存对账方案锁
    private static final Object PLAN_LOCK = new Object();
    //版本号更新锁key
    private static final String APP_MODEL_VERSION_LOCK_PREFIX = "UPDATE_PLAN_CACHE:";

    //取数参数缓存<租户id_规则id,取数参数>
    private static final Map<String, List<BizDataParam>> RULE_PARAM_CACHE = new ConcurrentHashMap<>(20);
    //本地取数规则版本号缓存<租户id_规则id,版本号>
    private static final Map<String, Long> RULE_PARAM_CACHE_VERSION = new ConcurrentHashMap<>(20);
    //本地缓存取数规则删锁
    private static final Object RULE_LOCK = new Object();
    //取数规则版本号更新锁key
    private static final String APP_RULE_VERSION_LOCK_PREFIX = "UPDATE_RULE_CACHE:";

    //日志
    private static final Log logger = LogFactory.getLog(ReconModelCacheHelper.class);

    /**
     * 移除计划模型缓存
     *
     * @param planId
     */
    public static void removePlanModel(String planId) {
        // Local entries are cleared only in this instance; other instances find out through the
        // new shared version.
        String key = RequestContext.get().getAccountId() + "_" + planId;
        PLAN_MODEL_CACHE.remove(key);
        PLAN_MODEL_CACHE_VERSION.remove(key);
        String dLockKey = APP_MODEL_VERSION_LOCK_PREFIX + planId;
        increaseCacheVersion(key, dLockKey);
    }

    /**
     * 获取对账方案模型
     *
     * @param planId
     * @return
     */
    public static BizReconPlanModel getPlanModel(String planId) {
        // The existence check runs before any cache lookup, so a deleted plan throws even if a
        // model is still cached locally.
        boolean planExists = QueryServiceHelper.exists("frm_reconciliation_scheme",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(planId))});
        if(!planExists){
            throw new KDBizException(ResManager.loadKDString("对账方案不存在或已被删除", "ReconModelCacheHelper_0", "fi-frm-common", new Object[0]));
        }

        // When this parameter is false, every call loads the plan afresh, with no caching and no
        // copy.
        boolean planModeCacheEnable = FaBillParamUtils.getBooleanValue(0L,
                "frm_plan_cache_enable");
        if(planModeCacheEnable){
            String key = RequestContext.get().getAccountId() + "_" + planId;
            //注意顺序，先取结构版本后取本地版本
            String appCacheVersion = APP_MODEL_CACHE.get(key) == null
                    ? "0" : (String)APP_MODEL_CACHE.get(key);
            long localCacheVersion = PLAN_MODEL_CACHE_VERSION.get(key) == null
                    ? 0L : PLAN_MODEL_CACHE_VERSION.get(key);
            // A missing shared version reads as "0" and a missing local one as 0. If the shared
            // version is "7" and the local one is 7, the cached model is reused; once a removal
            // writes a new id, the values differ and the local entries are cleared.
            boolean sameVersion = Long.parseLong(appCacheVersion) == localCacheVersion;
            if(!sameVersion){
                PLAN_MODEL_CACHE.remove(key);
                PLAN_MODEL_CACHE_VERSION.remove(key);
            }

            BizReconPlanModel planModel = PLAN_MODEL_CACHE.get(key);
            if (planModel == null) {
                // The lock name includes this instance's id, so it only serializes loads within
                // one instance. A failed tryLock is only logged.
                String planLockKey = "plan_lock" + Instance.getInstanceId();
                try (DLock dLock = DLock.create(planLockKey).fastMode()) {
                    boolean getLock = dLock.tryLock(10000);
                    if (!getLock) {
                        logger.error("Get plan lock failed ! InstanceId : {}", Instance.getInstanceId());
                    }
                    // 丛缓存中取出，双重检查
                    planModel = PLAN_MODEL_CACHE.get(key);
                    if (planModel == null) {
                        planModel = ReconciliationUtil.loadPlanModel(Long.valueOf(planId));
                        PLAN_MODEL_CACHE.put(key, planModel);
                    }
                }
                //更新缓存版本号
                String dLockKey = APP_MODEL_VERSION_LOCK_PREFIX + planId;
                // The local version adopts the shared one if it is still the one read before the
                // load, or creates the shared one if none exists yet.
                updateCacheVersion(dLockKey, key, PLAN_MODEL_CACHE_VERSION, appCacheVersion);
            }
            //返回深拷贝模型
            String copyString = SerializationUtils.serializeToBase64(planModel);
            return (BizReconPlanModel) SerializationUtils.deSerializeFromBase64(copyString);
        }
        //直接返回加载的对象
        return ReconciliationUtil.loadPlanModel(Long.valueOf(planId));
    }

    /**
     * 对账方案是否已修改
     *
     * @param planId
     * @return
     */
    public static boolean isPlanModified(Long planId) {
        boolean planExists = QueryServiceHelper.exists("frm_reconciliation_scheme",
                new QFilter[]{new QFilter("id", "=", planId)});
        if(!planExists){
            // A plan that no longer exists counts as modified.
            return true;
        }
        boolean planModeCacheEnable = FaBillParamUtils.getBooleanValue(0L,
                "frm_plan_cache_enable");
        String key = RequestContext.get().getAccountId() + "_" + planId;
        // The result is true only when caching is on and no shared version exists for the key. An
        // existing version's value is not compared.
        if (!APP_MODEL_CACHE.contains(key) && planModeCacheEnable) {
            logger.info("对账方案[{}]在缓存中不存在", planId);
            return true;
        }
        return false;
    }

    /**
     * 移除取数规则缓存
     *
     * @param ruleId
     */
    public static void removeRuleCache(String ruleId) {
        String key = RequestContext.get().getAccountId() + "_" + ruleId;
        RULE_PARAM_CACHE.remove(key);
        RULE_PARAM_CACHE_VERSION.remove(key);
        String dLockKey = APP_RULE_VERSION_LOCK_PREFIX + ruleId;
        increaseCacheVersion(key, dLockKey);
    }

    /**
     * 更新应用缓存版本号
     *
     * @param cacheKey
     * @param dLockKey
     */
    private static void increaseCacheVersion(String cacheKey,
                                             String dLockKey) {
        // Failing to get the lock is only logged and the version is still written, and any
        // exception is logged rather than thrown, so a removal never fails its caller.
        try (DLock dLock = DLock.create(dLockKey).fastMode()) {
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                logger.error("本次更新对账方案缓存版本号获取锁失败,缓存key={} !", cacheKey);
            }
            // 生成全局唯一缓存版本号
            long newVersion = DBServiceHelper.genGlobalLongId();
            // 更新应用缓存
            APP_MODEL_CACHE.put(cacheKey, String.valueOf(newVersion));
        } catch (Exception e) {
            logger.error("Update plan version cache failed !", e);
        }
    }

    /**
     * 获取取数规则对应参数
     *
     * @param orgId
     * @param dataRule
     * @param paramModel
     * @return
     */
    public static List<BizDataParam> getRuleParam(Long orgId, DynamicObject dataRule,
                                                  ReconciliationParamModel paramModel) {
        long ruleId = dataRule.getLong("id");
        String key = RequestContext.get().getAccountId() + "_" + ruleId;
        //注意顺序，先取结构版本后取本地版本
        String appCacheVersion = APP_MODEL_CACHE.get(key) == null
                ? "0" : (String) APP_MODEL_CACHE.get(key);
        long localCacheVersion = RULE_PARAM_CACHE_VERSION.get(key) == null
                ? 0L : RULE_PARAM_CACHE_VERSION.get(key);
        boolean sameVersion = Long.parseLong(appCacheVersion) == localCacheVersion;
        if(!sameVersion){
            RULE_PARAM_CACHE.remove(key);
            RULE_PARAM_CACHE_VERSION.remove(key);
        }

        List<BizDataParam> bizDataParams = RULE_PARAM_CACHE.get(key);
        if (bizDataParams == null) {
            String ruleLockKey = "rule_lock" + Instance.getInstanceId();
            try (DLock dLock = DLock.create(ruleLockKey).fastMode()) {
                boolean getLock = dLock.tryLock(10000);
                if (!getLock) {
                    logger.error("Get rule lock failed ! InstanceId : {}", Instance.getInstanceId());
                }
                // 丛缓存中取出，双重检查
                bizDataParams = RULE_PARAM_CACHE.get(key);
                if (bizDataParams == null) {
                    // The caller's rule holds only its plan's data types, so every row is loaded.
                    bizDataParams = ReconciliationParmUtil.loadDataRuleParam(ReconciliationUtil.getDataRule(ruleId, null), paramModel, orgId);
                }
                //放入缓存
                RULE_PARAM_CACHE.put(key, bizDataParams);
            }
            //更新缓存版本号
            String dLockKey = APP_RULE_VERSION_LOCK_PREFIX + ruleId;
            updateCacheVersion(dLockKey, key, RULE_PARAM_CACHE_VERSION, appCacheVersion);
        }
        // Each parameter and its source config are copied separately through JSON, and the copied
        // config is set on the copied parameter, so callers get objects apart from the cached
        // list.
        List<BizDataParam> result = new ArrayList<>(bizDataParams.size());
        for (BizDataParam bizDataParam : bizDataParams) {
            //克隆模型
            BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();

            String bizDataParamStr = SerializationUtils.toJsonString(bizDataParam);
            String sourceConfigStr = SerializationUtils.toJsonString(sourceConfig);

            BizDataParam tmpBizDataParam = SerializationUtils.fromJsonString(bizDataParamStr, BizDataParam.class);

            //inner替换
            tmpBizDataParam.setSourceConfig(SerializationUtils.fromJsonString(sourceConfigStr, BizDataSourceConfig.class));

            result.add(tmpBizDataParam);

        }
        return result;
    }

    /**
     * 更新本地缓存版本号
     *
     * @param dLockKey
     * @param cacheKey
     */
    private static void updateCacheVersion(String dLockKey, String cacheKey, Map<String, Long> localVersionCache,
                                           String loadedVersion) {
        // If no shared version exists, a new global id is stored and adopted. Otherwise the local
        // cache adopts the existing shared value only if it is the loadedVersion read before the
        // load; a version changed meanwhile is left unadopted, so the next call reloads. Failures
        // are only logged.
        try (DLock dLock = DLock.create(dLockKey).fastMode()) {
            boolean getLock = dLock.tryLock(10000);
            if (!getLock) {
                logger.error("本次更新取数规则缓存获取锁失败,本地缓存key={} !", cacheKey);
            }
            // The shared value is read again under the lock and compared with loadedVersion. If
            // "5" was read before the load and is still "5", the local version becomes 5; if it is
            // now "8", nothing is recorded.
            String appCacheVersion = (String) APP_MODEL_CACHE.get(cacheKey);
            boolean appVersionEmpty = appCacheVersion == null;
            long cacheVersion = appVersionEmpty
                    ? DBServiceHelper.genGlobalLongId() : Long.parseLong(appCacheVersion);
            if (appVersionEmpty) {
                // 为空，生成全局唯一缓存版本号
                APP_MODEL_CACHE.put(cacheKey, String.valueOf(cacheVersion));
            }
            //更新本地缓存版本号
            if (appVersionEmpty || appCacheVersion.equals(loadedVersion)) {
                localVersionCache.put(cacheKey, cacheVersion);
            }
        } catch (Exception e) {
            logger.error("Update app cache version failed !", e);
        }
    }
}
