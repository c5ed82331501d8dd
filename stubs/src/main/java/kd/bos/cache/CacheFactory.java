// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/** Entry point to the in-process caches: shared caches by region, local memory caches and the temp file cache. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    /**
     * Each region maps to a cache held only in this process, whereas the platform's factory gives
     * out caches shared between servers.
     */
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
    private final Files files = new Files();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        return locals.computeIfAbsent(accountId + "/" + region, k -> new LocalMemoryCache(config));
    }

    public TempFileCache getTempFileCache() {
        return files;
    }

    /** Files kept in memory until their ttl (seconds) runs out; the URL query carries configKey and id. */
    private static class Files implements TempFileCache, TempFileCacheDownloadable {
        private static final String CONFIG_KEY = "tempfile";
        private final Map<String, Object[]> store = new ConcurrentHashMap<>();

        @Override
        public String saveAsUrl(String fileName, InputStream in, int ttl) {
            try {
                return saveAsUrl(fileName, in.readAllBytes(), ttl);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String saveAsUrl(String fileName, byte[] bytes, int ttl) {
            String id = UUID.randomUUID().toString().replace("-", "");
            store.put(id, new Object[] {bytes.clone(), System.currentTimeMillis() + ttl * 1000L});
            return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
        }

        @Override
        public Content get(String configKey, String id) {
            Object[] file = CONFIG_KEY.equals(configKey) && id != null ? store.get(id) : null;
            if (file == null || (Long) file[1] < System.currentTimeMillis()) {
                if (file != null) {
                    store.remove(id);
                }
                return null;
            }
            return () -> new ByteArrayInputStream((byte[]) file[0]);
        }
    }
}
