/*
 * String helpers for building field paths and lists. comma and dot join varargs with "," or "."
 * through join. join and joinCollection print null elements as the text "null". id appends ".id"
 * to a name, and substring caps a string's length.
 */
package kd.fi.frm.common.util;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.utils.StringUtils;

public class FrmStringUtil {


    public static final String COMMA = ",";

    public static final String DOT="."  ;

    public static final String LF = "\n";

    public static String comma(String... strings) {
        return join(strings, COMMA);
    }

    public static String dot(String... strings) {
        return join(strings, DOT);
    }

    public static String join(Object[] objs, String delimiter) {
        // Example: join(new Object[]{"a", null, 3}, ",") gives "a,null,3", and an empty array
        // gives "".
        return Stream.of(objs).map(v -> v == null ? "null" : v.toString()).collect(Collectors.joining(delimiter));
    }

    public static String joinCollection(Collection col, String delimiter) {
        return (String) col.stream().map(v -> v == null ? "null" : v.toString()).collect(Collectors.joining(delimiter));
    }

    /**
     * Null stays null; "org" becomes "org.id".
     */
    public static String id(String str) {
        if (str != null) {
            str = str + ".id";
        }

        return str;
    }

    /**
     * 该方法会处理字符串的最大长度，如果超出则截断，不超出则直接返回
     *
     * @param originStr 原字符串
     * @param length    最大长度
     * @return 截断后的字符串
     */
    public static String substring(String originStr, int length) {
        if (StringUtils.isEmpty(originStr)) {
            return originStr;
        }

        // Example: ("abcdef", 4) gives "abcd"; when length is at least the string's length, the
        // same instance is returned.
        if (originStr.length() <= length) {
            return originStr;
        }

        return originStr.substring(0, length);
    }

}
