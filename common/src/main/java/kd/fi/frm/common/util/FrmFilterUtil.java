/*
 * Rewrites QFilter conditions so large bill queries can run in pieces. needSplit checks whether a
 * condition holds the con_startdate placeholder with "<", and getSplitFiltersByDate then turns it
 * into one filter group per date range. getSplitPeriodFilter splits a "before this period"
 * condition into one condition per period down to the begin period. getPkTableFilter turns a
 * basedata range limit into a join SQL on t_frm_pktable, resolving table and column aliases
 * through getJoinParts. createAndSetShardingHintContext sets sharding hints for a few known
 * tables.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * filter过滤工具类
 */
public class FrmFilterUtil {

    //拆分字段关键字
    private static final String CON_START_DATE = "con_startdate";
    /**
     * 根据单据日期字段最大日期和最小日期，按截取月份数进行拆分日期列表
     * @param allFilters 原始过滤条件
     * @param needSplit 是否需要进行拆分的过滤条件
     * @param maxDate 最大单据日期
     * @param minDate 最小单据日期
     * @param splitStep 拆分间隔月份数
     * @return 拆分后的日期段对应的过滤条件
     */
    public static List<QFilter[]> getSplitFiltersByDate(List<QFilter[]> allFilters, boolean needSplit, Date maxDate, Date minDate , int splitStep){
        // Without splitting, the result is a new list holding the same filter arrays.
        List<QFilter[]> splitFilters = new ArrayList<>(allFilters.size());
        //不需要进行拆分，则返回原始过滤条件
        if(!needSplit){
            splitFilters.addAll(allFilters);
            return splitFilters;
        }

        //根据截日期的间隔月份数，截出日期段
        List<Date[]> dateStepList = new ArrayList<>(12);
        // Steps back from maxDate by splitStep months while it is still after minDate, and stores
        // each range as [upper, lower]. For example, with maxDate in month 7, minDate in month 1
        // and a step of 3, the ranges are [7,4] and [4,1], then a last range [1] with no lower
        // bound that covers everything earlier.
        while (maxDate.after(minDate)){
            Date[] dateArr = new Date[2];
            dateArr[0] = maxDate;
            maxDate = DateUtil.addMonth(maxDate,-splitStep);
            dateArr[1] = maxDate;
            dateStepList.add(dateArr);
        }
        Date[] lastStep = new Date[2];
        lastStep[0] = maxDate;
        dateStepList.add(lastStep);

        // Only the first filter group is rewritten; any other groups in allFilters are not in the
        // result.
        QFilter []filters = allFilters.get(0);//只取第一组过滤条件
        List<QFilter> tmpList = new ArrayList<>(allFilters.size());

        String dateField = "";
        QFilter oriDateFilter = null,dateStepFilter = null;
        //新日期段的过滤条件，比原日期字段的过滤条件多，遍历所有日期的条件，列表增加，拼装对应的表达式，生成新的过滤条件
        for (int i = 0; i < dateStepList.size(); i++) {
            Date[] dates = dateStepList.get(i);
            for (QFilter filter : filters) {
                QFilter copy = filter.copy();
                // The placeholder is this filter's own value: rebuild it as field < upper date,
                // AND its nested filters, and add field >= lower date as a separate condition
                // except in the last, open-ended range.
                if(CON_START_DATE.equals(copy.getValue())){
                    dateField = copy.getProperty();
                    QFilter tmpFilter = new QFilter(dateField, "<", dates[0]);//先生成拼过上日期时间范围的过滤条件，后续继续拼组中的其它条件
                    List<QFilter.QFilterNest> nests = copy.getNests(false);
                    if(nests != null && nests.size() > 0){
                        for (QFilter.QFilterNest nest : nests) {
                            tmpFilter = tmpFilter.and(nest.getFilter());
                        }
                    }
                    tmpList.add(tmpFilter);

                    //增加拼下日期时间范围的过滤条件
                    if(i != dateStepList.size() - 1){
                        tmpList.add(new QFilter(dateField, ">=", dates[1]));
                    }
                }else{
                    // The placeholder sits inside a compound filter: find the date field in the
                    // nested filters, then rewrite the filter text by replacing the placeholder
                    // with "? AND field>=?", bound to the upper and lower dates.
                    if(copy.toString().contains(CON_START_DATE)){
                        List<QFilter.QFilterNest> nests = copy.getNests(false);
                        for (QFilter.QFilterNest nest : nests) {
                            oriDateFilter = nest.getFilter();
                            if(CON_START_DATE.equals(oriDateFilter.getValue())){
                                dateField = oriDateFilter.getProperty();
                                break;
                            }
                        }
                        String expression = copy.toString();
                        if(i != dateStepList.size() - 1){
                            String[] expressionArr = expression.split(CON_START_DATE);
                            expression = expressionArr[0] + "? AND "+ dateField +">="+"? ";
                            if(expressionArr.length > 1){
                                expression += expressionArr[1];
                            }
                            dateStepFilter = QFilter.of(expression, new Object[] { dates[0], dates[1]});
                        }else{
                            // The last range gets only the upper bound, so the placeholder becomes
                            // a single parameter.
                            dateStepFilter = QFilter.of(expression.replace(CON_START_DATE,"?"), new Object[] { dates[0]});
                        }
                        tmpList.add(dateStepFilter);
                    }else{
                        tmpList.add(copy);
                    }
                }
            }
            // One filter array per date range; tmpList is cleared so the next range starts empty.
            splitFilters.add(tmpList.toArray(new QFilter[0]));
            tmpList.clear();
        }
        return splitFilters;
    }

