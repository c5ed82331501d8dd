/*
 * Builds the detail reconciliation rows for one task. The constructor picks up the voucher index
 * maps shared per parameter model. execute must run first, because it sets the plan, the bill
 * orgs, the report GL config, the voucher filters and the entity group that the other methods
 * read. innerExecute walks the non-CAS entities; for each one, innerExecute4Relation queries the
 * bills, reads the voucher lines, fetches the bill-voucher links, splits them into connected
 * groups and passes the rows to saveDetail. dealOnlyHandVch writes voucher-only groups the same
 * way.
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.CommonConstant;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptBizDataQueryService;

/**
 * Shared part of the detail (bill to voucher) reconciliation. execute prepares a pass; the passes
 * write their rows, in the getDetailRelateRowMeta layout, to the "frm" app cache under
 * KEY_AI_RECDETAILDATA plus the task id, as a JSON list of field maps. Rows of bills and vouchers
 * that relate to each other form a group: pid is the rid of the group's first row, nodesize its
 * row count, and bizamt, glamt and diff its signed totals (debit positive).
 */
public abstract class AbstractDetailService {

    /**
     * Lists the column names of the detail row meta in their order. A row array's index j is
     * cached under DETAIL_FIELDS[j], so the fixed indexes used below must match this layout: 0-14
     * for the bill, 15-18 for the voucher line, 19-24 for the group and row ids, 25-26 for the
     * report voucher.
     */
    private static final String[] DETAIL_FIELDS = Arrays.stream(FRMDataSetModel.getDetailRelateRowMeta().getFields())
            .map(Field::getName).toArray(String[]::new);

    /**
     * Voucher maps of a run, keyed by its parameter model, so the passes that the outer pass creates
     * for the same model use the maps it filled.
     */
    private static final Map<ReconciliationParamModel, Object[]> VCH_MAPS = Collections
            .synchronizedMap(new WeakHashMap<>());

    /**
     * Holds the GL-side values of the reconciled row that execute and billFilters read: org, book
     * type, period, app, accounts, currency, assist groups and business assist values.
     */
    protected final RelationDataParam3 param;
    protected final ReconciliationParamModel paramModel;
    protected final FrmLogger frmLogger;
    /**
     * The vouchers of the run, read only through copies in readVouchers.
     */
    protected DataSet allVchDataSet;
    /**
     * Set at the end of execute only when a plan with details was found.
     */
    protected boolean prepared;
    /**
     * Null until execute runs; when prepared is true, its detail list is not empty.
     */
    protected BizReconPlanModel planModel;
    /** gl_voucher 分录取数字段，布局同 getVchRowMeta 的前五列 */
    protected String selector;
    /**
     * Built by execute. Org, period and book type filters are always present; account, currency,
     * assist group and nonzero side filters are added only when the parameters call for them.
     */
    protected List<QFilter> comDapFilters;
    /** 红冲配对的凭证，不参与对账 */
    protected Set<Long> reverseRelationVchIds;
    /** 报表总账凭证序号 -> 报表凭证id */
    protected final Map<Long, String> indexVchMap;
    /** 报表凭证id -> 报表总账凭证序号 */
    protected final Map<String, Long> vchIndexMap;
    /** 单据实体 -> 取数参数 */
    protected Map<String, List<BizDataParam>> group = new LinkedHashMap<>();
    /**
     * Collects the vouchers related to a bill of any entity this pass handled; innerExecute fills
     * it and getAllRelateVchIds returns it.
     */
    protected final ConcurrentHashSet<Long> allRelateVchIds = new ConcurrentHashSet<>();
    /**
     * The report GL configuration of the plan's app, set in execute. When it is not null,
     * relations come from the report GL query instead of the tracker.
     */
    private DynamicObject rptGlConfig;
    /**
     * The business orgs whose bills are queried: the task's own orgs when it has any, otherwise
     * the model's orgs.
     */
    private Set<Long> bizOrgIds;

