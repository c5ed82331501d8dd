/*
 * Exercises the general-ledger cache helpers in a single test. It builds key strings from a module
 * and its parts, and checks a shared cache scoped by module. It also covers a process-local cache
 * and a temp file cache, whose returned URL is parsed so the saved bytes can be read back through
 * the common temp file cache.
 */
package kd.fi.frm.common.cache.gl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;

class GlCacheTest {

    /** L3: cache keys, the module-scoped shared cache, the local cache and the temp file cache. */
    @Test
    void glCaches() throws Exception {
        // The key string joins the module name and each argument with "|", and a null argument
        // appears as the text "null".
        CacheKey key = CacheKey.getCacheKey(CacheModule.aiReconBaseData, 5, null);
        assertEquals("aiReconBaseData|5|null", key.toString());
        assertEquals("book", CacheKey.getCacheKey(CacheModule.book).toString());
        assertEquals("100-7", CacheKey.getKey(100L, 7L));
        assertEquals("ai-fi-ai-dimconfig-100", ThreadCacheKey.getDimConfigIdKey(100L));

        // The cache is fetched again by module on each call, so the assertions show that an entry
        // outlives one fetch and that another module (book) does not see the accSys entry.
        CacheHelper.getDistributeCache(CacheModule.accSys).put("k", "v");
        assertEquals("v", CacheHelper.getDistributeCache(CacheModule.accSys).get("k"));
        assertNull(CacheHelper.getDistributeCache(CacheModule.book).get("k"));
        CacheHelper.getDistributeCache(CacheModule.accSys).remove("k");
        assertNull(CacheHelper.getDistributeCache(CacheModule.accSys).get("k"));

        Map<String, String> flex = Map.of("f", "1");
        LocalCacheHelper.put(key, flex);
        // Putting null after flex leaves flex stored, as assertSame shows, so a null value neither
        // overwrites nor clears an entry.
        LocalCacheHelper.put(key, null);
        assertSame(flex, LocalCacheHelper.get(key, Map.class));
        LocalCacheHelper.remove(key);
        assertNull(LocalCacheHelper.get(key, Map.class));

        TempFileCache files = CacheHelper.getTempFileCache();
        // saveAsUrl returns a URL whose query carries configKey and id, and those two parameters
        // alone fetch the stored bytes below.
        String url = files.saveAsUrl("a.txt", new ByteArrayInputStream("abc".getBytes()), 60);
        Map<String, String> query = new HashMap<>();
        // Each pair is split on "=" and only the first two pieces are kept, so a value that itself
        // holds "=" would be cut short.
        for (String p : new URL(url).getQuery().split("&")) {
            query.put(p.split("=")[0], p.split("=")[1]);
        }
        TempFileCacheDownloadable down = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        assertEquals("abc", new String(down.get(query.get("configKey"), query.get("id")).getInputStream().readAllBytes()));
    }
}
