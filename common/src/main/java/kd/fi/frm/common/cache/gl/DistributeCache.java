/*
 * Wraps the shared "gl" application cache, prefixing every key with the module name and an
 * underscore so that modules do not collide.
 */
package kd.fi.frm.common.cache.gl;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * @Description 缓存类，用作Redis缓存
 */
public class DistributeCache {

    private static IAppCache cache = AppCache.get("gl");
    private CacheModule module;

    public DistributeCache(CacheModule module) {
        this.module = module;
    }

    public void put(String key, String content) {
        // Example: module book with key "7" is stored under "book_7".
        cache.put(module + "_" + key, content);
    }

    public String get(String key) {
        return cache.get(module + "_" + key, String.class);
    }

    public void remove(String key) {
        cache.remove(module + "_" + key);
    }
}
