package kd.fi.frm.common.util;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @Description 工具类
 */
public class SystemParamHelper {

    public static final String FRM_APP_ID = "1VUEMJU4W57X";
    private static final String VIEW_TYPE = "10";

    /**
     * 获取布尔类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     */
    public static boolean getBooleanParam(String paramKey, long orgId, boolean defValue) {
        // Every lookup here uses the same app id, view type "10" and 0L as the last key part. Only
        // orgId varies.
        AppParam appParam = new AppParam(FRM_APP_ID, VIEW_TYPE, orgId, 0L);
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (param != null) {
            // This cast throws if the stored value is not a Boolean.
            return (boolean) param;
        }
        return defValue;
    }

    /**
     * 获取多行文本系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @return 参数值
     */
    public static Set<String> getMultiParam(String paramKey, long orgId) {
        AppParam appParam = new AppParam(FRM_APP_ID, VIEW_TYPE, orgId, 0L);
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (param != null) {
            String itemstr = (String) param;
            // Items are split on commas without trimming, so "a, b" gives "a" and " b". Trailing
            // empty items are dropped by split, so "a,b," gives {a,b}.
            String[] items = itemstr.split(",");
            return new HashSet<>(Arrays.asList(items));
        }
        // This is an immutable empty set, so callers must not add to it.
        return Collections.emptySet();
    }

    /**
     * 获取字符串类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     */
    public static String getStringParam(String paramKey, long orgId, String defValue) {
        AppParam appParam = new AppParam(FRM_APP_ID, VIEW_TYPE, orgId, 0L);
        Object param = SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
        if (param != null) {
            return (String) param;
        }
        return defValue;
    }

    /**
     * 获取对象类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     */
    public static Object getObjectSysParam(String paramKey, long orgId, Object defValue) {
        AppParam param = new AppParam(FRM_APP_ID, VIEW_TYPE, orgId, 0L);
        Object objParam = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        return (objParam == null) ? defValue : objParam;
    }

    /**
     * 获取字符串类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     */
    public static String getStringSysParam(String paramKey, long orgId, String defValue) {
        // Because defValue is passed down, an absent parameter returns String.valueOf(defValue).
        // Null comes back only when defValue is null.
        Object objParam = getObjectSysParam(paramKey, orgId, defValue);
        if (objParam == null) {
            return defValue;
        } else {
            return String.valueOf(objParam);
        }
    }

    /**
     * 获取日期类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     * @throws ParseException 异常
     */
    public static Date getDateSysParam(String paramKey, long orgId, String dateFormat, Date defValue) throws ParseException {
        // When the parameter is absent, objParam is defValue itself. In that case defValue is
        // passed to DateUtil.parseStrToDate, and the null branch is taken only when defValue is
        // null.
        Object objParam = getObjectSysParam(paramKey, orgId, defValue);
        if (objParam == null) {
            return defValue;
        } else {
            return DateUtil.parseStrToDate(objParam, dateFormat);
        }
    }

    /**
     * 获取整数类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     */
    public static Integer getIntegerSysParam(String paramKey, long orgId, int defValue) {
        Object objParam = getObjectSysParam(paramKey, orgId, defValue);
        if (objParam == null) {
            return defValue;
        } else {
            // A missing value yields defValue. For example, a default of 5 becomes "5" and then 5.
            // A non-numeric stored value throws NumberFormatException.
            return Integer.parseInt(String.valueOf(objParam));
        }
    }

    /**
     * 获取大整数类型系统参数
     *
     * @param paramKey 参数名称
     * @param orgId    组织
     * @param defValue 默认值
     * @return 参数值
     */
    public static Long getLongSysParam(String paramKey, long orgId, long defValue) {
        Object objParam = getObjectSysParam(paramKey, orgId, defValue);
        if (objParam == null) {
            return defValue;
        } else {
            // This follows the same rules as the integer variant, using Long.parseLong.
            return Long.parseLong(String.valueOf(objParam));
        }
    }
}
