/*
 * Reads parameter rows from the fa_billparam entity and turns the value column into typed results.
 * Each query matches the parameter key, the fixed cloud and app ids and enabled rows, plus the org
 * when one is given. queryOne loads a single row and query loads all matching rows. The typed
 * getters go through getStringValue to queryOne. comma and join build the select-field lists.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class FaBillParamUtils {
    private static Log log = LogFactory.getLog(FaBillParamUtils.class);

    /**
     * Added to every filter below, together with APP_ID, so only rows of this cloud and app are
     * read.
     */
    private static final String CLOUD_ID = "83bfebc8000002ac";
    private static final String APP_ID = "1VUEMJU4W57X";
    public static final String ID = "id";
    public static final String ENTITYNAME = "fa_billparam";
    public static final String BIZCLOUD = "bizcloud";
    public static final String BIZAPP = "bizapp";
    public static final String ORG = "org";
    public static final String PARAM = "param";
    public static final String VALUE = "value";
    public static final String DESCRIPTION = "description";
    public static final String ENABLE = "enable";
    public static final String SYSPRE = "syspre";
    public static final String COMMA = ",";

    /**
     * Returns null for an empty key, when no row matches, or when the load throws anything, since
     * every error is only logged.
     */
    public static DynamicObject queryOne(Long orgId, String paramKey) {
        if (StringUtils.isEmpty(paramKey)) {
            return null;
        }
        QFilter filter = new QFilter(PARAM, "=", paramKey);
        filter.and(BIZCLOUD, "=", CLOUD_ID);
        filter.and(BIZAPP, "=", APP_ID);
        filter.and(ENABLE, "=", true);
        // A null or zero org adds no org condition, so rows of any org match.
        if (orgId != null && orgId != 0) {
            filter.and(ORG, "=", orgId);
        }
        try {
            return BusinessDataServiceHelper.loadSingle(
                    ENTITYNAME, comma(ID, VALUE, "value_tag", DESCRIPTION, ENABLE, SYSPRE),  new QFilter[]{filter});
        } catch (Throwable ex) {
            log.error(ex);
            return null;
        }
    }

    /**
     * Like queryOne, but returns every matching row and also selects the org column; it gives null
     * for an empty key or on any error.
     */
    public static DynamicObjectCollection query(Long orgId, String paramKey) {
        if (StringUtils.isEmpty(paramKey)) {
            return null;
        }
        QFilter filter = new QFilter(PARAM, "=", paramKey);
        filter.and(BIZCLOUD, "=", CLOUD_ID);
        filter.and(BIZAPP, "=", APP_ID);
        filter.and(ENABLE, "=", true);
        if (orgId != null && orgId != 0) {
            filter.and(ORG, "=", orgId);
        }
        String selectFields = comma(ID, ORG, VALUE, "value_tag", DESCRIPTION, ENABLE, SYSPRE);
        try {
            return QueryServiceHelper.query(ENTITYNAME, selectFields,

                    new QFilter[]{filter});
        } catch (Throwable ex) {
            log.error(ex);
            return null;
        }
    }

    /**
     * returnTag reads the value_tag column instead of value; null when no row is found.
     */
    public static String getStringValue(Long orgId, String paramKey, boolean returnTag) {
        DynamicObject paramObj = queryOne(orgId, paramKey);
        if (paramObj == null) {
            return null;
        }
        return paramObj.getString(returnTag ? "value_tag" : VALUE);
    }

    /**
     * Parsing runs outside any try, so non-numeric text throws NumberFormatException to the
     * caller, while a missing or empty value gives null.
     */
    public static Integer getIntegerValue(Long orgId, String paramKey) {
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr) ? null : Integer.parseInt(valueStr);
    }

    /**
     * Same as above, but a missing or empty value gives defVal instead of null.
     */
    public static Integer getIntegerValue(Long orgId, String paramKey, int defVal) {
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr) ? defVal : Integer.parseInt(valueStr);
    }

    public static Long getLongValue(Long orgId, String paramKey) {
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr) ? null : Long.parseLong(valueStr);
    }

    /**
     * Missing or empty gives false; Boolean.parseBoolean is true only for "true", ignoring case.
     */
    public static boolean getBooleanValue(Long orgId, String paramKey) {
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr) ? false : Boolean.parseBoolean(valueStr);
    }

    public static BigDecimal getBigDecimalValue(Long orgId, String paramKey) {
        String valueStr = getStringValue(orgId, paramKey, false);
        return StringUtils.isEmpty(valueStr) ? null : new BigDecimal(valueStr);
    }

    public static String comma(String... strs) {
        return join(COMMA, strs);
    }

    /**
     * Only swaps argument order so varargs can follow the separator.
     */
    public static String join(String separator, String... arr) {
        return join(arr, separator);
    }

    /**
     * Appends the separator after each element, then cuts at its last occurrence: "id","value"
     * becomes "id,value," and then "id,value". An empty array gives null, and null elements print
     * as "null".
     */
    public static String join(Object[] arr, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }


}