    /**
     * 获取按查询期间字段值的过滤条件
     * @param needSplitPeriod 是否需要拆分按期间
     * @param billFilter 传入的原始参数
     * @param sysParam 系统参数
     * @param periodYear 年
     * @param periodNumber 期
     * @return 过滤条件
     */
    public static Set<QFilter> getSplitPeriodFilter(Boolean needSplitPeriod,QFilter billFilter,SysParam sysParam,int periodYear,int periodNumber){
        Set<QFilter> billFilters = new HashSet<>(16);
        // With no split requested, the set holds only the original filter.
        if(needSplitPeriod == null || !needSplitPeriod){
            billFilters.add(billFilter);
            return billFilters;
        }
        // Periods are encoded as year*100+number, so period 3 of year Y becomes Y*100+3 and
        // periods compare as plain numbers.
        long balancePeriod = periodYear * 100L + periodNumber;
        // No split when the begin period is missing, not positive or later than the balance
        // period.
        if(sysParam == null || sysParam.getBeginPeriod() == null || sysParam.getBeginPeriod() <= 0 || sysParam.getBeginPeriod() > balancePeriod){
            billFilters.add(billFilter);
            return billFilters;
        }
        long beginPeriod = sysParam.getBeginPeriod();

        String expression = billFilter.toString();
        //过滤条件，将小于当前期间改为等于当前期间
        expression = expression.replace(" < "+ balancePeriod," = "+balancePeriod);
        long tmp;
        // Steps back one period at a time and adds a filter for each. With begin Y01 and balance
        // Y03, the set becomes "= Y02", "= Y01" and "< Y01", which together cover everything
        // before Y03.
        while (balancePeriod > beginPeriod){
            tmp = balancePeriod;
            //期间月份-1，到0时，进位
            if(periodNumber > 0 && --periodNumber == 0){
                periodNumber = 12;
                --periodYear;
            }
            balancePeriod = periodYear * 100L + periodNumber;
            if(balancePeriod > beginPeriod){
                expression = expression.replace(" = "+tmp," = "+balancePeriod);
            }else if(balancePeriod == beginPeriod){//拆分启动期间的过滤条件
                expression = expression.replace(" = "+tmp," = "+balancePeriod);
                billFilters.add(QFilter.of(expression));
                expression = expression.replace(" = "+balancePeriod," < "+balancePeriod);
            }
            billFilters.add(QFilter.of(expression));
        }
        // Happens when the begin period equals the balance period and the loop never runs, so the
        // original filter is kept.
        if(billFilters.size() == 0){
            billFilters.add(billFilter);
        }
        return billFilters;
    }

