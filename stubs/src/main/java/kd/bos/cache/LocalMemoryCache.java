// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** In-process cache of one account and region; entries expire after the timeout and the oldest go first when full. */
public class LocalMemoryCache {
    private final CacheConfigInfo config;
    private final LinkedHashMap<String, Object[]> items = new LinkedHashMap<>();

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized void put(String key, Object value) {
        items.remove(key);
        items.put(key, new Object[] {value, System.currentTimeMillis()});
        int max = config.getMaxItemSize();
        while (max > 0 && items.size() > max) {
            items.remove(items.keySet().iterator().next());
        }
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        int timeout = config.getTimeout();
        if (timeout > 0 && System.currentTimeMillis() - (Long) item[1] > timeout * 1000L) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            items.remove(key);
        }
    }
}
