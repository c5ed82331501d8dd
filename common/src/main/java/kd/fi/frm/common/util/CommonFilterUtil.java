/*
 * Declares an empty class with no fields or methods.
 */
package kd.fi.frm.common.util;

public class CommonFilterUtil {

}
