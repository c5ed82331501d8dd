// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {
    /** Reads a JSON array as a List (or a Set when asked for one) of elementType; null text gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> collectionType, Class<?> elementType) throws IOException {
        try {
            List<?> list = JSON.parseArray(json, elementType);
            return (T) (list != null && !collectionType.isInstance(list) ? new LinkedHashSet<>(list) : list);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
