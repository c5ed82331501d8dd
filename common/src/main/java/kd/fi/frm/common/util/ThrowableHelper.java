/*
 * Turns exceptions into one text block of stack traces. The optional message is formatted first,
 * and each cause is rendered recursively before the throwable that wraps it.
 */
package kd.fi.frm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    public static String toString(Exception exception, String msg, Object... args) {
        // The message goes through String.format with args, so a literal percent sign in msg must
        // be written as %%.
        return String.format(msg, args) + "\n" + toString((Throwable) exception);
    }

    public static String toString(Exception exception) {
        return toString((Throwable) exception);
    }

    public static String toString(Throwable t) {
        if (null == t) {
            // A null throwable gives null, not an empty string.
            return null;
        } else {
            StringBuilder upper = new StringBuilder();
            // The cause's trace comes before this throwable's own trace, so the deepest cause is
            // printed first.
            if (null != t.getCause() && null != t.getCause().getStackTrace()) {
                upper.append(toString(t.getCause()) + "\n");
            }

            StringWriter sw = new StringWriter();

            try {
                PrintWriter writer = new PrintWriter(sw);
                t.printStackTrace(writer);
                writer.flush();
                writer.close();
            } catch (Exception e) {
            }

            return upper.append(sw.toString()).toString();
        }
    }
}
