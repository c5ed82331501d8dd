/*
 * Builds reconciliation plan models and answers the org, account, assist-dimension and base-data
 * lookups they need. loadPlanModel turns a stored scheme into a BizReconPlanModel with one detail
 * per row of its three entry grids. getPlanModel picks the best enabled scheme for a book type,
 * org and app, then remaps each detail's accounts to the version valid in the period.
 * planDetailAssist finishes one detail, guarded by its dealAssist flag: for assist-type details it
 * calls getAssActTypes, which caches the flex fields that setAssistValueRange later reads. Four
 * private per-thread maps carry cached lookups across calls on one thread; the other methods are
 * query and merge helpers.
 */
package kd.fi.frm.common.util;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.asstdimaptype.AsstDimMapLoader;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.cache.gl.CacheKey;
import kd.fi.frm.common.cache.gl.CacheModule;
import kd.fi.frm.common.cache.gl.LocalCacheHelper;
import kd.fi.frm.common.cache.gl.ThreadCacheKey;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.CheckBoxEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.AccountAssistInfo;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * Holds only static helpers. Implementing ReconciliationFormConstant lets the code use that
 * interface's constants without qualification.
 */
public class ReconciliationUtil implements ReconciliationFormConstant {
    private static final Log logger = LogFactory.getLog(ReconciliationUtil.class);
    private static final String ENTITY_BOS_STRUCTURE = "bos_org_structure";
    private static final String KEY_AI_BOOKTYPEORG = "ai_booktype_toporg";
    private static final String KEY_AI_DIMCONFIG = "frm_rec_dimconfig";
    /**
     * Captures the text between "leafid[" and the nearest following "]", without the brackets. The
     * lookbehind and lookahead keep the delimiters out of the match, and the lazy quantifier stops
     * at the first "]", so "leafid[a]+leafid[b]" gives "a" and "b" rather than one long match. The
     * patterns below follow the same scheme for their own function names.
     */
    public static final String REGX_AI_LEAFIDPATTERM = "(?<=leafid\\[)(.+?)(?=\\])";
    public static final String REGX_AI_BASEDATA_ID_PATTERN = "(?<=getbasedataid\\[)(.+?)(?=\\])";
    public static final String REGX_AI_ASSISTANTDATA_ID_PATTERN = "(?<=getassistantdataid\\[)(.+?)(?=\\])";
    public static final String REGX_AI_BASEDATA_ID_BY_ASSISTANT_PATTERN = "(?<=getbasedataidbyassistant\\[)(.+?)(?=\\])";
    /**
     * Captures what sits inside "trim(EMPTY_TO_TEXT(" up to the first "))".
     */
    public static final String REGX_AI_IS_NULL_PATTERN = "(?<=trim\\(EMPTY_TO_TEXT\\()(.+?)(?=\\)\\))";
    public static final String REGX_AI_LEAFIDPREFIX_QUOTE = "'leafid[";
    public static final String REGX_AI_BASEDATA_ID_PREFIX_QUOTE = "'getbasedataid[";
    public static final String REGX_AI_ASSISTANTDATA_ID_PREFIX_QUOTE = "'getassistantdataid[";
    public static final String REGX_AI_BASEDATA_ID_BY_ASSISTANT_PREFIX_QUOTE = "'getbasedataidbyassistant[";
    public static final String REGX_AI_LEAFPATTERM = "(?<=leaf\\[)(.+?)(?=\\])";
    public static final String REGX_AI_BASEDATA_PATTERN = "(?<=getbasedata\\[)(.+?)(?=\\])";
    /**
     * Captures the argument of "balanceperiod(" up to the first ")".
     */
    public static final String REGX_AI_SPLIT_PERIOD_PATTERN = "(?<=balanceperiod\\()(.+?)(?=\\))";
    public static final String REGX_AI_LEAPREFIX_QUOTE = "'leaf[";
    public static final String REGX_AI_BASEDATA_REFIX_QUOTE = "'getbasedata[";
    public static final String REGX_AI_EMPTY_TO_TEXT_QUOTE = "trim(EMPTY_TO_TEXT(";

    /**
     * The same column list is written out literally in both leaf-account queries of
     * getLeafAccountByLongNumber.
     */
    public static final String SIMP_ACCT_SELECTOR = "id,masterid,longnumber,dc";

    public static final String REGX_AI_LEAFID_FUNCTION_TYPE = "leafid";
    public static final String REGX_AI_BASEDATA_ID_FUNCTION_TYPE = "getbasedataid";
    public static final String REGX_AI_BASEDATA_ID_BY_ASSISTANT_FUNCTION_TYPE = "getbasedataidbyassistant";
    public static final String TMP_BASE_DATA_ID_FLAG = "tmpBaseDataId_";

    /**
     * Starts from the cached plan model and changes it in place. It sets the org, can narrow the
     * details to one entry, and swaps every account id for the id of the same-numbered account
     * that is valid at the period end for this table and org. An id with no current-version match
     * stays as it is, so a detail never loses accounts in this step.
     */
    public static BizReconPlanModel getReconciliationPlanById(Long recPlanId, Long periodId, Long acctTableId, Long orgId,
                                                              Long planDetailId) {
        BizReconPlanModel recplanModel = ReconModelCacheHelper.getPlanModel(recPlanId.toString());
        recplanModel.setOrgId(orgId);
        // 科目映射
        Set<Long> allAccountIdSet = new HashSet<>(20);
        List<BizReconPlanDetailModel> details = recplanModel.getDetail();

        // A null planDetailId keeps every detail. A non-matching id leaves the model with an empty
        // detail list.
        if (planDetailId != null) {
            details = recplanModel.getDetail().stream().filter(detailModel -> planDetailId.equals(detailModel.getId()))
                    .collect(Collectors.toList());
            recplanModel.setDetail(details);
        }

        for (BizReconPlanDetailModel detailModel : details) {
            allAccountIdSet.addAll(detailModel.getAccountIds());
        }
        // Uses one lookup over the union of all kept details' accounts instead of one lookup per
        // detail. The set size is passed only as a capacity hint.
        Map<Long, Long> accountRelation = getAccountRelation(allAccountIdSet, allAccountIdSet.size(), periodId, acctTableId, orgId);
        for (BizReconPlanDetailModel detailModel : details) {
            Set<Long> oriAccountIds = detailModel.getAccountIds();
            Set<Long> vmapAccountIds = new HashSet<>(oriAccountIds.size());
            for (Long actId : oriAccountIds) {
                // Falls back to the original id when no account of the same number exists in the
                // period's table version.
                if (accountRelation.containsKey(actId)) {
                    vmapAccountIds.add(accountRelation.get(actId));
                } else {
                    vmapAccountIds.add(actId);
                }
            }
            detailModel.setAccountIds(vmapAccountIds);
            // Because unmatched ids are kept, hasAccount here is true exactly when the detail had
            // any accounts to begin with.
            if (AssistTypeEnum.Assist == detailModel.getAssistType()) {
                detailModel.setHasAccount(vmapAccountIds.size() != 0);
            }

        }

        return recplanModel;

    }

    /**
     * Reads the scheme through the entity cache and copies the header fields. It then turns each
     * entry grid into details in a fixed order: modularentryentity rows become Acct details,
     * assistentry rows become Asstact details, and basedataentry rows become Assist details. The
     * header balance basis is the default for every detail.
     */
    public static BizReconPlanModel loadPlanModel(Long planId) {
        BizReconPlanModel recplanModel = new BizReconPlanModel();
        // step0.加载对账方案
        QFilter idFilter = new QFilter("id", "=", planId);
        DynamicObject recPlan = BusinessDataServiceHelper.loadSingleFromCache("frm_reconciliation_scheme", new QFilter[] { idFilter });

        recplanModel.setId(recPlan.getLong("id"));

        String bizappid = recPlan.getString(FrmStringUtil.id("bizapp"));
        long orgid = recPlan.getLong(FrmStringUtil.id("org"));
        long accoutTableid = recPlan.getLong(FrmStringUtil.id("accounttable"));
        recplanModel.setAppId(bizappid);
        recplanModel.setOrgId(orgid);

        // This header value is the fallback for each row's own balance basis below.
        BalanceBasisEnum headBalanceBasis = BalanceBasisEnum.getEnum(recPlan.getInt("balancebasis"));
        recplanModel.setBalanceBasis(headBalanceBasis);

        ReconAmountTypeEnum reconAmountType = ReconAmountTypeEnum.getEnum(recPlan.getInt("reconamounttype"));
        recplanModel.setReconAmountType(reconAmountType);

        DynamicObject dataRule = recPlan.getDynamicObject("reconciliactionconfig");
        if (dataRule != null) {
            recplanModel.setRuleId(dataRule.getLong("id"));
        }

        recplanModel.setCloseParam(recPlan.getBoolean("closeparam"));

        recplanModel.setAccoutTableId(accoutTableid);

        List<BizReconPlanDetailModel> recPlanDetailModel = new ArrayList<>();
        recplanModel.setDetail(recPlanDetailModel);

        DynamicObjectCollection tab1Entry = recPlan.getDynamicObjectCollection("modularentryentity");
        if (tab1Entry.size() > 0) {
            DynamicObjectCollection fieldmapEntrys = recPlan.getDynamicObjectCollection("fieldmapentry");
            Long accountId = null;
            for (DynamicObject modular : tab1Entry) {
                BizReconPlanDetailModel detailModel = new BizReconPlanDetailModel();
                detailModel.setAssistType(AssistTypeEnum.Acct);
                detailModel.setId(modular.getLong("id"));
                detailModel.setViewDetail(modular.getBoolean("viewdetail"));
                String balanceBasis = modular.getString("balancebasis1");
                // A row's own balance basis counts only when the scheme reconciles
                // DEBIT_CREDIT_CLOSE and the row value is non-empty; otherwise the header basis
                // applies. A non-numeric row value would make Integer.valueOf throw
                // NumberFormatException.
                if (ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType && !StringUtils.isEmpty(balanceBasis)) {
                    detailModel.setBalanceBasis(BalanceBasisEnum.getEnum(Integer.valueOf(balanceBasis)));
                } else {
                    detailModel.setBalanceBasis(headBalanceBasis);
                }
                detailModel.setAssistType(AssistTypeEnum.Acct);
                DynamicObjectCollection accounts = modular.getDynamicObjectCollection("accounts");
                Set<Long> accountIdSet = new HashSet<>(accounts.size());
                for (DynamicObject acct : accounts) {
                    // Each row of the multi-select account field holds the chosen account in
                    // fbasedataid. A set collapses any repeats.
                    accountId = ((DynamicObject) acct.get("fbasedataid")).getLong("id");
                    accountIdSet.add(accountId);
                }
                detailModel.setAccountIds(accountIdSet);

                DynamicObjectCollection amountTypes = modular.getDynamicObjectCollection("amounttype");
                List<Long> amountTypeList = getBaseDataIdList(amountTypes);
                detailModel.setAmountTypeList(amountTypeList);

                // Counts the dimensions of this detail. The GL index takes the value before the
                // increment and the business index the value after it, so the first key gets GL 0
                // and business 1, the second GL 1 and business 2.
                int assistIndex = 0;

                // When this JSON tag is present it is the only source of dimension indexes for the
                // detail, and the fieldmapentry-driven branch below is skipped.
                String assistFilter = modular.getString("assistfilterinfo_tag");
                if (StringUtils.isNotEmpty(assistFilter)) {
                    detailModel.setAssistFilterInfoTag(assistFilter);
                    // Expects a JSON array of objects, each mapping an assist key such as
                    // "1.bos_org" to a list of ids. Each object is one filter group, and
                    // planDetailAssist expands those groups later.
                    List<Map> entryData = JSONArray.parseArray(assistFilter, Map.class);
                    
                    for (Map<String, List> rowData : entryData) {
                        for (Map.Entry<String, List> entry : rowData.entrySet()) {
                            // 过滤辅助核算对象的基础资料映射信息
                            Set<Long> assistIdSet = entry.getValue().stream().mapToLong(d -> Long.parseLong(d.toString())).boxed().collect(Collectors.toSet());
                            // A key with an empty id list gets no index.
                            if (assistIdSet.isEmpty()) {
                                continue;
                            }
                            
                            // A key that repeats in a later group keeps the index from its first
                            // appearance.
                            if(detailModel.getGlAssistIndexMap().containsKey(entry.getKey())){
                                continue;
                            }

                            detailModel.getGlAssistIndexMap().put(entry.getKey(), assistIndex++);
                            detailModel.getBizAssistIndexMap().put(entry.getKey(), assistIndex);

                        }
                    }
                    
                } else {
                	
    				// 构建资料过滤条件，配置了条件的进行过滤
    				for (DynamicObject fieldmapEntry : fieldmapEntrys) {
    					// Each fieldmapentry row names one dimension: the entity, the field on
    					// this row that holds its chosen values, and the data type that decides
    					// where those values live.
    					String entityId = fieldmapEntry.getString("entityid");
    					String fieldKey = fieldmapEntry.getString("fieldkey");
    					String bdtype = fieldmapEntry.getString("datatype");
    					List<DynamicObject> assits = null;
    					// Base-data dimensions read a multi-select field on the row named by
    					// fieldKey. Other types take the acctassistentry rows whose assistfield
    					// equals fieldKey.
    					if (AssistDataType.isBaseDataType(bdtype)) {
    						assits = modular.getDynamicObjectCollection(fieldKey);
    					} else {
    						DynamicObjectCollection acctassistentry = modular.getDynamicObjectCollection("acctassistentry");
    						assits = acctassistentry.stream().filter(dyn -> fieldKey.equals(dyn.getString("assistfield")))
    								.collect(Collectors.toList());
    					}
    					// A dimension with no chosen values places no filter and takes no index.
    					if (assits.isEmpty()) {
    						continue;
    					}
    
    					// 过滤辅助核算对象的基础资料映射信息
    					Set<Long> assitSet = getBaseDataIdSet(assits, bdtype);
    					// A currency dimension becomes the detail's currency filter and does not
    					// use up an assist index.
    					if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equals(entityId)) {
    						detailModel.setCurrencyIds(assitSet);
    					} else {
                        	
                        	detailModel.getGlAssistIndexMap().put(AssistDataType.makeAssistKey(bdtype, entityId), assistIndex++);
                        	detailModel.getBizAssistIndexMap().put(AssistDataType.makeAssistKey(bdtype, entityId), assistIndex);
                        	
                            // planDetailAssist later expands these ids through masterid into a
                            // filter.
                            detailModel.getFirstTabAssistInfoList().add(new AccountAssistInfo(bdtype, entityId, assitSet));
                        }
    
    				}
    			}	

                // The direction is read from balancedc1 for this grid; the other grids use
                // balancedc2 and balancedc3.
                detailModel.setBalanceDc(BalanceDcEnum.getEnum(modular.getString("balancedc1")));
                recPlanDetailModel.add(detailModel);
            }
        }

