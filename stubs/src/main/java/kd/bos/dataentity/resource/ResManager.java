// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Gives the text it was handed; with arguments, formatted by String.format. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
