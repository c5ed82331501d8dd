// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache {
    private static final Map<String, IAppCache> APPS = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, a -> new Text());
    }

    private static class Text implements IAppCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, JSON.toJSONString(value));
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            String text = values.get(key);
            if (text == null) {
                return null;
            }
            // a non-string value read as a string comes back as its JSON text, e.g. true as "true"
            if (type == String.class && !text.startsWith("\"")) {
                return type.cast(text);
            }
            return JSON.parseObject(text, type);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
