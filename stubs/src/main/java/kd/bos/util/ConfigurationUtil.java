// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.util;

import java.util.function.Consumer;

/** Configuration items are read from system properties. */
public class ConfigurationUtil {
    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    /** Hands the observer the item's current value (system properties do not announce later changes). */
    public static void observeBoolean(String key, boolean defaultValue, Consumer<Object> observer) {
        String value = System.getProperty(key);
        observer.accept(value == null ? defaultValue : Boolean.parseBoolean(value));
    }
}