    /**
     * 生成子查询SQL过滤条件
     * 关联t_frm_pktable子表，按基础资料字段的限制范围批量检索
     * @param specialFilter 基础资料字段的限制范围
     * @param assFilterList 其它参数过滤条件，例如：调拨单.stockorg   = 100000
     * @param mainEntityType 实体对象
     * @return 基础资料字段表关联子查询sql的过滤条件
     */
    public static QFilter getPkTableFilter(Tuple<QFilter, QFilter> specialFilter, List<QFilter> assFilterList,MainEntityType mainEntityType){
        // Returns null when there is no basedata range limit.
        QFilter pkTableFilter = null;
        if(specialFilter != null){//存在基础资料字段的范围限制
            QFilter item2 = specialFilter.item2;
            String property = item2.getProperty();
            Tuple<String, String> joinParts = getJoinParts(property, mainEntityType);
            Object value = item2.getValue();
            // The first list value must contain an underscore; the text after the first underscore
            // is parsed as the function id, so "x_123" gives 123.
            long functionId = Long.parseLong(((String) ((List)value).get(0)).split("_")[1]);
            StringBuilder sql = new StringBuilder("INNER JOIN t_frm_pktable tfpk ON tfpk.fdataid = ");
            sql.append(joinParts.item1).append(".").append(joinParts.item2);
            sql.append(" AND tfpk.ffunctionid = ").append(functionId);

            List<QFilter> toRemoveFilters = new ArrayList<>(assFilterList.size());
            // Filters on the same joined table go into the join SQL instead, and are removed from
            // the caller's list so they are not applied twice.
            for (QFilter qFilter : assFilterList) {
                String tmpProperty = qFilter.getProperty();
                Tuple<String, String> tmpJoinParts = getJoinParts(tmpProperty, mainEntityType);
                if(tmpJoinParts.item1.equals(joinParts.item1)){//拼接到对应主表的
                    sql.append(" and ").append(tmpJoinParts.item1).append(".").append(tmpJoinParts.item2).append(" ");
                    String cp = qFilter.getCP();
                    sql.append(cp).append(" ");
                    if(cp.equals("in") || cp.equals("not in")){
                        Collection collection = (Collection) qFilter.getValue();
                        // An in or not in value prints as "(a, b)" from the collection's list
                        // text, and an empty collection becomes "(0)". Other operators append the
                        // value's text without quotes.
                        String tmpValueStr = collection.isEmpty() ? "(0)" : collection.toString().replace("[", "(").replace("]", ")");
                        sql.append(tmpValueStr);
                    }else{
                        sql.append(qFilter.getValue());
                    }
                    toRemoveFilters.add(qFilter);
                }
            }
            if(toRemoveFilters.size()>0){
                assFilterList.removeAll(toRemoveFilters);
            }
            pkTableFilter = QFilter.joinSQL(joinParts.item1,sql.toString());
        }
        return pkTableFilter;
    }

    /**
     * 获取关联实体对象别名和字段别名
     * @param property 关联字段key，例如：调拨单.stockorg
     * @param mainEntityType 业务主实体对象
     * @return key-主表别名  value-关联的基础资料字段别名
     */
    private static Tuple<String,String> getJoinParts(String property, MainEntityType mainEntityType) {
        String dbField ;
        String joinEntity;
        // For a dotted path, the first name is looked up on the main entity and middle names
        // through entry item types (or the main entity again). The last name is resolved on the
        // entry item type or on the basedata entity's type to get its column alias; any other
        // property kind gives a null column.
        if(property.contains(".")){
            String[] names = property.split("\\.");
            String name = names[names.length - 1];
            DynamicProperty dynamicProperty = mainEntityType.getProperty(names[0]);
            for (int index = 1; index < names.length - 1; index++) {
                if(dynamicProperty instanceof EntryProp){
                    dynamicProperty = ((EntryProp) dynamicProperty).getDynamicCollectionItemPropertyType().getProperty(names[index]);
                }else{
                    dynamicProperty = mainEntityType.getProperty(names[index]);
                }
            }
            if(dynamicProperty instanceof EntryProp){
                DynamicObjectType dynamicObjectType = ((EntryProp) dynamicProperty).getDynamicCollectionItemPropertyType();
                dbField = dynamicObjectType.getProperty(name).getAlias();
            }else if(dynamicProperty instanceof BasedataProp){
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(((BasedataProp) dynamicProperty).getBaseEntityId());
                dbField = dataEntityType.getProperty(name).getAlias();
            }else{
                dbField = null;
            }
            // The join alias is the entity name plus the path without its last name, so
            // "entry.material.number" on entity "bill" gives "bill.entry.material".
            joinEntity = mainEntityType.getName() + '.' + property.substring(0, property.lastIndexOf("."));
        }else{
            dbField = mainEntityType.getProperty(property).getAlias();
            joinEntity = mainEntityType.getName();
        }
        return new Tuple<>(joinEntity,dbField);
    }