    @SuppressWarnings("unchecked")
    protected AbstractDetailService(RelationDataParam3 param, ReconciliationParamModel paramModel, DataSet allVchDataSet) {
        this.param = param;
        this.paramModel = paramModel;
        this.allVchDataSet = allVchDataSet;
        this.frmLogger = paramModel.getFrmLogger();
        // A ReconciliationDetailService always starts new maps and registers them for its model;
        // any other pass built later for an equal model reuses them. The map is weak, so an entry
        // goes away once its model is no longer referenced.
        Object[] maps = this instanceof ReconciliationDetailService ? null : VCH_MAPS.get(paramModel);
        if (maps == null) {
            // A non-detail pass that finds no entry also registers new maps, so later passes for
            // that model share them.
            maps = new Object[] { new HashMap<Long, String>(), new HashMap<String, Long>() };
            VCH_MAPS.put(paramModel, maps);
        }
        indexVchMap = (Map<Long, String>) maps[0];
        vchIndexMap = (Map<String, Long>) maps[1];
    }

    /**
     * Prepares a pass: the task's plan and its details, the voucher selector and filters, the
     * vouchers paired by reversal, and the business-data parameters grouped by bill entity.
     * Without a plan the task is finished as having none and prepared stays false.
     */
    public void execute() {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        long orgId = param.getAcctOrgID();
        frmLogger.begin("===== prepare =====");
        // The plan is looked up by book type, accounting org, app, period and the model's plan
        // detail id.
        planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, param.getAppId(),
                param.getPeriodid(), paramModel.getPlanDetailId());
        // With no plan, or a plan without details, the task ends here with the noExecPlan result
        // and FINISHED status, written through to the database, and group stays empty.
        if (planModel == null || planModel.getDetail().isEmpty()) {
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    ReconcilationResultEnum.noExecPlan, null, TaskStatusEnum.FINISHED, null, null);
            frmLogger.end("===== prepare =====");
            return;
        }
        Set<Long> taskBizOrgIds = taskInfo.getBizOrgIds();
        // A null or empty set of task orgs falls back to the model's orgs.
        bizOrgIds = taskBizOrgIds == null || taskBizOrgIds.isEmpty() ? paramModel.getOrgIds() : taskBizOrgIds;
        rptGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());

        // A rule that maps a currency turns the model to original amounts, so the rules come first.
        DynamicObject dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
        int total = 0;
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            // planDetailAssist runs on each detail, with the accounting org, before the detail's
            // parameters are derived.
            ReconciliationUtil.planDetailAssist(detail, orgId);
            for (BizDataParam bizDataParam : ReconciliationParmUtil.getDataRuleParam(detail, dataRule,
                    detail.getAmountTypeList(), paramModel, orgId, planModel.getReconAmountType())) {
                // Parameters that need no business query are left out of both the group and the
                // step count.
                if (bizDataParam.isNeedQueryBiz()) {
                    group.computeIfAbsent(bizDataParam.getEntityKey(), k -> new ArrayList<>()).add(bizDataParam);
                    // Each kept parameter counts as one step; for example, an entity with 3
                    // parameters advances the task by 3 when innerExecute finishes it.
                    total++;
                }
            }
        }

        // Local currency selects the debitlocal and creditlocal voucher columns; otherwise
        // debitori and creditori are used.
        String amt = paramModel.isLocalCurrency() ? "local" : "ori";
        // The aliases give readVouchers fixed names; with local currency, for example, the second
        // column is entries.debitlocal aliased as debit.
        selector = "id, entries.debit" + amt + " debit, entries.credit" + amt
                + " credit, entries.account account, sourcebilltype srcentity";
        comDapFilters = new ArrayList<>(8);
        comDapFilters.add(new QFilter("org", "=", orgId));
        comDapFilters.add(new QFilter("period", "=", param.getPeriodid()));
        comDapFilters.add(new QFilter("booktype", "=", param.getAcctBookTypeID()));
        // An empty account set adds no account filter, so every account is taken.
        if (!param.getAccountIds().isEmpty()) {
            comDapFilters.add(new QFilter("entries.account", "in", param.getAccountIds()));
        }
        // A null or zero currency adds no currency filter.
        if (param.getCurrency() != null && param.getCurrency() != 0L) {
            comDapFilters.add(new QFilter("entries.currency", "=", param.getCurrency()));
        }
        if (!param.getAssgrpSet().isEmpty()) {
            comDapFilters.add(new QFilter("entries.assgrp", "in", param.getAssgrpSet()));
        }
        DetailTypeEnum detailType = paramModel.getDetailTypeEnum();
        // For DEBIT_DIFF only lines with a nonzero debit in the chosen currency are kept, for
        // example entries.debitlocal != 0; CREDIT_DIFF does the same for credit, and other detail
        // types keep all lines.
        if (detailType == DetailTypeEnum.DEBIT_DIFF || detailType == DetailTypeEnum.CREDIT_DIFF) {
            String side = detailType == DetailTypeEnum.DEBIT_DIFF ? "debit" : "credit";
            comDapFilters.add(new QFilter("entries." + side + amt, "!=", BigDecimal.ZERO));
        }
        // getReverRelation adds its own filter to the list it is given.
        reverseRelationVchIds = RelationServiceAdaptor.getReverRelation(frmLogger, new ArrayList<>(comDapFilters));

        // Only the outer detail pass sets up progress. The step total is at least 1, so a plan
        // whose parameters all need no query still has 1 step.
        if (this instanceof ReconciliationDetailService) {
            // Each parameter is one progress step.
            taskInfo.setTotalStep(Math.max(total, 1));
            taskInfo.setExedStep(0);
            // The updated TaskInfo is written back to the task cache in serialized Base64 form.
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    SerializationUtils.serializeToBase64(taskInfo));
        }
        prepared = true;
        frmLogger.end("===== prepare =====");
    }

    /**
     * Relates the bills of every entity in the group to the vouchers through the tracker (the
     * report GL where the app has one). CAS journals are left to the CAS pass.
     */
    protected void innerExecute(Map<String, List<BizDataParam>> group, TaskInfo taskInfo) {
        // One RelationParam serves every entity; only its source entity changes in each loop.
        RelationParam relationParam = initRelationParam();
        for (Map.Entry<String, List<BizDataParam>> entry : group.entrySet()) {
            // CAS entities are skipped here and add nothing to the progress.
            if (RelationServiceAdaptor.isCAS(entry.getKey())) {
                continue;
            }
            relationParam.setSourceEntity(entry.getKey());
            // Each entity's related vouchers are merged into the set for the whole pass.
            allRelateVchIds.addAll(innerExecute4Relation(entry.getValue(), relationParam, allVchDataSet));
            // Progress advances by the entity's parameter count, which matches the step total set
            // in execute.
            calcProgress(entry.getValue().size(), taskInfo);
        }
    }

    /**
     * Writes the detail rows of the bills of one entity with the vouchers they relate to, and
     * returns the ids of those vouchers. vchDataSet is read through a copy.
     */
    protected ConcurrentHashSet<Long> innerExecute4Relation(List<BizDataParam> bizDataParams,
            RelationParam relationParam, DataSet vchDataSet) {
        ConcurrentHashSet<Long> relateVchIds = new ConcurrentHashSet<>();
        String entity = relationParam.getSourceEntity();
        // With no bills for the entity, nothing is written, the vouchers are not read, and an
        // empty set is returned.
        Map<Long, Object[]> bills = queryBills(entity, bizDataParams);
        if (bills.isEmpty()) {
            return relateVchIds;
        }
        // The voucher lines are read again for each entity, from a fresh copy of the data set.
        Map<Long, List<Object[]>> vchs = readVouchers(vchDataSet);
        DataSet relation;
        // Without a report GL config, the tracker gets the bill ids as a bit set and the voucher
        // ids to consider. With one, the report GL query gets the bill ids and vchIndexMap.
        if (rptGlConfig == null) {
            LongBitSet billBitSet = BitSetFactory.createLong();
            bills.keySet().forEach(billBitSet::set);
            relation = RelationServiceAdaptor.getRelation(relationParam, frmLogger, billBitSet, vchs.keySet());
        } else {
            relation = new RptBizDataQueryService(rptGlConfig, vchIndexMap).getRelation(relationParam, frmLogger,
                    bills.keySet());
        }
        Map<Long, Set<Long>> billVchs = new HashMap<>();
        Map<Long, Set<Long>> vchBills = new HashMap<>();
        // A link is kept only when both its bill and its voucher are in this run's data; the two
        // maps hold the kept links in both directions.
        for (Row row : relation) {
            Long billId = row.getLong("sourcebillid");
            Long vchId = row.getLong("voucherid");
            if (bills.containsKey(billId) && vchs.containsKey(vchId)) {
                billVchs.computeIfAbsent(billId, k -> new LinkedHashSet<>()).add(vchId);
                vchBills.computeIfAbsent(vchId, k -> new LinkedHashSet<>()).add(billId);
                relateVchIds.add(vchId);
            }
        }
        paramModel.log(entity + ": " + bills.size() + " bills, " + relateVchIds.size() + " related vouchers");

        List<Object[]> rows = new ArrayList<>();
        Set<Long> doneBills = new HashSet<>();
        // bills keeps query order, so groups form in the order in which their first bill was
        // queried.
        for (Long start : bills.keySet()) {
            // A bill already placed in an earlier group is skipped.
            if (!doneBills.add(start)) {
                continue;
            }
            // Collects the bills and vouchers linked to this bill, directly or through each other.
            List<Long> groupBills = new ArrayList<>();
            Set<Long> groupVchs = new LinkedHashSet<>();
            // Breadth-first search: if bill A links to voucher V and V also links to bill B, then
            // A, B and V form one group even if A and B share nothing else.
            Deque<Long> queue = new ArrayDeque<>(Collections.singleton(start));
            while (!queue.isEmpty()) {
                Long billId = queue.poll();
                groupBills.add(billId);
                for (Long vchId : billVchs.getOrDefault(billId, Collections.emptySet())) {
                    // A voucher's bills are visited only when the voucher first joins the group.
                    // vchBills.get is not null here because the two maps are filled together.
                    if (groupVchs.add(vchId)) {
                        for (Long other : vchBills.get(vchId)) {
                            // A bill is marked done when it is queued, not when it is polled, so
                            // it is never queued twice.
                            if (doneBills.add(other)) {
                                queue.add(other);
                            }
                        }
                    }
                }
            }
            List<Object[]> groupRows = new ArrayList<>();
            for (Long billId : groupBills) {
                Set<Long> billVchIds = billVchs.getOrDefault(billId, Collections.emptySet());
                // A bill with no voucher still gets one row, with an empty voucher part.
                if (billVchIds.isEmpty()) {
                    groupRows.add(detailRow(bills.get(billId), null));
                }
                for (Long vchId : billVchIds) {
                    // Writes one row per bill per voucher line; for example, a bill related to a
                    // voucher with 2 lines gives 2 rows.
                    for (Object[] vch : vchs.get(vchId)) {
                        groupRows.add(detailRow(bills.get(billId), vch));
                    }
                }
            }
            // Each bill counts once, with its sign; for example, a debit bill of 100 and a credit
            // bill of 30 give 70.
            BigDecimal bizAmt = BigDecimal.ZERO;
            for (Long billId : groupBills) {
                bizAmt = bizAmt.add(signed(bills.get(billId), 13, 14));
            }
            // addGroup sums the GL side over the group's distinct vouchers.
            addGroup(rows, groupRows, bizAmt, vchs, groupVchs);
        }
        // All groups of the entity are saved in one call; the detail limit counts rows, not
        // groups.
        saveDetail(rows);
        return relateVchIds;
    }

    /**
     * The target is always gl_voucher and the source entity is left to the caller. bizOrgIds comes
     * from execute, so execute must have run.
     */
    protected RelationParam initRelationParam() {
        RelationParam relationParam = new RelationParam();
        relationParam.setTargetEntity("gl_voucher");
        relationParam.setAcctOrgId(param.getAcctOrgID());
        relationParam.setPeriodId(param.getPeriodid());
        relationParam.setBizOrgIds(bizOrgIds);
        return relationParam;
    }

    /**
     * Only the step argument is given; every other status argument is passed as null.
     */
    protected void calcProgress(int step, TaskInfo taskInfo) {
        AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, null,
                step, null);
    }

    /**
     * Writes one group per voucher that no bill relates to. vchDataSet may be null.
     */
    protected void dealOnlyHandVch(DataSet vchDataSet) {
        // A null data set gives an empty map, and saveDetail then writes nothing.
        Map<Long, List<Object[]>> vchs = readVouchers(vchDataSet);
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<Long, List<Object[]>> entry : vchs.entrySet()) {
            List<Object[]> groupRows = new ArrayList<>();
            for (Object[] vch : entry.getValue()) {
                // Voucher-only rows have no bill columns and bizAmt is zero, so diff is the
                // negative of the voucher total; for example, a 50 debit voucher gives diff -50.
                groupRows.add(detailRow(null, vch));
            }
            addGroup(rows, groupRows, BigDecimal.ZERO, vchs, Collections.singleton(entry.getKey()));
        }
        saveDetail(rows);
    }

    /**
     * Moves the CAS journal entities out of the group and returns them.
     */
    protected Map<String, List<BizDataParam>> getCasBizDataParam(Map<String, List<BizDataParam>> group) {
        // The moved entries keep the group's order. Removing them through the iterator avoids a
        // ConcurrentModificationException while walking the map.
        Map<String, List<BizDataParam>> casBizDataParam = new LinkedHashMap<>();
        Iterator<Map.Entry<String, List<BizDataParam>>> iterator = group.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<BizDataParam>> entry = iterator.next();
            if (RelationServiceAdaptor.isCAS(entry.getKey())) {
                casBizDataParam.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        return casBizDataParam;
    }

    /**
     * Relates this run's rows to the plan detail: the rows kept under the plan detail id are
     * replaced by the task's rows.
     */
    protected void relation(String taskId, Long planDetailId) {
        // The rows under the plan detail id are removed even when the task has none, which leaves
        // the plan detail with no rows.
        String rows = AppCacheHelper.getResultCache(CommonConstant.KEY_AI_RECDETAILDATA + taskId);
        AppCacheHelper.removeResultCache(CommonConstant.KEY_AI_RECDETAILDATA + planDetailId);
        if (rows != null) {
            AppCacheHelper.putResultCache(CommonConstant.KEY_AI_RECDETAILDATA + planDetailId, rows);
        }
    }

    /**
     * Returns the field itself, so callers see later additions.
     */
    public Set<Long> getAllRelateVchIds() {
        return allRelateVchIds;
    }

    /**
     * Bills of the entity under the parameters, keyed by bill id, as the first 15 detail columns.
     * A bill's amount is summed over its rows and parameters, credit rules counting negative;
     * bizdc is the sign of the sum and billamount its size.
     */
    private Map<Long, Object[]> queryBills(String entity, List<BizDataParam> bizDataParams) {
        Map<Long, Object[]> bills = new LinkedHashMap<>();
        // The entity type serves both the amount handle's context and the bill filter formula.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        SingleTaskContext context = new SingleTaskContext();
        context.setSrcEntityType(entityType);
        for (BizDataParam bizDataParam : bizDataParams) {
            BizDataSourceConfig config = bizDataParam.getSourceConfig();
            // The variables of the amount expression decide the extra select columns.
            AmountGetHandle amountHandle = new AmountGetHandle(context, config.getAmountExp());
            StringBuilder select = new StringBuilder("id, billno, ").append(bizDataParam.getBizOrgField()).append(" billorg");
            Map<String, String> dic = new HashMap<>();
            for (IVariableMode var : amountHandle.getVars()) {
                // The variables get the aliases amtvar0, amtvar1 and so on, in order. dic maps
                // each variable's own name to its alias and is passed with the row to
                // GetVchFldValue.
                String alias = "amtvar" + dic.size();
                // Source-bill fields are selected by their full property path; other variables are
                // selected by their own text.
                String field = var instanceof SourceBillFieldMode ? ((SourceBillFieldMode) var).getFullPropName() : var.getVar();
                select.append(", ").append(field).append(' ').append(alias);
                dic.put(var.getVar(), alias);
            }
            String currencyField = bizDataParam.getCurrencyField();
            if (StringUtils.isNotEmpty(currencyField)) {
                select.append(", ").append(currencyField).append(" currency");
            }
            try (DataSet ds = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), entity,
                    select.toString(), billFilters(entityType, bizDataParam).toArray(new QFilter[0]), null)) {
                // Rules of the Credit type count negative; all other types count positive.
                BigDecimal dc = BizDataTypeEnum.Credit == config.getType() ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                for (Row row : ds) {
                    Object value = amountHandle.GetVchFldValue(row, dic);
                    // A null amount counts as zero; the value is parsed through its text, so any
                    // numeric type is accepted.
                    BigDecimal amount = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
                    // A bill found again, in another row or under another parameter, reuses its
                    // array, so its amount adds up.
                    Object[] bill = bills.computeIfAbsent(row.getLong("id"), id -> new Object[15]);
                    bill[0] = StringUtils.isNotEmpty(currencyField) ? row.getLong("currency") : null;
                    bill[1] = row.getLong("billorg");
                    bill[10] = entity;
                    bill[11] = row.getLong("id");
                    bill[12] = row.getString("billno");
                    // signed returns zero for a new array. For example, debit rows of 100 and 40
                    // plus a credit parameter giving 30 end with sign 1 and amount 110; a sum of
                    // -10 gives sign -1 and amount 10, and a zero sum counts as positive.
                    BigDecimal sum = signed(bill, 13, 14).add(amount.multiply(dc));
                    bill[13] = sum.signum() < 0 ? -1 : 1;
                    bill[14] = sum.abs();
                }
            }
        }
        return bills;
    }

    private List<QFilter> billFilters(MainEntityType entityType, BizDataParam bizDataParam) {
        BizDataSourceConfig config = bizDataParam.getSourceConfig();
        // Starts from a new list, so adding filters leaves the configured list as it is.
        List<QFilter> filters = new ArrayList<>(config.getBillFilters());
        filters.add(new QFilter(bizDataParam.getBizOrgField(), "in", bizOrgIds));
        // A period field comes first. Only without one is the business date matched, inclusively,
        // against the period's begin and end dates; with neither field, no period filter is added.
        if (StringUtils.isNotEmpty(config.getPeriodField())) {
            filters.add(new QFilter(config.getPeriodField(), "=", param.getPeriodid()));
        } else if (StringUtils.isNotEmpty(config.getBizDateField())) {
            // The period is loaded from the bd_period cache with only its two dates.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(param.getPeriodid(), "bd_period",
                    "begindate,enddate");
            filters.add(new QFilter(config.getBizDateField(), ">=", period.getDate("begindate")));
            filters.add(new QFilter(config.getBizDateField(), "<=", period.getDate("enddate")));
        }
        CRCondition billFilter = config.getBillFilter();
        // A null bill filter or a blank formula adds nothing.
        String formula = billFilter == null ? null : billFilter.buildFullFormula(entityType);
        if (StringUtils.isNotBlank(formula)) {
            filters.add(QFilter.of(formula));
        }
        String currencyField = bizDataParam.getCurrencyField();
        // Currency filtering needs both a currency field and at least one currency id.
        if (StringUtils.isNotEmpty(currencyField) && !bizDataParam.getCurrencyIds().isEmpty()) {
            filters.add(new QFilter(currencyField, "in", bizDataParam.getCurrencyIds()));
        }
        // The business assist values of the reconciled row.
        for (Map.Entry<String, Set<Long>> assist : param.getBizAssistMap().entrySet()) {
            // Assist types with no mapped property in the config, or with no values, are ignored.
            String prop = config.getFilterPropMap().get(assist.getKey());
            if (prop != null && !assist.getValue().isEmpty()) {
                filters.add(new QFilter(prop, "in", assist.getValue()));
            }
        }
        return filters;
    }

    /**
     * Voucher lines by voucher id, each as {account, vchid, vchdc, glamount, rptvchid, rptvchno}.
     * A report GL voucher's vchid is its report id.
     */
    private Map<Long, List<Object[]>> readVouchers(DataSet vchDataSet) {
        Map<Long, List<Object[]>> vchs = new LinkedHashMap<>();
        // A null data set gives an empty map.
        if (vchDataSet == null) {
            return vchs;
        }
        // Only the copy is iterated and closed; vchDataSet itself is not iterated here.
        try (DataSet ds = vchDataSet.copy()) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                BigDecimal debit = row.getBigDecimal("debit");
                // A line counts as debit when its debit is not null and not zero. Otherwise its
                // credit becomes the amount, with sign -1; for example, debit 0 and credit 80 give
                // sign -1 and amount 80. A null credit leaves the amount null, which signed treats
                // as zero.
                boolean isDebit = debit != null && debit.signum() != 0;
                // Lines group under their voucher id in data-set order. vchid is the report id
                // from indexVchMap when one is known, otherwise the id as text.
                vchs.computeIfAbsent(id, k -> new ArrayList<>()).add(new Object[] { row.getLong("account"),
                        indexVchMap.getOrDefault(id, String.valueOf(id)), isDebit ? 1 : -1,
                        isDebit ? debit : row.getBigDecimal("credit"), row.getString("rptvchid"),
                        row.getString("rptvchno") });
            }
        }
        return vchs;
    }

    /**
     * Builds a full-width row: the bill values go to 0-14, the first four voucher values to 15-18,
     * and the report voucher id and number to 25 and 26. Either part may be null; its columns then
     * stay null.
     */
    private static Object[] detailRow(Object[] bill, Object[] vch) {
        Object[] row = new Object[DETAIL_FIELDS.length];
        if (bill != null) {
            System.arraycopy(bill, 0, row, 0, bill.length);
        }
        if (vch != null) {
            System.arraycopy(vch, 0, row, 15, 4);
            row[25] = vch[4];
            row[26] = vch[5];
        }
        return row;
    }

    /**
     * Returns zero when the amount is null, otherwise the amount, negated when the sign column is
     * negative; for example, a voucher line with sign -1 and amount 80 read at indexes 2 and 3
     * gives -80.
     */
    private static BigDecimal signed(Object[] values, int dcIndex, int amountIndex) {
        BigDecimal amount = (BigDecimal) values[amountIndex];
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        return ((Integer) values[dcIndex]) < 0 ? amount.negate() : amount;
    }

    /**
     * Adds a group's rows with its totals; pid holds the index of the group's first row until
     * saveDetail turns it into that row's rid.
     */
    private static void addGroup(List<Object[]> rows, List<Object[]> groupRows, BigDecimal bizAmt,
            Map<Long, List<Object[]>> vchs, Set<Long> groupVchs) {
        // Adds every line of each distinct voucher in the group once.
        BigDecimal glAmt = BigDecimal.ZERO;
        for (Long vchId : groupVchs) {
            for (Object[] vch : vchs.get(vchId)) {
                glAmt = glAmt.add(signed(vch, 2, 3));
            }
        }
        // head is the index the group's first row will have in rows; saveDetail turns it into a
        // 1-based position in the cached list.
        int head = rows.size();
        for (Object[] row : groupRows) {
            // Every row of the group carries the same totals; for example, bizAmt 70 and glAmt 80
            // give diff -10 on each row.
            row[19] = bizAmt;
            row[20] = glAmt;
            row[21] = bizAmt.subtract(glAmt);
            // Index 22 holds pid and index 24 nodesize; index 23, rid, is left for saveDetail.
            row[22] = head;
            row[24] = groupRows.size();
            rows.add(row);
        }
    }

    /**
     * Appends rows to the task's cached detail while the task's detail limit allows; rows past it
     * are dropped and the task is marked as not showing all detail.
     */
    @SuppressWarnings("unchecked")
    private void saveDetail(List<Object[]> rows) {
        String taskId = String.valueOf(paramModel.getTaskInfo().getId());
        int limit = RelationDataParam3.getDetailLimit();
        // rest is how many rows the task may still store under the limit.
        int rest = AppCacheHelper.getDetailRestCount(taskId, limit);
        // With no rows, or with the limit used up, nothing is written and the counter stays as it
        // is.
        if (rows.isEmpty() || rest <= 0) {
            return;
        }
        // The counter drops by the full batch size, so it can go below zero, which also stops
        // later calls.
        AppCacheHelper.updateDetailRestCount(taskId, limit, rest - rows.size());
        String key = CommonConstant.KEY_AI_RECDETAILDATA + taskId;
        // New rows are appended to whatever earlier batches of the task already cached, read back
        // from JSON.
        String cached = AppCacheHelper.getResultCache(key);
        List<Object> all = cached == null ? new ArrayList<>()
                : (List<Object>) SerializationUtils.fromJsonString(cached, List.class);
        // rid and pid are 1-based positions in the whole cached list. For example, with 5 rows
        // cached, offset is 6: the batch's first row gets rid 6, and a group starting at batch
        // index 2 gets pid 8.
        int offset = all.size() + 1;
        // At most rest rows are written and the rest of the batch is dropped.
        for (int i = 0; i < Math.min(rest, rows.size()); i++) {
            Object[] row = rows.get(i);
            // A group's first row comes before its other rows, so the row that pid points to is
            // always among the rows written.
            row[22] = (long) offset + (Integer) row[22];
            row[23] = (long) offset + i;
            Map<String, Object> map = new LinkedHashMap<>();
            // Each row becomes a map keyed by the detail column names, in meta order.
            for (int j = 0; j < DETAIL_FIELDS.length; j++) {
                map.put(DETAIL_FIELDS[j], row[j]);
            }
            all.add(map);
        }
        // The whole list is written back as one JSON string under the task's key.
        AppCacheHelper.putResultCache(key, SerializationUtils.toJsonString(all));
    }
}