        // 对账条件 - 核算项目
        DynamicObjectCollection tab2Entry = recPlan.getDynamicObjectCollection("assistentry");
        // Asstact details are built from assistentry rows. Each row has exactly one account and a
        // JSON list of assist-type conditions.
        if (tab2Entry.size() > 0) {
            for (DynamicObject entryRow : tab2Entry) {
                BizReconPlanDetailModel detailModel = new BizReconPlanDetailModel();
                detailModel.setId(entryRow.getLong("id"));
                detailModel.setViewDetail(entryRow.getBoolean("viewdetail1"));
                String balanceBasis = entryRow.getString("balancebasis2");
                if (ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType && !StringUtils.isEmpty(balanceBasis)) {
                    detailModel.setBalanceBasis(BalanceBasisEnum.getEnum(Integer.valueOf(balanceBasis)));
                } else {
                    detailModel.setBalanceBasis(headBalanceBasis);
                }

                detailModel.setAssistType(AssistTypeEnum.Asstact);
                DynamicObject acct = entryRow.getDynamicObject("tab1_account");
                // Collections.singleton is immutable. Code that changes the accounts must replace
                // the set, as getReconciliationPlanById does, and not add to it.
                detailModel.setAccountIds(Collections.singleton(acct.getLong("id")));

                DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection("amounttype1");
                List<Long> amountTypeList = getBaseDataIdList(amountTypes);
                detailModel.setAmountTypeList(amountTypeList);

                detailModel.setBalanceDc(BalanceDcEnum.getEnum(entryRow.getString("balancedc2")));
                detailModel.setIgnoreEmpty(entryRow.getBoolean("ignoreempty"));

                String asstTypeCondStr = entryRow.getString("mulassistinfo_tag");
                List<MulassistConfigModel> asstTypeCondList = null;

                // A parse failure is rethrown as a KDBizException that carries only the localized
                // message.
                try {
                    asstTypeCondList = JSONUtils.cast(asstTypeCondStr, List.class, MulassistConfigModel.class);
                } catch (IOException e) {
                    throw new KDBizException(ResManager.loadKDString("对账方案解析异常。", "ReconciliationUtil_02", "fi-frm-common"));
                }

                detailModel.setAsstTypeCondList(asstTypeCondList);
                // Reads the business-side assist filters of the row from bizassistinfo_tag.
                setBizAssistFilter(entryRow, "bizassistinfo_tag", detailModel);
                recPlanDetailModel.add(detailModel);
            }
        }

        // 对账条件 - 核算维度
        DynamicObjectCollection tab3Entry = recPlan.getDynamicObjectCollection("basedataentry");
        // Assist details come from basedataentry rows. These take their accounts from a
        // multi-select field and use the fields suffixed with 2 or 3.
        if (tab3Entry.size() > 0) {
            for (DynamicObject entryRow : tab3Entry) {
                BizReconPlanDetailModel detailModel = new BizReconPlanDetailModel();
                detailModel.setAssistType(AssistTypeEnum.Assist);
                detailModel.setId(entryRow.getLong("id"));
                detailModel.setViewDetail(entryRow.getBoolean("viewdetail2"));
                String balanceBasis = entryRow.getString("balancebasis3");
                if (ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType && !StringUtils.isEmpty(balanceBasis)) {
                    detailModel.setBalanceBasis(BalanceBasisEnum.getEnum(Integer.valueOf(balanceBasis)));
                } else {
                    detailModel.setBalanceBasis(headBalanceBasis);
                }

                DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection("amounttype2");
                List<Long> amountTypeList = getBaseDataIdList(amountTypes);
                detailModel.setAmountTypeList(amountTypeList);

                DynamicObjectCollection accounts = entryRow.getDynamicObjectCollection("assistacct");
                Set<Long> accountIdSet = new HashSet<>(accounts.size());
                for (DynamicObject acct : accounts) {
                    long accountId = ((DynamicObject) acct.get("fbasedataid")).getLong("id");
                    accountIdSet.add(accountId);
                }

                String asstTypeCondStr = entryRow.getString("mulassist2info_tag");
                List<MulassistConfigModel> asstTypeCondList = null;

                try {
                    asstTypeCondList = JSONUtils.cast(asstTypeCondStr, List.class, MulassistConfigModel.class);
                } catch (IOException e) {
                    throw new KDBizException(ResManager.loadKDString("对账方案解析异常。", "ReconciliationUtil_02", "fi-frm-common"));
                }
                detailModel.setAsstTypeCondList(asstTypeCondList);
                detailModel.setAccountIds(accountIdSet);
                detailModel.setIgnoreEmpty(entryRow.getBoolean("ignoreempty2"));
                setBizAssistFilter(entryRow, "bizassist2info_tag", detailModel);

                detailModel.setBalanceDc(BalanceDcEnum.getEnum(entryRow.getString("balancedc3")));

                recPlanDetailModel.add(detailModel);
            }
        }