    /**
     * 校验是否需要拆分子查询
     * @param bizDataTypeEnum 余额方向
     * @param ruleEntryId 科目条目
     * @param expr 过滤条件表达式
     * @param sysParam 系统参数
     * @param maxDate 传入的最大日期
     * @return 是否拆分
     */
    public static Boolean needSplit(BizDataTypeEnum bizDataTypeEnum, Long ruleEntryId, String expr , SysParam sysParam,Date maxDate){
        String ruleEntryIdStr = sysParam.getRuleEntryIdStr();
        // The rule entry id must appear in the configured text, checked as a substring of its
        // decimal form.
        if(ruleEntryIdStr == null || !ruleEntryIdStr.contains(String.valueOf(ruleEntryId))){
            return Boolean.FALSE;
        }
        //方向，借方、贷方不处理
        if(bizDataTypeEnum == BizDataTypeEnum.Debit ||bizDataTypeEnum == BizDataTypeEnum.Credit){
            return Boolean.FALSE;
        }

        Date minDate = sysParam.getMinDate();
        // Splitting needs a min date no later than maxDate and a positive month step; otherwise
        // the filter is kept whole.
        if (minDate == null || minDate.after(maxDate)) {
            return Boolean.FALSE;
        }
        int splitStep = sysParam.getSplitStep();
        if(splitStep <= 0){
            return Boolean.FALSE;
        }

        String maxCp = "";
        QFilter oriDateFilter = QFilter.of(expr);
        QFilter tmpFilter = null;
        //取日期字段的比较符
        if(CON_START_DATE.equals(oriDateFilter.getValue())){
            maxCp = oriDateFilter.getCP().trim();
        }else if(oriDateFilter.toString().contains(CON_START_DATE)){
            List<QFilter.QFilterNest> nests = oriDateFilter.getNests(false);
            for (QFilter.QFilterNest nest : nests) {
                tmpFilter = nest.getFilter();
                if(CON_START_DATE.equals(tmpFilter.getValue())){
                    maxCp = tmpFilter.getCP();
                    break;
                }
            }
        }else{
            return Boolean.FALSE;
        }
        // Only a strict "<" upper bound on the date is split.
        if(!"<".equals(maxCp)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 设置分表中间件分表上下文，指定sql对应的分表sharding内存变量
     * @param entityKey 实体key
     * @param bizOrgIds 核算组织/业务组织id
     * @param beginDate 开始日期
     * @param endDate 结束日期
     */
    public static void createAndSetShardingHintContext(String entityKey, Set<Long> bizOrgIds, Date beginDate, Date endDate){
        String table = null , orgField = null , dateField = null;
        // Maps known entity keys to a sharded table with its org and date columns; for any other
        // key the method returns without setting a context.
        switch (entityKey){
            case "cal_costrecord_subentity":
                table = "t_cal_calcostrecord";
                orgField = "fcostaccountid";
                dateField = "fbookdate";
                break;
            case "t_cal_costadjustbill":
                table = "t_cal_calcostrecord";
                orgField = "fcostaccount";
                dateField = "fbookdate";
                break;
            case "cal_bal"://余额表
                table = "t_cal_bal";
                orgField = "fcostaccountid";
                break;
            default:
                break;
        }
        if(table == null){
            return;
        }
        // Date hints bound the range inclusively from beginDate to endDate; cal_bal has no date
        // column, so only the org hint is set.
        if(dateField != null){
            ShardingHintContext.createAndSet(table, new HintCondition[]{new HintCondition(orgField, FilterType.in_range,bizOrgIds),
                    new HintCondition(dateField, FilterType.ge, beginDate),new HintCondition(dateField, FilterType.le, endDate)});
        }else{
            ShardingHintContext.createAndSet(table, new HintCondition[]{new HintCondition(orgField, FilterType.in_range,bizOrgIds)});
        }
    }
}
