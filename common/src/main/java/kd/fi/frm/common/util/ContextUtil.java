/*
 * Returns the current request's user id as a long, parsed from its string form.
 */
package kd.fi.frm.common.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }
}