        return recplanModel;
    }

    /**
     * Resolves an assist dimension mapping type, found by masterid among the records the org may
     * use, into the set of business dimension keys it maps to. A mapping that cannot be found
     * gives an empty set, and planDetailAssist then skips that condition.
     */
    private static Set<String> getAsstTypeMappingAssists(long orgId, long assistMappingId) {
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype", orgId);
        DynamicObject assistMappingDyn = BusinessDataServiceHelper.loadSingleFromCache("ai_asstdimmaptype", new QFilter[] { baseDataFilter,
                new QFilter("masterid", QCP.equals, assistMappingId) });

        if (assistMappingDyn == null) {
            logger.warn("核算维度映射[]不存在或当前组织不可使用，需检查对账方案和维度映射配置", assistMappingId);
            return Collections.emptySet();
        }
        AsstDimMapType asstDimMapType = AsstDimMapLoader.loadAsstdimmaptype(assistMappingDyn.getLong("id"));

        Set<String> assistDimSet = new HashSet<>(asstDimMapType.fieldMapEntrys.size());
        for (AccountMapTypeFieldMapEntry fieldMapEntry : asstDimMapType.fieldMapEntrys) {
            // The stored data type is shifted by one before it forms the key: "0" + 1 gives 1, so
            // an entity "bd_material" yields the key built from "1" and "bd_material".
            String bizDimKey = AssistDataType.makeAssistKey(Integer.parseInt(fieldMapEntry.getDataType()) + 1 + "", fieldMapEntry.getEntityid());
            assistDimSet.add(bizDimKey);
        }
        return assistDimSet;

    }

    /**
     * Turns a JSON list of {assistId, conditionTag} objects into one map from assist key to
     * condition. It stores that map as a single-element list, so all its conditions form one
     * group. An empty or missing tag leaves the detail as it was.
     */
    private static void setBizAssistFilter(DynamicObject modular, String fieldName, BizReconPlanDetailModel recPlanDetil) {

        String bizAssistJson = modular.getString(fieldName);
        if (StringUtils.isNotEmpty(bizAssistJson)) {
            List<Map<String, String>> bizAssistList = (List<Map<String, String>>) SerializationUtils.fromJsonString(bizAssistJson, List.class);
            Map<String, String> bizAssist = new HashMap<>(bizAssistList.size());
            for (Map<String, String> map : bizAssistList) {
                String assistId = map.get("assistId");
                // A bare entity id is taken as base data and gets the "1." type prefix, so
                // "bd_material" becomes "1.bd_material".
                if (!assistId.contains(".")) {
                    assistId = "1." + assistId;
                }
                bizAssist.put(assistId, map.get("conditionTag"));
            }
            // 构建业务辅助核算过滤
            // 构建组合过滤条件之间 或 的逻辑
            List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>(1);
            bizFilterAssistMapList.add(bizAssist);
            recPlanDetil.setBizFilterAssistMapList(bizFilterAssistMapList);
        }
    }

    /**
     * Runs two queries. The first reads the number of each given account. The second finds
     * accounts in the target table, valid at the period end, usable by the org and sharing one of
     * those numbers. The result maps each given id to the matching current id. If two given ids
     * share a number, accountMap keeps the last one read, so only that one gets an entry.
     */
    private static Map<Long, Long> getAccountRelation(Set<Long> allAccountIdSet, int accountSize, Long periodId, Long acctTableId, Long orgId) {
        // 查询科目编码
        QFilter accountIdFilter = new QFilter("id", QCP.in, allAccountIdSet);
        Map<String, Long> accountMap = new HashMap<String, Long>(accountSize);
        Set<String> accountNumberSet = new HashSet<String>(accountSize);
        try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number",
                new QFilter[] { accountIdFilter }, null)) {
            while (accountDataSet.hasNext()) {
                Row row = accountDataSet.next();
                accountMap.put(row.getString("number"), row.getLong("id"));
                accountNumberSet.add(row.getString("number"));
            }
        }
        // 按科目表、期间有效日期、组织可用范围和编码查询当前版本的科目
        QFilter tableFilter = new QFilter("accounttable", QCP.equals, acctTableId);
        QFilter periodIdFilter = new QFilter("id", QCP.equals, periodId);
        // Only the period's end date is used. It is the reference date for account validity.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] { periodIdFilter });
        Date endDate = period.getDate("enddate");
        // An account version counts as current when its startdate is on or before the period end
        // and its enddate is after it. The second condition is strict.
        QFilter dateFilter = new QFilter("startdate", QCP.less_equals, endDate)
                .and(new QFilter("enddate", QCP.large_than, endDate));
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter accountNumberFilter = new QFilter("number", QCP.in, accountNumberSet);
        // 匹配科目
        Map<Long, Long> accountRelation = new HashMap<Long, Long>(accountSize);
        try (DataSet realAccountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number",
                new QFilter[] { tableFilter, dateFilter, acctFilter, accountNumberFilter }, null)) {
            for (Row row : realAccountDataSet) {
                String accountNumber = row.getString("number");
                // A current account whose number none of the given accounts had is ignored.
                if (accountNumber != null && accountMap.get(accountNumber) != null) {
                    accountRelation.put(accountMap.get(accountNumber), row.getLong("id"));
                }
            }
        }
        return accountRelation;
    }

    /**
     * For each assist type of the detail, records a GL dimension index and, when the type has a
     * condition, the ids the condition allows. It adds all their descendants and stores the union
     * per flex field. Indexes follow the iteration order of valueSourceMap.
     */
    private static void setAssistValueRange(Map<String, String> valueSourceMap, Map<String, String> assistTypes_conditionMap,
                                            BizReconPlanDetailModel recPlanDetil) {
        // Reads the type-id-to-flex-field map that getAssActTypes filled on this thread, so that
        // call must come first.
        Map<String, String> fFieldMap = flexFieldsMap.get();
        Map<String, Set<Long>> assistValueRange = new HashMap<>();
        Set<Long> orgSet = new HashSet<>(16);
        Set<String> orgFlexFieldSet = new HashSet<>(8);
        int index = 0;
        for (Map.Entry<String, String> mapEntry : valueSourceMap.entrySet()) {
            String key = mapEntry.getKey();
            
            // Every assist type gets an index, including those without a condition.
            recPlanDetil.getGlAssistIndexMap().put(mapEntry.getValue(), index++);
            
            String condition = assistTypes_conditionMap.get(key);
            // A blank condition places no limit on the value range of that type.
            if (condition == null || condition.trim().isEmpty()) {
                continue;
            }

            CRCondition crCondition = SerializationUtils.fromJsonString(condition, CRCondition.class);
            String entityKey = mapEntry.getValue();
            String[] split = entityKey.split("\\.");
            String expression = "";
            String entityId = "";
            List<QFilter> filterList = new ArrayList<>(2);
            // Base-data keys query the named entity directly. Assistant-data keys query
            // bos_assistantdata_detail limited to the group whose id is the second part of the
            // key.
            if (AssistDataType.isBaseDataType(split[0])) {
                entityId = split[1];
            } else {
                entityId = "bos_assistantdata_detail";
                QFilter groupFilter = new QFilter("group", QCP.equals, Long.valueOf(split[1]));
                filterList.add(groupFilter);
            }
            // The CRCondition is turned into a full formula against the queried entity's metadata
            // and then parsed back into a QFilter.
            expression = crCondition.buildFullFormula(EntityMetadataCache.getDataEntityType(entityId));
            QFilter filter = QFilter.of(expression);
            filterList.add(filter);
            String flexField = fFieldMap.get(key);

            DynamicObjectCollection objs = QueryServiceHelper.query(entityId, "id", filterList.toArray(new QFilter[0]));
            Set<Long> ids = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // 查询出所有下级节点
            Set<Long> allLeafs = queryAssistAllSubDatas(entityKey, ids);
            Set<Long> assistValueSet = assistValueRange.get(flexField);
            if (assistValueSet == null) {
                assistValueSet = new HashSet<>();
                assistValueRange.put(flexField, assistValueSet);
            }
            assistValueSet.addAll(allLeafs);
            // Checked after the union, so an empty range on a flex field that already holds values
            // from another type does not switch off the GL query.
            if (assistValueSet.size() == 0) {
                recPlanDetil.setNeedQueryGl(false);
            }

            // Org and admin-org dimensions are pooled. Their ids are gathered so that every org
            // flex field can take all of them afterwards.
            if ("1.bos_org".equals(entityKey) || "1.bos_adminorg".equals(entityKey)) {
                orgSet.addAll(assistValueSet);
                orgFlexFieldSet.add(flexField);
            }
        }

        // A second pass is needed because the pool is complete only after the loop. For example,
        // field A from "1.bos_org" with {1} and field B from "1.bos_adminorg" with {2} both end as
        // {1,2}.
        for (Entry<String, Set<Long>> entry : assistValueRange.entrySet()) {
            if (orgFlexFieldSet.contains(entry.getKey())) {
                entry.getValue().addAll(orgSet);
            }
        }

        recPlanDetil.setAssistValueRange(assistValueRange);

    }

    /**
     * Returns the details of the given type in plan order. The list is new, but the detail objects
     * are the plan's own.
     */
    public static List<BizReconPlanDetailModel> getDetailModel(BizReconPlanModel planModel, AssistTypeEnum type) {
        List<BizReconPlanDetailModel> list = new ArrayList<>(10);
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (type == detail.getAssistType()) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * Compares ids by unboxed subtraction. If no detail matches, a new empty model is returned,
     * never null.
     */
    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long planDetailId) {
        BizReconPlanDetailModel detailModel = null;
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (planDetailId - detail.getId() == 0) {
                detailModel = detail;
                break;
            }
        }
        if (detailModel == null) {
            // 未找到对应分录时返回空模型
            detailModel = new BizReconPlanDetailModel();
        }
        return detailModel;
    }

    /**
     * 获取核算维度的id集合
     * 
     * @param mulBaseData
     * @return
     */
    public static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        // Keeps row order and duplicates, unlike the set variants below.
        List<Long> bastdataidList = new ArrayList<Long>(mulBaseData.size());
        for (DynamicObject amountType : mulBaseData) {
            bastdataidList.add(amountType.getLong("fbasedataid.id"));
        }
        return bastdataidList;
    }

    /**
     * The column read depends on bdtype: base-data rows hold the id in fbasedataid_id, assistant
     * rows in assistvalue.
     */
    public static Set<Long> getBaseDataIdSet(List<DynamicObject> mulBaseData, String bdtype) {
        Set<Long> bastdataidSet = new HashSet<>();
        for (DynamicObject row : mulBaseData) {
            if (AssistDataType.isBaseDataType(bdtype)) {
                bastdataidSet.add(row.getLong("fbasedataid_id"));
            } else {
                bastdataidSet.add(row.getLong("assistvalue"));
            }
        }
        return bastdataidSet;
    }

    /**
     * Per-thread caches. They are private and no code in this class removes them, so their entries
     * last as long as the thread. allLeafsMap maps an entity id to parent id to leaf ids and is
     * used by getLeafs.
     */
    private static final ThreadLocal<Map<String, Map<Long, Set<Long>>>> allLeafsMap = new ThreadLocal<>();
    /**
     * Maps either an assist type id (filled by getAssActTypes) or a flex field name (filled by
     * getFlexMap) to an assist key.
     */
    private static final ThreadLocal<Map<String, String>> flexsMap = new ThreadLocal<>();
    /**
     * Maps an assist type id to its flex field. setAssistValueRange reads it.
     */
    private static final ThreadLocal<Map<String, String>> flexFieldsMap = new ThreadLocal<>();
    /**
     * Maps "orgId_bookType" to the org set that getBizOrgIds computed.
     */
    private static final ThreadLocal<Map<String, Set<Long>>> orgRelationMap = new ThreadLocal<>();

    /**
     * Returns two entries. "valuesource" maps each type id to its assist key, and "flexid" lists
     * the flex fields in the order the types were handled. Types already in both thread caches
     * skip the query; the rest are read from bd_asstacttype and written back to both caches.
     */
    private static Map<String, Object> getAssActTypes(Set<Long> ids) {
        Map<String, Object> asstActTypeMap = new HashMap<>(2);
        Map<String, String> valueSorceTypes = new HashMap<>(ids.size());
        List<String> flexIds = new ArrayList<>(ids.size());
        asstActTypeMap.put("valuesource", valueSorceTypes);
        asstActTypeMap.put("flexid", flexIds);
        Map<String, String> map = flexsMap.get();
        if (map == null) {
            map = new HashMap<>(16);
            flexsMap.set(map);
        }
        Map<String, String> fFieldMap = flexFieldsMap.get();
        if (fFieldMap == null) {
            fFieldMap = new HashMap<>(16);
            flexFieldsMap.set(fFieldMap);
        }
        List<Long> newIds = new ArrayList<>();
        String flextEntity = null;
        String flexField = null;
        for (Long id : ids) {
            flextEntity = map.get(Long.toString(id));
            flexField = fFieldMap.get(Long.toString(id));
            // A type is served from cache only when both its assist key and its flex field are
            // cached.
            if (StringUtils.isEmpty(flextEntity) || StringUtils.isEmpty(flexField)) {
                newIds.add(id);
            } else {
                valueSorceTypes.put(Long.toString(id), flextEntity);
                flexIds.add(flexField);
            }
        }
        // Every type was cached, so no query runs.
        if (newIds.size() == 0) {
            return asstActTypeMap;
        }
        QFilter idFilter = new QFilter("id", QCP.in, newIds);
        DynamicObjectCollection asstActTypeColl = QueryServiceHelper.query("bd_asstacttype",
                "id,flexfield,valuetype,valuesource,assistanttype", new QFilter[] { idFilter });
        if (null != asstActTypeColl && asstActTypeColl.size() > 0) {
            String id = null;
            String type = null;
            String entity = null;
            String ffield = null;
            for (DynamicObject asstActType : asstActTypeColl) {
                id = asstActType.getString("id");
                type = asstActType.getString("valuetype");
                ffield = asstActType.getString("flexfield");
                // For base data the assist key uses the valuesource entity number. For assistant
                // data it uses the assistant type id as text.
                if (AssistDataType.isBaseDataType(type)) {
                    entity = asstActType.getString("valuesource");
                } else if (AssistDataType.isAssistantDataType(type)) {
                    entity = String.valueOf(asstActType.getLong("assistanttype"));
                }
                map.put(id, AssistDataType.makeAssistKey(type, entity));
                fFieldMap.put(id, ffield);
                valueSorceTypes.put(id, AssistDataType.makeAssistKey(type, entity));
                flexIds.add(ffield);
            }
        }
        return asstActTypeMap;
    }

    /**
     * Maps each flex field to an assist key. The result is cached locally under a key built from
     * both sets in their iteration order. Each requested field starts mapped to its thread-cached
     * key, or to itself. Then every bd_asstacttype row with a flex field in flexIds, or every row
     * when flexIds is empty, overwrites or adds its own entry.
     */
    public static Map<String, String> getFlexMap(Set<String> flexfields, Set<String> flexIds) {
        StringBuilder cacheKey = new StringBuilder("recon_flexmap_");
        if (flexfields != null) {
            for (String flexField : flexfields) {
                cacheKey.append(flexField).append("_");
            }
        }
        if (flexIds != null) {
            for (String flexId : flexIds) {
                cacheKey.append(flexId).append("_");
            }

        }
        CacheKey key = CacheKey.getCacheKey(CacheModule.aiReconBaseData, cacheKey.toString());
        Map<String, String> retultMap = (Map<String, String>) LocalCacheHelper.get(key, Map.class);
        // An empty cached map is treated as a miss and rebuilt.
        if (retultMap != null && !retultMap.isEmpty()) {
            return retultMap;
        }
        Map<String, String> flexMap = new HashMap<>();
        Map<String, String> map = flexsMap.get();
        if (map == null) {
            map = new HashMap<>();
            flexsMap.set(map);
        }
        String flexEntity = null;
        for (String flex : flexfields) {
            flexEntity = map.get(flex);
            if (flexEntity == null) {
                // A field with no known assist key maps to its own name, and this placeholder is
                // also stored in the thread cache.
                flexMap.put(flex, flex);
                map.put(flex, flex);
            } else {
                flexMap.put(flex, flexEntity);
            }
        }
        List<QFilter> filters = new ArrayList<>(10);
        if (flexIds != null && !flexIds.isEmpty()) {
            filters.add(new QFilter("flexfield", QCP.in, flexIds));
        }
        DynamicObjectCollection flexColl = QueryServiceHelper.query("bd_asstacttype",
                "flexfield,valuetype,valuesource,assistanttype", filters.toArray(new QFilter[0]));
        if (null != flexColl && flexColl.size() > 0) {
            String type = null;
            String entity = null;
            String flex = null;
            for (DynamicObject flexObj : flexColl) {
                type = flexObj.getString("valuetype");
                flex = flexObj.getString("flexfield");
                if (AssistDataType.isBaseDataType(type)) {
                    entity = flexObj.getString("valuesource");
                } else if (AssistDataType.isAssistantDataType(type)) {
                    entity = String.valueOf(flexObj.getLong("assistanttype"));
                }
                // Rows are added even for flex fields that were not in flexfields.
                map.put(flex, AssistDataType.makeAssistKey(type, entity));
                flexMap.put(flex, AssistDataType.makeAssistKey(type, entity));
            }
        }
        flexsMap.set(map);
        LocalCacheHelper.put(key, flexMap);
        return flexMap;
    }

    /**
     * Appends ".id" so a base-data field name can be used as an id path, for example "org" becomes
     * "org.id". Null stays null.
     */
    public static String id(String str) {
        if (str != null) {
            str = str + ".id";
        }
        return str;
    }

    /**
     * For each accounting org returns the set of orgs whose business belongs to it. The set holds
     * the org itself, the business orgs assigned through the accounting systems of its enabled
     * books of this type, and orgs linked through org relations. Results are cached per thread
     * under "orgId_bookType". If no enabled book exists for the uncached orgs, the method returns
     * null rather than a partial map.
     */
    public static Map<Long, Set<Long>> getBizOrgIds(Set<Long> acctOrgIds, long bookType) {
        Map<Long, Set<Long>> acctSysMap = new HashMap<>();
        Set<Long> queryAcctOrgIds = new HashSet<>();
        Set<Long> bizOrgs = null;
        Map<String, Set<Long>> map = orgRelationMap.get();
        if (map == null) {
            map = new HashMap<>(16);
            orgRelationMap.set(map);
        }
        for (Long orgId : acctOrgIds) {
            bizOrgs = map.get(orgId + "_" + bookType);
            if (bizOrgs == null) {
                queryAcctOrgIds.add(orgId);
            } else {
                acctSysMap.put(orgId, bizOrgs);
            }
        }
        if (queryAcctOrgIds.size() == 0) {
            return acctSysMap;
        }
        // Every queried org starts with itself in its set.
        Map<Long, Set<Long>> queryAcctSysMap = new HashMap<>(queryAcctOrgIds.size());
        for (Long orgId : queryAcctOrgIds) {
            Set<Long> orgIds = new HashSet<>(1);
            orgIds.add(orgId);
            queryAcctSysMap.put(orgId, orgIds);
        }
        // 核算体系和核算主体的映射
        Map<Long, Set<Long>> acctBookMap = new HashMap<>();
        // 帐簿类型
        QFilter bkFilter = new QFilter("bookstype", QCP.equals, bookType);
        QFilter orgFilter = new QFilter("org", QCP.in, queryAcctOrgIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        // Collects the enabled books of this type for the uncached orgs and groups their orgs by
        // accounting system, so getAccountingSysBizOrg is called once per system.
        Map<Object, DynamicObject> acctBookColl = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "org,accountingsys",
                new QFilter[] { bkFilter, orgFilter, enableFilter });
        if (null == acctBookColl || acctBookColl.size() == 0) {
            return null;
        }
        for (DynamicObject acctBook : acctBookColl.values()) {
            Long acctSys = (Long) acctBook.get("accountingsys_id");
            Long orgId = (Long) acctBook.get("org_id");
            Set<Long> orgList = acctBookMap.get(acctSys);
            if (orgList == null) {
                orgList = new HashSet<>();
                acctBookMap.put(acctSys, orgList);
            }
            orgList.add(orgId);
        }
        Map<Long, Long> orgToAcctOrgMap = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : acctBookMap.entrySet()) {
            Long acctSys = entry.getKey();
            DynamicObjectCollection acctsysColl = BaseDataServiceHelper.getAccountingSysBizOrg(acctSys,
                    entry.getValue().toArray(new Long[0]));
            if (null == acctsysColl || acctsysColl.size() <= 0) {
                continue;
            }
            for (DynamicObject bizOrgRow : acctsysColl) {
                // Each returned row pairs an accounting org (bizacctorg) with one of its business
                // orgs (bizorg).
                Long acctorgId = (Long) bizOrgRow.get("bizacctorg");
                Long orgId = (Long) bizOrgRow.get("bizorg");
                // An accounting org that came back here but was not queried gets its own entry,
                // seeded with itself. It is cached below like the others.
                Set<Long> orgList = queryAcctSysMap.get(acctorgId);
                if (orgList == null) {
                    orgList = new HashSet<>();
                    orgList.add(acctorgId);
                    queryAcctSysMap.put(acctorgId, orgList);
                }
                orgList.add(orgId);
                orgToAcctOrgMap.put(orgId, acctorgId);
            }
        }
        // 非核算组织加入的时候，需要判断其是否有上级组织的
        QFilter typeRelationFilter = new QFilter("typerelation.totype", QCP.equals, "10");
        QFilter toOrgFilter = new QFilter("toorg", QCP.in, acctOrgIds);
        Map<Object, DynamicObject> bizOrgColl = BusinessDataServiceHelper.loadFromCache("bos_org_orgrelation", "fromorg,toorg,id",
                new QFilter[] { toOrgFilter, typeRelationFilter });
        if (null != bizOrgColl && bizOrgColl.size() > 0) {
            Long fromOrg = null;
            Long toOrg = null;
            for (DynamicObject relOrg : bizOrgColl.values()) {
                fromOrg = relOrg.getLong("fromorg.id");
                toOrg = relOrg.getLong("toorg.id");
                // An org already assigned through an accounting system is not added again through
                // a relation.
                if (orgToAcctOrgMap.containsKey(fromOrg)) {
                    continue;
                }
                bizOrgs = queryAcctSysMap.get(toOrg);
                if (bizOrgs != null) {
                    bizOrgs.add(fromOrg);
                }
            }
        }

        // Cached per thread with the book type in the key, because the same org can map
        // differently under another book type.
        for (Map.Entry<Long, Set<Long>> entry : queryAcctSysMap.entrySet()) {
            map.put(entry.getKey() + "_" + bookType, entry.getValue());
        }
        acctSysMap.putAll(queryAcctSysMap);
        return acctSysMap;
    }

    /**
     * Takes ids that may be either masterids or row ids and returns every row id sharing their
     * masterids. It first reads the masterid of each row whose id or masterid is in the input,
     * then queries all rows with those masterids. For example, input {5} where row 7 has masterid
     * 5 returns 7 and every other version with masterid 5.
     */
    public static Set<Long> getAllByMasterId(String entitykey, Set<Long> masterIds) {
        Set<Long> result = new HashSet<>(masterIds.size() * 2);
        Set<Long> mIds = new HashSet<>(masterIds.size() * 2);
        String[] entitySplit = entitykey.split("\\.");
        String entityId = "";
        // Base-data keys query their own entity; any other type queries bos_assistantdata_detail.
        if (AssistDataType.isBaseDataType(entitySplit[0])) {
            entityId = entitySplit[1];
        } else {
            entityId = "bos_assistantdata_detail";
        }
        DynamicObjectCollection masterids = QueryServiceHelper.query(entityId, "masterid",
                new QFilter("masterid", QCP.in, masterIds).or(new QFilter("id", QCP.in, masterIds)).toArray());

        for (DynamicObject id : masterids) {
            mIds.add(id.getLong("masterid"));
        }

        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityId, new QFilter("masterid", QCP.in, mIds).toArray(), null, -1);
        for (Object id : ids) {
            result.add((Long) id);
        }
        return result;
    }

    /**
     * Returns a map from each given parent id to its leaf ids, with a per-thread cache for each
     * entity. Entities with an isleaf property are searched down the tree by querySubNode. Other
     * entities fall back to queryParantNode, whose keys are masterids rather than the given ids.
     */
    public static Map<Long, Set<Long>> getLeafs(String entityID, Set<Long> parentIDs) {
        Map<Long, Set<Long>> result = new HashMap<>();
        Map<String, Map<Long, Set<Long>>> leafMap = allLeafsMap.get();
        if (leafMap == null) {
            leafMap = new HashMap<>();
            allLeafsMap.set(leafMap);
        }
        Set<Long> needQueryIds = new HashSet<>();
        // 判断缓存中有没有
        Map<Long, Set<Long>> eachLeafs = leafMap.get(entityID);
        // With no cache for the entity, every id is queried; otherwise only ids missing from it
        // are.
        if (eachLeafs == null) {
            needQueryIds.addAll(parentIDs);
        } else {
            Set<Long> allLeafs = null;
            // 拿到需要去查询的叶子节点
            for (Long id : parentIDs) {
                allLeafs = eachLeafs.get(id);
                if (allLeafs == null) {
                    needQueryIds.add(id);
                } else {
                    result.put(id, allLeafs);
                }
            }
        }
        if (!needQueryIds.isEmpty()) {
            // 查询子节点
            MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityID);
            IDataEntityProperty isLeafProp = meta.findProperty("isleaf");
            if (isLeafProp != null) {
                Map<Long, Long> nodeIDParentID = new HashMap<>();
                querySubNode(result, entityID, needQueryIds, nodeIDParentID, needQueryIds);
                if (eachLeafs == null) {
                    eachLeafs = new HashMap<>(needQueryIds.size());
                }
                // result 中都是需要查询出来的值
                for (Long needId : needQueryIds) {
                    if (result.containsKey(needId)) {
                        continue;
                    }
                    eachLeafs.put(needId, new HashSet<>());
                }
            } else {
                // 查询自己的下级
                queryParantNode(result, entityID, parentIDs);
            }
            if (eachLeafs == null) {
                eachLeafs = new HashMap<>();
            }
            eachLeafs.putAll(result);
            leafMap.put(entityID, eachLeafs);
            allLeafsMap.set(leafMap);
        }
        return result;
    }

    /**
     * Groups the given ids by their masterid, so each key holds every given version of one master
     * record.
     */
    private static void queryParantNode(Map<Long, Set<Long>> result, String entityID, Set<Long> parentIDs) {
        QFilter selfLeafFilter = new QFilter("id", QCP.in, parentIDs);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityID, "id,masterid",
                new QFilter[] { selfLeafFilter }, null);) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                Long id = row.getLong("id");
                Long masterid = row.getLong("masterid");
                result.computeIfAbsent(masterid, p -> new HashSet<>(16)).add(id);
            }
        }
    }

    /**
     * Searches the tree one level per call. It queries rows whose parent is in the current level,
     * plus current-level nodes that are themselves leaves. It records each row's parent, files
     * leaves under their top original id and sends non-leaves into the next level.
     */
    private static void querySubNode(Map<Long, Set<Long>> result, String entityID, Set<Long> parentIDs, Map<Long, Long> nodeIDParentID,
                                     Set<Long> oriParentIDs) {
        // QFilter.and and QFilter.or change the filter they are called on, so parentFilter ends as
        // "parent in level OR (isleaf = 1 AND id in level)". The second part lets an original id
        // that is already a leaf count as its own leaf.
        QFilter selfIsLeafFilter = new QFilter("isleaf", QCP.equals, "1");
        QFilter selfLeafFilter = new QFilter("id", QCP.in, parentIDs);
        selfIsLeafFilter.and(selfLeafFilter);
        QFilter parentFilter = new QFilter("parent", QCP.in, parentIDs);
        parentFilter.or(selfIsLeafFilter);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityID, "id,parent,isleaf",
                new QFilter[] { parentFilter }, null);) {
            Row row = null;
            boolean isLeaf;
            Long id;
            Long parentid;
            Long topID;
            Set<Long> ids;
            Set<Long> nextParentIDs = new HashSet<>();
            while (ds.hasNext()) {
                row = ds.next();
                isLeaf = row.getBoolean("isleaf");
                id = row.getLong("id");
                parentid = row.getLong("parent");
                // 最初查询的节点以自身作为顶级节点
                if (oriParentIDs.contains(id)) {
                    nodeIDParentID.put(id, id);
                } else {
                    nodeIDParentID.put(id, parentid);
                }
                if (isLeaf) {
                    topID = getTopNodeID(id, nodeIDParentID);
                    ids = result.get(topID);
                    if (ids == null) {
                        ids = new HashSet<>();
                        result.put(topID, ids);
                    }
                    ids.add(id);
                } else {
                    nextParentIDs.add(id);
                }
            }
            // Only non-leaf rows of this level are searched next, so the recursion ends when a
            // level has no branch nodes.
            if (!nextParentIDs.isEmpty()) {
                querySubNode(result, entityID, nextParentIDs, nodeIDParentID, oriParentIDs);
            }
        }
    }

    /**
     * Follows the recorded parent links upward. It stops at a node with no link, such as an
     * original non-leaf that was never returned as a row, or at a node that points to itself.
     */
    private static Long getTopNodeID(Long nodeID, Map<Long, Long> nodeIDParentID) {
        Long parentid = nodeIDParentID.get(nodeID);
        if (parentid == null) {
            return nodeID;
        } else if (parentid.equals(nodeID)) {
            return parentid;
        } else {
            return getTopNodeID(parentid, nodeIDParentID);
        }
    }

    /**
     * Entry fields loaded for each entryentity row of a fetch rule; getDataRule prefixes each with
     * "entryentity.".
     */
    private static final String[] ENTRYS = { "id", "disable", "datatype", "bizobj", "detailrule", "commonfilter", "datafilter_tag",
            "amttype.id", "amttype", "amount_tag", "tasksize" };

    /**
     * 查找取数规则的具体信息
     *
     * @param ruleId
     * @param reconAmountType
     * @return
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum reconAmountType) {
        if (ruleId == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("取数规则不存在id=%s。", "ReconciliationUtil_01", "fi-frm-common"), ruleId));
        }
        DynamicObject newDataRule = null;
        StringBuilder selectors = new StringBuilder();
        selectors.append(
                "id,bizapp.id,bizapp.number,createorg.id,useorg.org,preset,disable,bizassist,assistentry.bdtype,assistentry.sourcenumber");
        for (String field : ENTRYS) {
            selectors.append(",entryentity.").append(field);
        }
        Set<String> dataTypeSet = new HashSet<>(5);
        // 如果是贷方收益和借方收益则只加载本期借贷
        if (reconAmountType == null) {
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
        } else {
            switch (reconAmountType) {
                // 借方合计
                case DEBIT:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    break;
                // 贷方合计
                case CREDIT:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
                // 借贷合计
                case DEBIT_CREDIT:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
                // Any other amount type, DEBIT_CREDIT_CLOSE included, keeps opening, closing,
                // debit and credit entries.
                default:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
            }
        }

        // 不过滤期初取数规则
        dataTypeSet.add(String.valueOf(BizDataTypeEnum.Init.getValue()));

        // 查找取数规则的具体信息
        QFilter idFilter = new QFilter("id", QCP.equals, ruleId);

        DynamicObject dataRule = BusinessDataServiceHelper.loadSingleFromCache("frm_recdatarule", selectors.toString(),
                new QFilter[] { idFilter });
        if (dataRule != null) {
            // 复制一份(跟缓存中无关了)
            newDataRule = (DynamicObject) new CloneUtils(true, false).clone(dataRule);
            DynamicObjectCollection cols = newDataRule.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> ite = cols.iterator();
            DynamicObject entry = null;
            while (ite.hasNext()) {
                entry = ite.next();
                // The data type is compared as text against the enum values added above.
                if (entry.getBoolean("disable") || !dataTypeSet.contains(entry.getString("datatype"))) {
                    ite.remove();
                }
            }
            return newDataRule;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("取数规则不存在id=%s。", "ReconciliationUtil_01", "fi-frm-common"), ruleId));
    }

    /**
     * 获取辅助核算类型编码和名称映射
     * 
     * @param entityKeySet
     *            辅助核算类型entityKey集合
     * @return [type.number, type.name]
     */
    public static Map<String, String> queryAssistEntityName(Set<String> entityKeySet) {
        Map<String, String> entityNameMap = new HashMap<>();

        List<String> bdEntity = entityKeySet.stream().filter(key -> AssistDataType.isBaseDataType(key.split("\\.")[0]))
                .map(key -> key.split("\\.")[1]).collect(Collectors.toList());

        List<Long> adEntity = entityKeySet.stream().filter(key -> !AssistDataType.isBaseDataType(key.split("\\.")[0]))
                .map(key -> Long.parseLong(key.split("\\.")[1])).collect(Collectors.toList());

        if (bdEntity.size() > 0) {
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_entityobject", "number,name",
                    new QFilter[] { new QFilter("number", QCP.in, bdEntity) });
            for (DynamicObject entity : load) {
                entityNameMap.put(
                        AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(), entity.getString("number")),
                        entity.getString("name"));
            }
        }

        if (adEntity.size() > 0) {
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_assistantdatagroup", "id,name",
                    new QFilter[] { new QFilter("id", QCP.in, adEntity) });
            for (DynamicObject entity : load) {
                entityNameMap.put(
                        AssistDataType.makeAssistKey(AssistDataType.ASSISTASNT.getBdType(), entity.getString("id")),
                        entity.getString("name"));
            }
        }

        return entityNameMap;
    }

    /**
     * 按masterid查询核算维度资料的显示名称
     *
     * @param baseDataMap
     * @return
     */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<Long>> baseDataMap) {
        Map<String, Map<String, String>> baseDataNameMap = new HashMap<>(16);
        Map<String, String> nameMap = null;

        Map<String, String> dimConfigMap = getRecDimConfig(baseDataMap.keySet());

        for (Entry<String, Set<Long>> assist : baseDataMap.entrySet()) {
            String key = assist.getKey();
            String[] keySplit = key.split("\\.");

            Set<Long> ids = assist.getValue();
            // This removes 0 from the caller's own set, so callers see their set change.
            ids.remove(0L);

            List<QFilter> filters = new ArrayList<>(2);
            QFilter idFilter = new QFilter("masterid", QCP.in, ids);
            filters.add(idFilter);

            nameMap = new HashMap<>(6);
            String showType = dimConfigMap.get(key);
            if (AssistDataType.isBaseDataType(keySplit[0])) {
                queryBaseDataName(keySplit[1], showType, filters, nameMap);
                baseDataNameMap.put(key, nameMap);
            } else {
                queryAssistantName(keySplit[1], showType, filters, nameMap);
                baseDataNameMap.put(key, nameMap);
            }
        }
        return baseDataNameMap;
    }

    /**
     * 查询基础资料名称
     *
     * @param entityKey
     * @param filters
     * @param nameMap
     * @return
     */
    private static Set<Long> queryBaseDataName(String entityKey, String showType, List<QFilter> filters, Map<String, String> nameMap) {
        Set<Long> idSet = new HashSet<>();
        try {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(entityKey, entityKey, getSelectFields(showType),
                    filters.toArray(new QFilter[0]), null);) {
                Iterator<Row> childIte = dataSet.iterator();
                Row row = null;
                String showName = "";
                while (childIte.hasNext()) {
                    row = childIte.next();
                    if ("A".equals(showType)) {
                        showName = row.getString("number");
                    } else if ("C".equals(showType)) {
                        showName = String.format("%s %s", row.getString("number"), row.getString("name"));
                    } else if ("D".equals(showType)) {
                        showName = row.getString("longnumber");
                    } else if ("E".equals(showType)) {
                        showName = row.getString("fullname");
                    } else {
                        showName = row.getString("name");
                    }

                    nameMap.put(row.getString("masterid"), showName);
                    nameMap.put(row.getString("id"), showName);
                    idSet.add(row.getLong("masterid"));
                }
            }

        } catch (EntityNotExistsException e) {
            // 二开的核算维度走这里
        }
        return idSet;
    }

    /**
     * 查询核算维度名称
     *
     * @param assistantGroup
     * @param filters
     * @param nameMap
     */
    private static Set<Long> queryAssistantName(String assistantGroup, String showType, List<QFilter> filters, Map<String, String> nameMap) {
        Set<Long> idSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAssistantName", "bos_assistantdata_detail", "id,masterid,number,name",
                filters.toArray(new QFilter[0]), null);) {
            Iterator<Row> childIte = dataSet.iterator();
            Row row = null;
            String showName = "";
            while (childIte.hasNext()) {
                row = childIte.next();
                showName = row.getString("name");
                nameMap.put(row.getString("masterid"), showName);
                nameMap.put(row.getString("id"), showName);
                idSet.add(row.getLong("masterid"));
            }
        }
        return idSet;
    }

    /**
     * 将sourceMap合并到targetMap，同一key的集合取并集，并集多于一个元素时去掉zero
     * sourceMap:{{"core":["0"]}} targetMap:{{"core":["0","1","2"]}}
     * 合并后targetMap：{{"core":["1","2"]}}
     * @param sourceMap
     * @param targetMap
     * @param zero 表示空值的元素：比如 "0" 文本类型， 0 Long类型
     * @param <T>
     * @param <E>
     */
    public static <T, E> void mergeAssistMap(Map<String, Set<T>> sourceMap, Map<String, Set<T>> targetMap, E zero) {
        sourceMap.forEach((k, v) -> {
            Set<T> set = targetMap.merge(k, v, (v1, v2) -> {
                Set<T> set1 = new HashSet<>(v1);
                set1.addAll(v2);
                if (set1.size() > 1) {
                    set1.remove(zero);
                }
                return new HashSet<>(set1);
            });
        });
    }

    /**
     * sourceStr:{"core":"0"} targetStr:{"core":["0","1","2"]}
     * 返回结果：{{"core":["1","2"]}}
     * @param sourceStr
     * @param targetStr
     * @return
     */
    public static Map<String, Set<Object>> mergeAssistStr(String sourceStr, String targetStr) {
        Map<String, Set<Object>> sourceSetMap = MapUtil.str2SetMap(sourceStr);
        Map<String, Set<Object>> targetSetMap = MapUtil.str2SetMap(targetStr);
        mergeAssistMap(sourceSetMap, targetSetMap, "0");
        return targetSetMap;
    }

    /**
     * 查询核算维度的显示方式配置
     *
     * @param entityKey
     */
    private static Map<String, String> getRecDimConfig(Set<String> entityKey) {
        Map<String, String> ret = new HashMap<>(16);
        if (entityKey == null || entityKey.isEmpty()) {
            return ret;
        }
        Set<String> bdAssistKeySet = new HashSet<>(entityKey.size());
        for (String key : entityKey) {
            if (key.startsWith(AssistDataType.ASSISTASNT.getBdType())) {
                continue;
            }
            bdAssistKeySet.add(key.split("\\.")[1]);
        }
        Object cacheKey = String.join(",", bdAssistKeySet);
        return (Map<String, String>) ThreadCache.get(ThreadCacheKey.getDimConfigIdKey(cacheKey), () -> {
            QFilter dimFilter = new QFilter("recdimension", QCP.in, bdAssistKeySet);
            QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            // 核算维度 显示方式
            try (DataSet ds = QueryServiceHelper.queryDataSet("ReconciliationUtil.getRecDimConfig", KEY_AI_DIMCONFIG,
                    "recdimension,recdimshowtype", new QFilter[] { dimFilter, enableFilter }, null);) {
                Iterator<Row> iter = ds.iterator();
                Row row = null;
                while (iter.hasNext()) {
                    row = iter.next();
                    // Keys are rebuilt with type "1", so the lookups in getBaseDataName only find
                    // base-data dimensions.
                    ret.put(AssistDataType.makeAssistKey("1", row.getString("recdimension")),
                            row.getString("recdimshowtype"));
                }
            }
            return ret;
        }, true);
    }

    /**
     * Always selects id and masterid, plus the columns queryBaseDataName reads for the display
     * type. For example "C" gives "id,masterid,number,name".
     */
    private static String getSelectFields(String showType) {
        StringBuilder sbRet = new StringBuilder("id,masterid,");
        if ("A".equals(showType)) {
            sbRet.append("number");
        } else if ("C".equals(showType)) {
            sbRet.append("number,name");
        } else if ("D".equals(showType)) {
            sbRet.append("longnumber");
        } else if ("E".equals(showType)) {
            sbRet.append("fullname");
        } else {
            sbRet.append("name");
        }
        return sbRet.toString();
    }

    /**
     * 已废弃，始终返回 null
     *
     * @param bizKeys
     * @return null
     */
    @Deprecated
    public static Map<String, Map<String, String>> getBaseDataName(Set<BizDataKey> bizKeys) {
        return null;
    }
    
    /**
	 * 初始化方案模型
	 * 
	 * @param bookTypeId
	 *            账簿类型
	 * @param orgId
	 *            用户组织
	 * @param appId
	 *            业务应用
	 * @return
	 */
	public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId, Long planDetailId) {

		// 获取当前启用的科目表
		Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
		logger.error(String.format("调用接口获取对应版本的科目表, %s, %s, %s, %s, %s", orgId, bookTypeId, periodId, acctTableId, appId));

		// 判断账簿类型和用户的组织维度的方案是否存在
		Long planId = getPlanModelId(bookTypeId, orgId, appId, acctTableId);

		// No enabled scheme exists for this account table, org and app, so the caller gets null.
		if (planId == null) {
			return null;
		}

		// 初始化方案
		return ReconciliationUtil.getReconciliationPlanById(planId, periodId, acctTableId, orgId, planDetailId);
	}

	/**
	 * 获取对账方案id
	 * 
	 * @param bookTypeId
	 * @param orgId
	 * @param appId
	 * @return
	 */
	public static Long getPlanModelId(Long bookTypeId, Long orgId, String appId, Long acctTableId) {
		// Passes the account table, org and app on to getRecScheme. It returns null when that
		// finds no scheme; otherwise the book type decides among the matches.
		DynamicObject[] planMap = getRecScheme(acctTableId, orgId, appId);
		if (planMap == null || planMap.length == 0) {
			return null;
		}

		return getOptimalPlanId(planMap, orgId, bookTypeId);
	}

	/**
	 * 获取最优的对账方案ID
	 * 
	 * @param planMap
	 * @param orgId
	 * @param bookTypeId
	 * @return
	 */
	public static Long getOptimalPlanId(DynamicObject[] planMap, Long orgId, Long bookTypeId) {
		// Picks in three tiers. The first is a scheme created by this org whose book type is empty
		// or equal, which ends the search at once. Next comes a scheme from another org with the
		// same book type, and last one from another org with no book type. Within the lower tiers
		// the last matching scheme wins. Schemes created by this org with a different book type
		// are never chosen.
		Long planId = null, secondPlanId = null, threePlanId = null;
		DynamicObject acctBook = null;
		// 优先级：1.创建组织为当前组织且账簿类型相等或为空  2.账簿类型相等  3.账簿类型为空
		for (DynamicObject plan : planMap) {
			acctBook = plan.getDynamicObject("booktype");
			if (orgId.equals(plan.getLong("createorg.id"))) {
				if (acctBook == null || acctBook.getLong("id") == bookTypeId) {
					planId = plan.getLong("id");
					break;
				}
			} else {
				if (acctBook != null && acctBook.getLong("id") == bookTypeId) {
					secondPlanId = plan.getLong("id");
				} else if (acctBook == null) {
					threePlanId = plan.getLong("id");
				}
			}
		}
		if (planId == null) {
			if (secondPlanId != null) {
				planId = secondPlanId;
			} else {
				planId = threePlanId;
			}
		}

		return planId;
	}
	
	
	 /**
     * 区分ERP场景、AI场景获取不同的对账方案
     * @param acctTableId
     * @param orgId
     * @param appId
     * @return
     */
    public static DynamicObject[] getRecScheme(Long acctTableId,Long orgId,String appId){
    	 // Uses frm_reconciliation_scheme when the base-data filter for it is not null; otherwise
    	 // it runs the same query on ai_reconciliation_scheme. Both keep enabled schemes of the
    	 // app and account table that are not backups.
    	 QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("frm_reconciliation_scheme", orgId);
         if(orgFilter!=null){
         	logger.info("frm-base-filter:"+ orgFilter.toString());
         	// 应用编号
 	        QFilter appFilter = new QFilter("bizapp", QCP.equals, appId);
 	        // 使用状态
 	        QFilter statusFilter = new QFilter("enable", QCP.equals, "1");
 	        // 科目表id
 	        QFilter acctTableFilter = new QFilter("accounttable", QCP.equals, acctTableId);
 	        // 排除备份数据
 	        QFilter bakFilter = new QFilter("bak", QCP.equals, false);
 	        return BusinessDataServiceHelper.load("frm_reconciliation_scheme", "id,createorg,booktype", new QFilter[] { acctTableFilter, orgFilter, statusFilter, appFilter, bakFilter }, null);
         }
         
         orgFilter = BaseDataServiceHelper.getBaseDataFilter("ai_reconciliation_scheme", orgId);
 	    logger.info("ai-base-filter:"+ orgFilter.toString());
     	// 应用编号
     	QFilter appFilter = new QFilter("bizapp", QCP.equals, appId);
     	// 使用状态
     	QFilter statusFilter = new QFilter("enable", QCP.equals, "1");
     	// 科目表id
     	QFilter acctTableFilter = new QFilter("accounttable", QCP.equals, acctTableId);
     	// 排除备份数据
     	QFilter bakFilter = new QFilter("bak", QCP.equals, false);
     	
     	
         return BusinessDataServiceHelper.load("ai_reconciliation_scheme", "id,createorg,booktype", new QFilter[] { acctTableFilter, orgFilter, statusFilter, appFilter, bakFilter }, null);
    }
    
    /**
   	 * 按正则提取表达式中的匹配内容
   	 * @param content
   	 * @return
   	 */
   	public static Set<String> resolveExpression(String content,String formulaPattern) {
   		Set<String> ret = new HashSet<>(6);
   		try {
   			Pattern compile = Pattern.compile(formulaPattern);
   			Matcher matcher = compile.matcher(content);
   			while (matcher.find()) {
   				ret.add(matcher.group());
   			}
   		}catch(Exception e) {
   			logger.error(String.format("处理对账方案取数规则取值条件leaf|leafid函数出错，原因：%s",e));
   			ErrorCode errCode = new ErrorCode("AI_HANDLE_LEAFMETHOD", ResManager.loadKDString("处理对账方案取数规则取值条件leaf|leafid函数出错", "ReconciliationUtil_0", "fi-ai-common"));
			throw new KDException(e, errCode);
   		}
   		return ret;
   	}
   	
   	
   	/**
   	 * Returns the ids of apps that own a bill form entity with the voucher flag set and whose app
   	 * deploystatus is "2". The set removes repeats.
   	 */
   	public static Set<String> getAppIds( ) {
   		QFilter modeltypeQfilter = new QFilter("modeltype", QCP.equals, "BillFormModel");
   		
		QFilter voucherQfilter = new QFilter("voucher", QCP.equals, CheckBoxEnum.TRUE.getValue());
		QFilter appFilter = new QFilter("bizappid.deploystatus", QCP.equals, "2");
		DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityobject","bizappid.id",new QFilter[] { voucherQfilter,modeltypeQfilter,appFilter},"bizappid.id");
		Set<String> appIds = new HashSet<>(entitys.length);
		for(DynamicObject entity:entitys) {
			appIds.add(entity.getString("bizappid.id"));
		}
		
   		return appIds;
   	}
   	
   	
   	
   	/**
   	 * Returns every account version sharing the given masterids. Null or empty input returns an
   	 * empty set without querying.
   	 */
   	public static Set<Long> getAccountIdByMasterId(Set<Long> masterIdSet) {
   		Set<Long> accountIdSet = new HashSet<>(16);
 		if (null == masterIdSet || masterIdSet.size() <= 0) {
 			return accountIdSet;
 		}
 		
 		QFilter masterIdFilter = new QFilter("masterid", QCP.in, masterIdSet);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getAccountIdByMasterId", "bd_accountview", "id", masterIdFilter.toArray(), null);
        
        try {
        	while(dataSet.hasNext()) {
        		Row row = dataSet.next();
        		Long id = row.getLong("id");
        		accountIdSet.add(id);
        	}
        } finally {
        	dataSet.close();
        }
 		return accountIdSet;
   	}
   	
   	/**
   	 * 根据科目ID查询所有叶子明细科目
   	 * @param accountIds
   	 * @param acctIdSet
   	 */
   	public static void getDetailAccountId(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds, Set<Long> acctIdSet, Set<Long> acctMasterSet) {
   		Map<Long, Integer> dcMap = new HashMap<>();
   		
   		initAccountInfo(orgId, accountTableId, periodId, accountIds, acctIdSet, acctMasterSet, dcMap);
   		
   		
   		if (acctMasterSet.size() > 0) {
   			Set<Long> accountIdByMasterId = getAccountIdByMasterId(acctMasterSet);
   			if (accountIdByMasterId.size() > 0) {
   				acctIdSet.addAll(accountIdByMasterId);
   			}
   		}
   	}
   	
   	
   	/**
   	 * Reads the long numbers of the given accounts and passes them to getLeafAccountByLongNumber,
   	 * adding the results to the caller's sets and map.
   	 */
   	public static void initAccountInfo(Long orgId, Long acctTableId, Long periodId, Set<Long> accountIds, Set<Long> acctIdSet, Set<Long> acctMasterSet, Map<Long, Integer> dcMap) {
   		QFilter idFilter = new QFilter("id", QCP.in, accountIds);
   		DataSet dataSet = QueryServiceHelper.queryDataSet("initAccountInfo", "bd_accountview", "id,longnumber", idFilter.toArray(), null);
   		
   		try {
   			Set<String> longNumberSet = new HashSet<>(5);
   			while(dataSet.hasNext()) {
   				Row row = dataSet.next();
   				longNumberSet.add(row.getString("longnumber"));
   			}
   			getLeafAccountByLongNumber(longNumberSet, periodId, orgId, acctTableId, acctIdSet, acctMasterSet, dcMap);
   		} finally {
   			dataSet.close();
   		}
   	}
   	
   	// 根据科目长编码获取所有明细科目
   	public static void getLeafAccountByLongNumber(Set<String> longNumberSet, Long periodId, Long orgId, Long acctTableId, Set<Long> acctIdSet, Set<Long> acctMasterSet, Map<Long, Integer> dcMap) {
		// 按科目表、期间有效日期、组织可用范围查询明细科目
		QFilter tableFilter = new QFilter("accounttable", QCP.equals, acctTableId);
		QFilter periodIdFilter = new QFilter("id", QCP.equals, periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] { periodIdFilter });
		Date endDate = period.getDate("enddate");
		QFilter dateFilter = new QFilter("startdate", QCP.less_equals, endDate).and(new QFilter("enddate", QCP.large_than,endDate));
		QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter leafFilter = new QFilter("isleaf", QCP.equals, true);

		
		// 长编码相等或以其为前缀的明细科目
		
		if (longNumberSet.size() == 1) {
			// With a single long number, the database narrows the rows by prefix or equality, and
			// the loop below re-checks each row.
			QFilter longNumberFilter =  new QFilter("longnumber", QCP.like, longNumberSet.toArray(new String [0])[0] + "_%");
			longNumberFilter.or(new QFilter("longnumber", QCP.equals, longNumberSet.toArray(new String [0])[0]));
			QFilter[] qFilters = new QFilter[] { tableFilter, acctFilter, dateFilter, leafFilter, longNumberFilter };
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("getLeafAccountByLongNumber_1", "bd_accountview", "id,masterid,longnumber,dc", qFilters, "longnumber")) {
				while(dataSet.hasNext()) {
					Row leaf = dataSet.next();
					// In LIKE "_" matches any character, so "7801_%" also finds "78010".
					if (!longNumberSet.contains(leaf.getString("longnumber")) && !leaf.getString("longnumber").startsWith(longNumberSet.iterator().next() + "_")) {
						continue;
					}
					// Only rows that pass the check reach here. The debit/credit flag is stored
					// per masterid, so versions of one account share one entry.
					acctIdSet.add(leaf.getLong("id"));
					acctMasterSet.add(leaf.getLong("masterid"));
					dcMap.put(leaf.getLong("masterid"),leaf.getInteger("dc"));
				}
			}
		} else {
			// With several long numbers, all leaves of the table are read and matched in Java. The
			// prefix test ignores case, but the equality test does not.
			QFilter[] qFilters = new QFilter[] { tableFilter, acctFilter, dateFilter, leafFilter };
			
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("getLeafAccountByLongNumber_2", "bd_accountview", "id,masterid,longnumber,dc", qFilters, "longnumber")) {
				String tempLongNumber = null;
				while(dataSet.hasNext()) {
					Row leaf = dataSet.next();
					tempLongNumber = leaf.getString("longnumber");
					
					for (String longNumber : longNumberSet) {
						if (longNumber.equals(tempLongNumber) || tempLongNumber.toLowerCase(Locale.ENGLISH).startsWith((longNumber.toLowerCase(Locale.ENGLISH)+ "_"))) {
							acctIdSet.add(leaf.getLong("id"));
							acctMasterSet.add(leaf.getLong("masterid"));
							dcMap.put(leaf.getLong("masterid"),leaf.getInteger("dc"));
						}
					}
				}
			}
		}
   	}
   	
   	/**
   	 * The first logger stored under this fixed key on the thread is returned from then on, and
   	 * later arguments are ignored.
   	 */
   	public static FrmLogger initFrmLoggerCache(FrmLogger frmLogger) {
   		return (FrmLogger) ThreadCache.get("init.frmlogger.cache", () -> {
   			return frmLogger;
   		});
   	}
   	
   	/**
     * 根据辅助核算类型key(bdtype.entityId)和所有辅助核算类型id，查询出所有节点id（包含所有父级和叶子节点）
     * @param assistKey
     * @param queryNodeIds
     * @return
     */
    public static Set<Long> queryAssistAllSubDatas(String assistKey,Set<Long> queryNodeIds){
        String[] split = assistKey.split("\\.");
        String bdtype = split[0];
        String entityId = split[1];
        Set<Long> allNodeids = null;
        if (AssistDataType.isBaseDataType(bdtype)) {
            boolean treeBaseData = isTreeBaseData(entityId);
            if (treeBaseData) {
                allNodeids = new HashSet<>();
                queryBaseDataAllSubDatas(entityId, allNodeids, queryNodeIds);
            }else{
                allNodeids = new HashSet<>(queryNodeIds);
            }
        } else if (AssistDataType.isAssistantDataType(bdtype)) {

            allNodeids = new HashSet<>();
            queryBaseDataAllSubDatas("bos_assistantdata_detail", allNodeids, queryNodeIds);
        }
        return allNodeids;
    }
    /**
     * 判断基础资料是否是树形结构
     * @param entityId
     * @return
     */
    private static boolean isTreeBaseData(String entityId){
        // An entity counts as a tree only when it has both an isleaf property stored as fisleaf
        // and a parent property stored as fparentid. Names and aliases are compared without case.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        DataEntityPropertyCollection properties = entityType.getProperties();
        //是否包含isleaf和parent字段
        boolean hasIsLeafField = Boolean.FALSE;
        boolean hasParentField = Boolean.FALSE;
        for (IDataEntityProperty property : properties) {

            if (hasIsLeafField && hasParentField) {
                break;
            }

            if ("isleaf".equalsIgnoreCase(property.getName()) && "fisleaf".equalsIgnoreCase(property.getAlias())) {
                hasIsLeafField = Boolean.TRUE;
                continue;
            }

            if ("parent".equalsIgnoreCase(property.getName()) && "fparentid".equalsIgnoreCase(property.getAlias())) {
                hasParentField = Boolean.TRUE;
                continue;
            }
        }
        return hasIsLeafField && hasParentField;
    }

    /**
     * 递归查找下级节点
     * @param entityId
     * @param resultNodeIds
     * @param queryNodeIds
     */
    private static void queryBaseDataAllSubDatas(String entityId,Set<Long> resultNodeIds,Set<Long> queryNodeIds) {
        resultNodeIds.addAll(queryNodeIds);

        Set<Long> curBatchNodeIds = new HashSet<>();
        Set<Long> nextBatchNodeIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityId, "id,isleaf,parent",
                new QFilter[] { new QFilter("parent", QCP.in, queryNodeIds) }, "")) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                curBatchNodeIds.add(id);
                Boolean isleaf = row.getBoolean("isleaf");
                if (isleaf!=null && !isleaf) {
                    nextBatchNodeIds.add(id);
                }
            }
        }
        resultNodeIds.addAll(curBatchNodeIds);

        if (nextBatchNodeIds.size()>0) {
            queryBaseDataAllSubDatas(entityId, resultNodeIds, nextBatchNodeIds);
        }
    }
    
    /**
     * Fills the model's SysParam from parameters of the first org in getOrgIds, using the defaults
     * given when a parameter is unset. MQ is decided only when appNumber is given and MQ is not
     * already on: first the global frm_mq_enable flag for org 0, then whether enablebiz lists
     * appNumber.
     */
    public static void initSysParam(ReconciliationParamModel paramModel, String appNumber) throws ParseException {
   		SysParam sysParam = new SysParam();
   		// The org set must not be empty, or indexing the array throws.
   		Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
   		String ruleEntryIdStr = SystemParamHelper.getStringSysParam("ruleid", orgId ,null);
   		sysParam.setRuleEntryIdStr(ruleEntryIdStr);

   		Date minDate = SystemParamHelper.getDateSysParam("beginyear", orgId, "yyyy-MM-dd",null);
   		sysParam.setMinDate(minDate);
   		
   		int splitStep = SystemParamHelper.getIntegerSysParam("daterange", orgId,-1);
   		sysParam.setSplitStep(splitStep);
   		
   		Long beginPeriod = SystemParamHelper.getLongSysParam("beginperiod", orgId,-1L);
   		sysParam.setBeginPeriod(beginPeriod);
   		
   		paramModel.setSysParam(sysParam);
   		
   		if (appNumber != null && paramModel.isEnableMq() == false) {
   			boolean enablemq = FaBillParamUtils.getBooleanValue(0L, "frm_mq_enable");
   			if (enablemq == false) {
   				enablemq = SystemParamHelper.getMultiParam("enablebiz", orgId).contains(appNumber);
   			}
   			
   			paramModel.setEnableMq(enablemq);
   		}
   	}
    
    /**
     * 获取核算维度的id集合
     * @param mulBaseData
     * @return
     */
    public static Set<Long> getLongBaseDataIdSet(DynamicObjectCollection mulBaseData) {
    	Set<Long> bastDataIdSet = new HashSet<>();
    	for(DynamicObject amountType : mulBaseData) {
    		bastDataIdSet.add(amountType.getLong("fbasedataid_id"));
    	}
    	return bastDataIdSet;
    }
    
    
    /**
     * 根据核算维度id获取其masterId
     * @param entityName
     * @param idStr
     * @return
     */
    public static Long getBaseDataIdAndMasterIdMap(String entityName, String idStr) {
    	Long masterId = 0L;
    	Long id = 0L ;
    	try {
    		id = Long.parseLong(idStr);
    	} catch(Throwable e){
    		return 0L;
    	}
    	
    	if (id == 0L) {
    		return masterId;
    	}
    	
    	QFilter idFilter = new QFilter("id", QCP.equals, id);
    	Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,masterid",new QFilter[] {idFilter},null);
		if(baseDataMap!=null && !baseDataMap.isEmpty()){
			for(Entry<Object, DynamicObject> ety : baseDataMap.entrySet()){
				DynamicObject dyBD = ety.getValue();
				masterId = dyBD.getLong("masterid");
			}
		}
		return masterId;
    }
    
    
    /**
     * Maps DEBIT to 1 and CREDIT to -1, and any other value to 0. A null argument makes the switch
     * throw NullPointerException.
     */
    public static BigDecimal getBalanceDc(BalanceDcEnum balanceDcEnum) {
    	BigDecimal balanceDc = BigDecimal.ZERO;
		switch (balanceDcEnum) {
		case DEBIT:
			balanceDc = BigDecimal.ONE;
			break;
		case CREDIT:
			balanceDc = new BigDecimal(-1);
			break;
		}
		return balanceDc;
    }
    
    /**
     * Maps 1 to DEBIT and -1 to CREDIT; any other value gives EMPTY.
     */
    public static BalanceDcEnum getBalanceDc(int accountDc) {
    	if (accountDc == 1) {
    		return BalanceDcEnum.DEBIT;
    	} else if (accountDc == -1) {
    		return BalanceDcEnum.CREDIT;
    	}
    	
    	return BalanceDcEnum.EMPTY;
    }
    
    
    /**
     * Iterates a copy so the caller's DataSet is not consumed. Each row becomes comma-separated
     * values with a trailing comma, under a header line of field descriptors, and lines end with
     * CRLF.
     */
    public static String dumpDataSet(DataSet ds) {
    	StringBuilder sb = new StringBuilder();
    	
    	try (DataSet copy = ds.copy()) {
    		int cols = copy.getRowMeta().getFieldCount();
    		for (int i =0; i < cols; i++) {
    			sb.append(copy.getRowMeta().getField(i)).append(',');
    		}
    		sb.append("\r\n");
    		Iterator<Row> iter = copy.iterator();
    		Row row = null;
    		while(iter.hasNext()) {
    			row = iter.next();
    			for (int i=0; i < cols; i++) {
    				sb.append(row.get(i)).append(',');
    			}
    			sb.append("\r\n");
    		}
    	}
    	
    	return sb.toString();
    }
    
    /**
     * 获取取数规则中选中金额类型对应的公共核算维度
     * @param dataRuleId
     * @param amountTypes 选中的金额类型
     * @return
     */
    public static Set<String> getAssistKeyFromDataRule(Long dataRuleId, Collection<Long> amountTypes){
        
		// With a null amount type every period data type is kept, and disabled entries are already
		// removed.
		DynamicObject dataRule = getDataRule(dataRuleId, null);
        
        DynamicObjectCollection ruleEntryEntity = dataRule.getDynamicObjectCollection("entryentity");
        
        //取数分录中符合选中的金额类型对应的核算维度
        Set<Long> matchCommonFilterIds = ruleEntryEntity.stream()
                .filter(row -> !row.getBoolean("disable"))
                .filter(row -> amountTypes.contains(row.getLong("amttype_id")))
                .map(row -> row.getLong("commonfilter_id"))
                .collect(Collectors.toSet());
        
        // Loads the common filters used by the entries whose amount type was chosen. Their
        // dimension keys are intersected below.
        Map<Object, DynamicObject> matchCommonFilters = BusinessDataServiceHelper.loadFromCache("frm_rec_common_filter", new QFilter[] {new QFilter("id", QCP.in, matchCommonFilterIds)});
        
        
        Set<String> dimSet = new HashSet<>(16);
        int index = 0;
        for (Entry<Object, DynamicObject> commonFilter : matchCommonFilters.entrySet()) {
            DynamicObjectCollection dyAssistCols = commonFilter.getValue().getDynamicObjectCollection("fieldmapentry");
            
            Set<String> currentDimSet = new HashSet<>(dyAssistCols.size());
            for (DynamicObject dyAssist : dyAssistCols) {
                String bdtype = dyAssist.getString("datatype");
                String entityId = dyAssist.getString("entityid");
                // The currency dimension never takes part in the intersection.
                if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equals(entityId)) {
                    continue;
                }
                currentDimSet.add(AssistDataType.makeAssistKey(bdtype, entityId));
            }
            
            // The first filter sets the starting set. Later filters keep only the keys they share,
            // but org and admin-org count as the same dimension. For example {1.bos_org,
            // 1.bd_material} then {1.bos_adminorg, 1.bd_material} gives all three keys; a later
            // filter with no org key removes both org keys.
            if (index == 0) {
                dimSet.addAll(currentDimSet);
            } else {
                if (currentDimSet.contains("1.bos_org")) {
                    dimSet.add("1.bos_org");
                } else if (currentDimSet.contains("1.bos_adminorg")) {
                    dimSet.add("1.bos_adminorg");
                }
                
                Iterator<String> iterator = dimSet.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    boolean isOrg = ("1.bos_org".equals(next) || "1.bos_adminorg".equals(next));
                    boolean hasOrg = (currentDimSet.contains("1.bos_org") || currentDimSet.contains("1.bos_adminorg"));
                    
                    if (isOrg && hasOrg) {
                        
                    } else {
                        if (!currentDimSet.contains(next)) {
                            iterator.remove();
                        }
                    }
                    
                }
            }
            index++;
        }
        
        return dimSet;
        
        
    }



    /**
     * Reads a JSON table whose first row holds assist keys and whose later rows hold values in the
     * same columns, and collects each column's values as Longs. For example
     * [["k1","k2"],[10,20],[11,20]] gives {k1:{10,11}, k2:{20}}. A header with no data rows gives
     * an empty map, and non-numeric cells throw NumberFormatException.
     */
    public static Map<String, Set<Long>> getBizAssistMap(String bizAssist) {
        Map<String, Set<Long>> bizAssistMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(bizAssist)) {
            List<List<Object>> bizAssistTable = (List<List<Object>>) SerializationUtils.fromJsonString(bizAssist, List.class);
            if (bizAssistTable != null && bizAssistTable.size()>0) {
                List<Object> head = bizAssistTable.get(0);
                for (int i =1; i< bizAssistTable.size(); i++) {
                    List<Object> bodyRow = bizAssistTable.get(i);
                    for (int j =0; j< bodyRow.size(); j++) {
                        Set<Long> masterIdSet = bizAssistMap.computeIfAbsent(head.get(j).toString(), coll -> new HashSet<>());
                        masterIdSet.add(Long.valueOf(bodyRow.get(j).toString()));
                    }
                }
            }
        }
        return bizAssistMap;
    }

    /**
     * 查询masterid下的所有基础资料id
     * @param assistMap
     * @return
     */
    public static <T> Map<String, Set<Long>> getIdByMasterId(Map<String, Set<T>> assistMap) {
        Map<String, Set<Long>> assistIdMap = new HashMap<>(assistMap.size());
        for (Map.Entry<String, Set<T>> entry : assistMap.entrySet()) {
            String assistEntityKey = entry.getKey();
            String[] entitySplit = assistEntityKey.split("\\.");
            Set<T> masterIds = entry.getValue();
            Set<Long> masterIdSet = new HashSet<>(masterIds.size());

            for (Object assistId : masterIds) {
                masterIdSet.add(Long.parseLong(String.valueOf(assistId)));
            }
            if (masterIdSet.remove(0L) && masterIdSet.size() == 0){
                masterIdSet.add(0L);
                assistIdMap.put(assistEntityKey, masterIdSet);
                continue;
            }

            String entityId = "";
            if (AssistDataType.isBaseDataType(entitySplit[0])) {
                entityId = entitySplit[1];
            } else {
                entityId = "bos_assistantdata_detail";

            }
            QFilter masterIdFilter = new QFilter("masterid", QCP.in, masterIdSet);
            DynamicObjectCollection assistRows = QueryServiceHelper.query(entityId, "id", new QFilter[] { masterIdFilter });
            Set<Long> allAssistId = new HashSet<>(assistRows.size());
            for (DynamicObject dynamicObject : assistRows) {
                allAssistId.add(dynamicObject.getLong("id"));
            }
            assistIdMap.put(assistEntityKey, allAssistId);
        }

        return assistIdMap;
    }

    /**
     * Merges plan-side and business-side id sets per key into queryAssistIdSetMap. It returns
     * false when some key's allowed values are empty, meaning there is nothing to query. Business
     * entries are copied first. Plan keys with no business entry keep the plan set; a lone 0 on
     * either side yields that side's set; otherwise the sets are intersected. For example
     * {k:{1,2}} and {k:{2,3}} give {k:{2}} and true.
     */
    public static <T> boolean mergeAssist(Map<String, Set<T>> assIdSetMap, Map<String, Set<T>> bizAssistIdSetMap,
                                      Map<String, Set<T>> queryAssistIdSetMap) {
        if (CollectionUtils.isEmpty(assIdSetMap)){
            queryAssistIdSetMap.putAll(bizAssistIdSetMap);
            return true;
        }

        if (CollectionUtils.isEmpty(bizAssistIdSetMap)){
            queryAssistIdSetMap.putAll(assIdSetMap);
            return true;
        }
        boolean needQuery = true;
        queryAssistIdSetMap.putAll(bizAssistIdSetMap);
        for (Map.Entry<String, Set<T>> entry : assIdSetMap.entrySet()) {
            String assistKey = entry.getKey();
            Set<T> assistIds = entry.getValue();

            if (!bizAssistIdSetMap.containsKey(assistKey)){
                queryAssistIdSetMap.put(assistKey, assistIds);
                continue;
            }

            Set<T> bizAssist = bizAssistIdSetMap.get(assistKey);
            // An empty business set for a shared key stops the merge at once, and the output map
            // is left only partly filled.
            if (bizAssist.size() == 0){
                needQuery = false;
                break;
            }

            boolean assistOnlyZero = (assistIds.size() == 1 && (Long.parseLong(String.valueOf(assistIds.toArray(new Object[0])[0])) == 0L));
            boolean bizAssistOnlyZero = (bizAssist.size() == 1 && (Long.parseLong(String.valueOf(bizAssist.toArray(new Object[0])[0])) == 0L));
            if (bizAssistOnlyZero){
                queryAssistIdSetMap.put(assistKey, bizAssist);
                continue;
            }
            if (assistOnlyZero){
                queryAssistIdSetMap.put(assistKey, assistIds);
                continue;
            }

            // retainAll changes the caller's plan-side set in place.
            assistIds.retainAll(bizAssist);
            if (assistIds.size() == 0){
                needQuery = false;
                break;
            }
            queryAssistIdSetMap.put(assistKey, assistIds);
        }
        return needQuery;
    }

    /**
     * 对方案详情中的辅助核算类型进行展开处理，进行完之后的对账方案才可以用于取数查询gl
     * @param planDetailModel
     */
    public static void planDetailAssist(BizReconPlanDetailModel planDetailModel, Long orgId) {
        if (planDetailModel.isDealAssist()){
            return;
        }
        List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>(8);
        if (AssistTypeEnum.Acct == planDetailModel.getAssistType()){
            String assistFilterInfoTag = planDetailModel.getAssistFilterInfoTag();
            Row row = null;
            if (StringUtils.isNotEmpty(assistFilterInfoTag)) {
                // Each JSON object becomes one filter group. Groups are kept separate so a later
                // consumer can combine them as alternatives.
                List<Map> entryData = JSONArray.parseArray(assistFilterInfoTag, Map.class);
                for (Map<String, List> rowData : entryData) {
                    Map<String, String> assistFilterMap = new HashMap<>(rowData.size(), 1);

                    for (Entry<String, List> entry : rowData.entrySet()) {
                        // 过滤辅助核算对象的基础资料映射信息
                        Set<Long> includeChildIdSet = new HashSet<>(30);
                        String assistKey = entry.getKey();
                        Set<Long> assistIdSet = entry.getValue().stream().mapToLong(d -> Long.parseLong(d.toString())).boxed().collect(Collectors.toSet());

                        if (assistIdSet.isEmpty()) {
                            continue;
                        }

                        String[] split = assistKey.split("\\.");
                        String queryEntity = "";
                        if (AssistDataType.isBaseDataType(split[0])) {
                            queryEntity = split[1];
                        } else {
                            queryEntity = "bos_assistantdata_detail";
                        }

                        // Two queries per key: the first finds the masterids of the chosen ids,
                        // and the second finds every row id with those masterids, so other
                        // versions of the same records match too.
                        Set<Long> masterIdSet = new HashSet<>(assistIdSet.size());
                        QFilter selfLeafFilter = new QFilter("id", QCP.in, assistIdSet);
                        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), queryEntity, "masterid",
                                new QFilter[] {selfLeafFilter}, "");) {

                            while (ds.hasNext()) {
                                row = ds.next();
                                masterIdSet.add(row.getLong("masterid"));
                            }
                        }

                        selfLeafFilter = new QFilter("masterid", QCP.in, masterIdSet);
                        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), queryEntity, "id",
                                new QFilter[] {selfLeafFilter}, "");) {

                            while (ds.hasNext()) {
                                row = ds.next();
                                includeChildIdSet.add(row.getLong("id"));
                            }
                        }
                        assistFilterMap.put(assistKey, new QFilter("id", QCP.in, includeChildIdSet).toSerializedString());

                    }
                    bizFilterAssistMapList.add(assistFilterMap);
                }

                planDetailModel.setBizFilterAssistMapList(bizFilterAssistMapList);
                // Group filtering is switched on only when the tag produced at least one group.
                planDetailModel.setGroupAssistFilter(bizFilterAssistMapList.size() > 0);
            } else {
                // Without the JSON tag, the dimensions gathered from fieldmapentry in
                // loadPlanModel form one filter group.
                Map<String, String> bizAssitMap = new HashMap<>(8);

                // plan.getFirstTabAssistInfoList() 方案详情第一级核算对象对应的辅助核算 bdType entityId basedataId
                List<AccountAssistInfo> firstTabAssistInfoList = planDetailModel.getFirstTabAssistInfoList();
                for (AccountAssistInfo accountAssistInfo : firstTabAssistInfoList) {
                    String bdtype = accountAssistInfo.getBdType();
                    String entityId = accountAssistInfo.getEntityId();
                    Set<Long> assistSet = accountAssistInfo.getAssistIdSet();

                    String queryEntity = "";
                    if (AssistDataType.isBaseDataType(bdtype)) {
                        queryEntity = entityId;
                    } else {
                        queryEntity = "bos_assistantdata_detail";
                    }
                    
                    Set<Long> masterIdSet = new HashSet<>(assistSet.size());
                    QFilter selfLeafFilter = new QFilter("id", QCP.in, assistSet);
                    try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), queryEntity, "masterid",
                            new QFilter[] {selfLeafFilter}, "");) {

                        for (Row tmpRow : ds) {
                            masterIdSet.add(tmpRow.getLong("masterid"));
                        }
                    }

                    selfLeafFilter = new QFilter("masterid", QCP.in, masterIdSet);
                    try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), queryEntity, "id",
                            new QFilter[] {selfLeafFilter}, "");) {

                        for (Row tmpRow : ds) {
                            // The expanded ids are added to the set obtained from getAssistIdSet
                            // before that set is serialized.
                            assistSet.add(tmpRow.getLong("id"));
                        }
                    }
                    bizAssitMap.put(AssistDataType.makeAssistKey(bdtype, entityId),
                            new QFilter("id", QCP.in, assistSet).toSerializedString());
                }

                planDetailModel.setBizFilterAssistMapList(Collections.singletonList(bizAssitMap));
            }
        } else {
            List<MulassistConfigModel> asstTypeCondList = planDetailModel.getAsstTypeCondList();
            Map<String, String> assistTypes_conditionMap = new HashMap<>(asstTypeCondList.size());
            for (MulassistConfigModel condModel : asstTypeCondList) {
                assistTypes_conditionMap.put(condModel.getAssistId(), condModel.getConditionTag());
            }

            // Condition assist ids are parsed as numbers; a non-numeric id throws
            // NumberFormatException.
            Set<Long> typesIds = assistTypes_conditionMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());

            Map<String, Object> asstActTypeMap = getAssActTypes(typesIds);
            Map<String, String> valueSourceMap = (Map<String, String>) asstActTypeMap.get("valuesource");

            // 影响选中的核算项目的打印顺序
            int bizDimFieldIndex = 1;
            // 相同asstTypeMappingAssists的核算维度打印放在一起
            Map<String, Integer> allBizDimIndexMap = new HashMap<>(8);
            
            // Business dimension numbers start at 1. A condition with a mapping type takes the
            // numbers of the mapped dimensions, and a dimension shared by two mappings keeps the
            // number it got first. A condition without a mapping numbers its own GL key.
            Map<String, Map<String, Integer>> asstTypeMappingIndex = new HashMap<>(4);
            for (MulassistConfigModel condModel : asstTypeCondList) {
                // Null when the assist type was not found in bd_asstacttype.
                String glDimKey = valueSourceMap.get(condModel.getAssistId());
                if (condModel.getAssistMapMasterId() != null) {
                    Set<String> asstTypeMappingAssists = getAsstTypeMappingAssists(orgId, condModel.getAssistMapMasterId());

                    // A mapping type that cannot be resolved for the org drops the condition from
                    // the index maps.
                    if (CollectionUtils.isEmpty(asstTypeMappingAssists)) {
                        continue;
                    }

                    planDetailModel.getAssistDataMapping().put(glDimKey, condModel.getAssistMapMasterId());
                    
                    Map<String, Integer> currentBizDimIndexMap = new HashMap<>(4);
                    for (String dimKey : asstTypeMappingAssists) {
                        if (!allBizDimIndexMap.containsKey(dimKey)) {
                            allBizDimIndexMap.put(dimKey, bizDimFieldIndex++);
                        }
                        currentBizDimIndexMap.put(dimKey, allBizDimIndexMap.get(dimKey));
                    }
                    asstTypeMappingIndex.put(glDimKey, currentBizDimIndexMap);
                    
                } else {
                    allBizDimIndexMap.put(glDimKey, bizDimFieldIndex++);
                }
            }
            
            planDetailModel.setBizAssistIndexMap(allBizDimIndexMap);
            planDetailModel.setAsstTypeMappingIndex(asstTypeMappingIndex);
            
            planDetailModel.setAssistAcctTypeList(new ArrayList<>(valueSourceMap.values()));
            planDetailModel.setAssistFlexIdList((List<String>) asstActTypeMap.get("flexid"));
            // Must come after getAssActTypes above, which filled the flex-field cache this call
            // reads.
            setAssistValueRange(valueSourceMap, assistTypes_conditionMap, planDetailModel);
        }
        
        // Set only after every step succeeds, so a detail that failed part way is processed again
        // on the next call.
        planDetailModel.setDealAssist(true);
    }


}
