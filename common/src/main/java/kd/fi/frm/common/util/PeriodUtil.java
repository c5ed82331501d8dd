/*
 * Looks up "bd_period" records in two ways: the period of a given period type whose begin and end
 * dates enclose a date, and the period just before a given one within the same period type. Both
 * lookups go through the cached single-record loader.
 */
package kd.fi.frm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    /**
     * 根据日期及期间方案，获取对应的期间信息
     *
     * @param date
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, long periodType) {
        // This is the default field list; the private overload accepts any field list.
        String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
        return getPeriodByDate(date, selectField, periodType);
    }


    private static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
        // Both bounds are inclusive, so a date falling on a period's first or last day matches
        // that period.
        QFilter beginFilter = new QFilter("beginDate", "<=", date);
        QFilter endFilter = new QFilter("enddate", ">=", date);
        QFilter typeFilter = new QFilter("periodtype", "=", periodType);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_period", selectField,
                new QFilter[]{beginFilter, endFilter, typeFilter});
    }


    /**
     * 获取上一期间
     *
     * @param curPeriodId
     * @return
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        // A null id yields null without any query.
        if (null == curPeriodId) {
            return null;
        }

        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // The id is parsed from its string form, so it must be numeric.
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(curPeriodId.toString()), entityName, "periodtype,periodyear,periodnumber");

        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        // Earlier periods are those of the same type with the same year and a lower number, or
        // with a lower year; pfilter holds that alternative through and() and or(). Ordering by
        // year and then number, both descending, puts the nearest one first. Example: year 3,
        // number 1 lets in year 2's periods, and the highest-numbered of them comes first.
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);
        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter}, "periodyear desc, periodnumber desc");

        // With no earlier period null is returned; otherwise the full record is loaded by its id.
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingleFromCache(
                    cols.get(0).getLong("id"), type);
        }
        return null;

    }

}
