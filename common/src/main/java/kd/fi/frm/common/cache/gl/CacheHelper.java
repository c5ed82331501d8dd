/*
 * Returns a new DistributeCache for the given module, or a new TempFileCache, on every call.
 */
package kd.fi.frm.common.cache.gl;

/**
 * @Description 缓存类，用作Redis缓存和本地缓存
 */
public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }

    public static TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

}
