// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Values kept for the life of the current thread, computed on first use. */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<?> loader) {
        return get(key, loader, false);
    }

    /** With cacheNull a null the loader gave is kept too, so it is not asked again. */
    public static Object get(String key, Supplier<?> loader, boolean cacheNull) {
        Map<String, Object> map = VALUES.get();
        if (map.containsKey(key)) {
            return map.get(key);
        }
        Object value = loader.get();
        if (value != null || cacheNull) {
            map.put(key, value);
        }
        return value;
    }
}
