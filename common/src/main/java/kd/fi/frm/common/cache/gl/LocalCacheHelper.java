/*
 * Keeps objects in a per-account local memory cache named "gl"; each call fetches or creates that
 * cache by the current account id with one shared config.
 */
package kd.fi.frm.common.cache.gl;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.util.ConfigurationUtil;

/**
 * @Description 本地缓存
 */
public class LocalCacheHelper {

	private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();
	static {
		// The timeout and item limit come from configuration, default to 60 and 100000, and are
		// set once when the class loads.
		cacheConfig.setTimeout(ConfigurationUtil.getInteger("gl.localcache.timeout", 60));
		cacheConfig.setMaxItemSize(ConfigurationUtil.getInteger("gl.localcache.maxitemsize", 100000));
	}

	private LocalCacheHelper() {
	}

	public static void put(CacheKey key, Object content) {
		// Null content is skipped rather than stored, which leaves any earlier entry in place.
		if (content != null) {
			CacheFactory.getCommonCacheFactory()
					.$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "gl", cacheConfig)
					.put(key.toString(), content);
		}
	}

	public static void remove(CacheKey key) {
		CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "gl", cacheConfig)
				.remove(new String[] {key.toString()});
	}

	public static <T> T get(CacheKey key, Class<T> clazz) {
		return (T) CacheFactory.getCommonCacheFactory()
				.$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "gl", cacheConfig)
				.get(key.toString());
	}

}
