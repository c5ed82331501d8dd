// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.fs.util;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
