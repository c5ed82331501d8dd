/*
 * Names the cache areas; each name prefixes keys in CacheKey and DistributeCache.
 */
package kd.fi.frm.common.cache.gl;

/**
 * @Description 缓存模块，如账簿、账户
 */
public enum CacheModule {
    book, periodClose, accSys, blockChain, generationvoucherfail, report, aieventclass
    ,aiReconBaseData
}
