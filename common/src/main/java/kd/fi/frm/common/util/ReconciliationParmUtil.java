/*
 * Builds the BizDataParam list that says how business data is fetched for reconciliation from a
 * data rule's entry rows. getDataRuleParam picks one of two routes by a system parameter. The
 * cached route prunes and fills the list from ReconModelCacheHelper. The real route reads the rule
 * entries against the common-filter records from getAllCommonFilter. Both keep only rows of the
 * wanted data and amount types, copy the plan detail model's settings, map assist dimensions to
 * field paths in the source-config maps, and add equality terms through appendPropFilter. Both can
 * clear the shared paramModel's local-currency flag and read it back later, so the order of rows
 * and steps affects the currency filter.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FieldMapEntryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public class ReconciliationParmUtil implements ReconciliationFormConstant {

	private static final Log logger = LogFactory.getLog(ReconciliationParmUtil.class);
	/**
	 * Matches a path with one segment of the form field(word:anything). Group 1 is the optional
	 * dotted prefix, but it keeps only its last repetition: for a.b.f(t:p).n it is 'b.'. Group 2
	 * is the segment with its parentheses, f(t:p), and group 3 is the optional trailing path,
	 * '.n'.
	 */
	private static final Pattern COMMONFILTER_ITEMCLASS_PATTERN = Pattern
			.compile("(\\w+\\.)*(\\w+\\(\\w+:.+\\))((\\.\\w+)*)");

	/**
	 * Picks the route by the boolean parameter frm_rule_cache_enable, read through
	 * FaBillParamUtils with 0L. Both routes take the same arguments and return the list of params
	 * to use.
	 */
	public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel detailModel, DynamicObject dataRule,
			List<Long> amountTypes, ReconciliationParamModel paramModel, Long orgId,
			ReconAmountTypeEnum reconAmountType) {
		List<BizDataParam> params = null;
		// 参数-数据源取数规则取数缓存参数
		final boolean ruleCacheEnable = FaBillParamUtils.getBooleanValue(0L, "frm_rule_cache_enable");
		if (ruleCacheEnable) {// 使用缓存中的参数
			params = getCacheDataRuleParam(detailModel, dataRule, amountTypes, paramModel, orgId, reconAmountType);
		} else {
			params = getRealDataRuleParam(detailModel, dataRule, amountTypes, paramModel, orgId, reconAmountType);
		}
		return params;
	}

	/**
	 * 从缓存中获取业务数据取数相关参数
	 * 
	 * @param detailModel    对账计划配置明细
	 * @param dataRule       取数规则
	 * @param amountTypes    金额类型
	 * @param paramModel     对账参数模型
	 * @param orgId          对账组织Id
	 * @param reconAmountType
	 * @return
	 */
	public static List<BizDataParam> getCacheDataRuleParam(BizReconPlanDetailModel detailModel, DynamicObject dataRule,
			List<Long> amountTypes, ReconciliationParamModel paramModel, Long orgId,
			ReconAmountTypeEnum reconAmountType) {
		boolean localCurrency = paramModel.isLocalCurrency();
		// This method removes entries from the returned list and changes its BizDataParam and
		// source-config objects in place.
		List<BizDataParam> params = ReconModelCacheHelper.getRuleParam(orgId, dataRule, paramModel);
		// On a miss loadDataRuleParam turns local currency off for any row mapping bd_currency; as on
		// the real route, only the rows kept below for a detail model may do that.
		paramModel.setLocalCurrency(localCurrency);
		Set<Integer> dataTypes = null;
		// Allowed data types are the initial-balance types on the init page, the detail types for
		// DataTypeEnum.Detail, and otherwise the close-period types. The last two depend on
		// reconAmountType.
		if (paramModel.isInit()) {
			dataTypes = BizDataTypeEnum.getInitTypes();
		} else if (DataTypeEnum.Detail == paramModel.getDataType()) {
			dataTypes = BizDataTypeEnum.getDetailTypesByReconAmountType(reconAmountType);
		} else {
			dataTypes = BizDataTypeEnum.getClosePeriodTypesByReconAmountType(reconAmountType);
		}
		if (paramModel.getDetailTypeEnum() != null) {
			// 详细页联查明细类型
			BizDataTypeEnum.filterDataTypeByClickItem(paramModel.getDetailTypeEnum(), dataTypes);
		}

		String appId = dataRule.getString("bizapp.id");
		// Only a rule whose app id equals this fixed id reads the app parameter isuse_depredetail.
		boolean needSpFilter = "83bfebc800001aac".equals(appId);
		boolean faDepreBySum = true;
		// 固定资产折旧是否按合计金额取数
		if (needSpFilter) {
			AppParam param = new AppParam(appId, "10", orgId, 0L);
			Object faParam = SystemParamServiceHelper.loadAppParameterFromCache(param,
					"isuse_depredetail");
			// A missing parameter gives false, so faDepreBySum stays true only when needSpFilter
			// is false or the parameter is set to true.
			faDepreBySum = faParam != null && Boolean.parseBoolean(faParam.toString());
		}
		// 分录业务辅助属性作为与辅助中按属性过滤的高级过滤条件; 只需要有一个条件成立即可
		Set<String> dimEntitys = new HashSet<>();
		// Stays an empty list without a detail model; otherwise it holds one id map per non-empty
		// business filter map.
		List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(3 * 2);
		if (detailModel != null) {
			bizAssistIdSetMapList = getBizAssistSetFromBizFilter(detailModel);
			// dimEntitys holds the assist keys (data type plus entity id, e.g. 1.bos_org) the plan
			// detail uses. Mappings and dimension props outside this set are dropped below.
			dimEntitys.addAll(detailModel.getBizAssistIndexMap().keySet());
		}

		// Either org key keeps org mappings of both kinds, so bos_org and bos_adminorg act as one
		// dimension.
		boolean hasOrg = dimEntitys.contains("1.bos_org") || dimEntitys.contains("1.bos_adminorg");

		Iterator<BizDataParam> iterator = params.iterator();
		while (iterator.hasNext()) {
			BizDataParam next = iterator.next();
			BizDataSourceConfig sourceConfig = next.getSourceConfig();
			BizDataTypeEnum type = sourceConfig.getType();
			long amountTypeID = sourceConfig.getAmountTypeID();

			// Unwanted rows are removed from the returned list itself, not from a copy made here.
			if (!dataTypes.contains(type.getValue()) || !amountTypes.contains(amountTypeID)) {
				iterator.remove();
				continue;
			}

			// 判断是否过滤金额字段
			String amountTag = next.getAmountTag();
			// loadDataRuleParam sets amountTag only for fa_depre_sum rows of the special app.
			// 'totalsplitamount' contains 'splitamount', so a total tag sets both flags. Summing
			// mode drops tags that have splitamount without the total, and split mode drops the
			// total tags.
			if (StringUtils.isNotEmpty(amountTag)) {
				boolean rule_SplitSum = amountTag.contains("totalsplitamount");
				boolean rule_SplitDetail = amountTag.contains("splitamount");
				if (faDepreBySum && !rule_SplitSum && rule_SplitDetail) {// 按合计取数，过滤分拆金额
					iterator.remove();
					continue;
				}
				if (!faDepreBySum && rule_SplitSum && rule_SplitDetail) {// 按分拆金额取数，过滤分拆合计金额
					iterator.remove();
					continue;
				}
			}

			if (detailModel != null) {
				// A row with a currency field, or with a base-data bd_currency mapping, turns
				// local currency off for the whole paramModel. That row and all later rows in this
				// loop then skip the local-currency filter below.
				if (StringUtils.isNotEmpty(next.getCurrencyField()) || next.getFieldMapEntryModels().stream().anyMatch(
						m -> AssistDataType.isBaseDataType(m.getDataType()) && "bd_currency".equalsIgnoreCase(m.getEntityId()))) {
					paramModel.setLocalCurrency(false);
				}
				// These five settings come from the detail model only when one is given; without
				// it the cached values stay unchanged.
				sourceConfig.setTaskEntryId(detailModel.getTaskEntryId());
				next.setCurrencyIds(detailModel.getCurrencyIds());
				next.setIgnoreEmpty(detailModel.isIgnoreEmpty());
				next.setNeedQueryBiz(detailModel.isNeedQueryBiz());
				next.setAssistType(detailModel.getAssistType());
			}
			// 参数初始化
			next.setInit(paramModel.isInit());
			next.setDataType(paramModel.getDataType());
			next.setAcctBookTypeID(paramModel.getBookTypeId());
			next.setPeriodid(paramModel.getPeriodId());

			// Kept mappings are org mappings when the plan has either org key, plus any mapping
			// whose assist key is in dimEntitys. All others are removed from the param's own list.
			// With no detail model dimEntitys is empty, so every mapping is removed.
			List<FieldMapEntryModel> fieldMapEntryModels = next.getFieldMapEntryModels();
			Iterator<FieldMapEntryModel> fieldMapEntryIterator = fieldMapEntryModels.iterator();
			while (fieldMapEntryIterator.hasNext()) {
				FieldMapEntryModel fieldMapEntryModel = fieldMapEntryIterator.next();
				String entityId = fieldMapEntryModel.getEntityId();
				boolean isOrg = "bos_org".equals(entityId) || "bos_adminorg".equals(entityId);
				if ((isOrg && hasOrg) || dimEntitys.contains(AssistDataType.makeAssistKey(fieldMapEntryModel.getDataType(), entityId))) {
					continue;
				} else {
					fieldMapEntryIterator.remove();
					continue;
				}

			}

			// Only the surviving mappings are parsed into item-class filters and dimension props.
			dealItemClassType(fieldMapEntryModels, next, paramModel);

			CRCondition billFilter = sourceConfig.getBillFilter();
			// While local currency is still on, an unquoted equality on the currency field is
			// added. It is skipped when the currency id is 0 or the row has no currency field.
			if (paramModel.isLocalCurrency()) {
				String fieldName = next.getCurrencyField();
				// 币别条件过滤 - 不考虑分组过滤数据时使用；本位币对账仅针对有单据币别的单据
				if (StringUtils.isNotEmpty(fieldName) && paramModel.getCurrency() != 0) {
					appendPropFilter(billFilter, fieldName, paramModel.getCurrency(), false);
				}
			}
		}

		// Second pass: every kept param gets the same bizAssistIdSetMapList instance. Dimension
		// keys not in dimEntitys are removed, but only when a detail model exists. Org keys
		// survive when either org key is planned.
		for (BizDataParam bizDataParam : params) {
			bizDataParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
			BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();

			Map<String, String> dimPropMap = sourceConfig.getDimPropMap();
			Map<String, String> dimPropMasterIdMap = sourceConfig.getDimPropMasterIdMap();
			// Iterating over a copy of the key set lets the loop remove entries from dimPropMap
			// without breaking the iteration.
			Set<String> assistKeySet = new HashSet<>(dimPropMap.keySet());
			hasOrg = dimEntitys.contains("1.bos_org") || dimEntitys.contains("1.bos_adminorg");
			for (String assistKey : assistKeySet) {
				boolean isOrg = "1.bos_org".equals(assistKey) || "1.bos_adminorg".equals(assistKey);
				if (isOrg && hasOrg) {// 已存在则不删除
					continue;
				} else if (detailModel != null && !dimEntitys.contains(assistKey)) {
					dimPropMap.remove(assistKey);
					dimPropMasterIdMap.remove(assistKey);
				}
			}
		}

		return params;
	}

	/**
	 * Builds one new BizDataParam per rule entry row that passes matchDataRuleConfigRow and the
	 * split-amount check, using the common filters cached by id.
	 */
	public static List<BizDataParam> getRealDataRuleParam(BizReconPlanDetailModel detailModel, DynamicObject dataRule,
			List<Long> amountTypes, ReconciliationParamModel paramModel, Long orgId,
			ReconAmountTypeEnum reconAmountType) {
		List<BizDataParam> params = new ArrayList<>();
		// Keyed by common filter id. A row whose id is absent gets null here, and
		// matchDataRuleConfigRow then rejects it.
		Map<Object, DynamicObject> commonFilterMap = getAllCommonFilter();
		// 分录业务辅助属性作为与辅助中按属性过滤的高级过滤条件; 只需要有一个条件成立即可
		List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(3 * 2);
		if (detailModel != null) {
			bizAssistIdSetMapList = getBizAssistSetFromBizFilter(detailModel);
		}

		Set<Integer> dataTypes = null;// 取数类型
		if (paramModel.isInit()) {
			dataTypes = BizDataTypeEnum.getInitTypes(); // 初始化页面取所有的期初类型
		} else if (DataTypeEnum.Detail == paramModel.getDataType()) {
			dataTypes = BizDataTypeEnum.getDetailTypesByReconAmountType(reconAmountType);
		} else {
			dataTypes = BizDataTypeEnum.getClosePeriodTypesByReconAmountType(reconAmountType);
		}

		if (paramModel.getDetailTypeEnum() != null) {
			// 详细页联查明细类型
			dataTypes = BizDataTypeEnum.filterDataTypeByClickItem(paramModel.getDetailTypeEnum(), dataTypes);
		}

		String appId = dataRule.getString("bizapp.id");
		String appNumber = dataRule.getString("bizapp.number");
		boolean needSpFilter = "83bfebc800001aac".equals(appId);
		boolean faDepreBySum = true;
		// 固定资产折旧是否按合计金额取数
		if (needSpFilter) {
			AppParam param = new AppParam(appId, "10", orgId, 0L);
			Object faParam = SystemParamServiceHelper.loadAppParameterFromCache(param,
					"isuse_depredetail");
			faDepreBySum = faParam != null && Boolean.parseBoolean(faParam.toString());
		}

		DynamicObjectCollection entrys = dataRule.getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> iterator = entrys.iterator();
		while (iterator.hasNext()) {
			DynamicObject entryInfo = iterator.next();
			Long commonFilterId = entryInfo.getLong("commonfilter.id");
			DynamicObject commonFilterInfo = commonFilterMap.get(commonFilterId);
			boolean matchRow = matchDataRuleConfigRow(entryInfo, dataTypes, amountTypes, commonFilterInfo);
			if (!matchRow) {
				continue;
			}

			String entity = entryInfo.getString("bizobj.id");
			// Same split-amount rule as the cached route, but checked only for fa_depre_sum rows
			// of the special app.
			if ("fa_depre_sum".equalsIgnoreCase(entity) && needSpFilter) {
				boolean rule_SplitSum = entryInfo.getString("amount_tag").contains("totalsplitamount");
				boolean rule_SplitDetail = entryInfo.getString("amount_tag").contains("splitamount");
				if ((faDepreBySum && !rule_SplitSum && rule_SplitDetail)
						|| (!faDepreBySum && rule_SplitSum && rule_SplitDetail)) {
					continue;
				}
			}

			BizDataParam bizDataParam = new BizDataParam();
			params.add(bizDataParam);
			// All params of this call share one bizAssistIdSetMapList instance.
			bizDataParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
			// 参数初始化
			bizDataParam.setInit(paramModel.isInit());
			bizDataParam.setDataType(paramModel.getDataType());

			bizDataParam.setAcctBookTypeID(paramModel.getBookTypeId());
			bizDataParam.setAppNumber(appNumber);
			// commonFilterInfo is non-null here because matchDataRuleConfigRow rejects rows
			// without one.
			bizDataParam.setBizOrgField(commonFilterInfo.getString("bizorg"));
			bizDataParam.setEntityKey(entity);
			bizDataParam.setPeriodid(paramModel.getPeriodId());

			BizDataSourceConfig dynConfig = new BizDataSourceConfig();
			bizDataParam.setSourceConfig(dynConfig);
			if (detailModel != null) {
				// 只针对业务数据取数使用的参数
				bizDataParam.setCurrencyIds(detailModel.getCurrencyIds());
				bizDataParam.setIgnoreEmpty(detailModel.isIgnoreEmpty());
				bizDataParam.setNeedQueryBiz(detailModel.isNeedQueryBiz());
				bizDataParam.setAssistType(detailModel.getAssistType());
				dynConfig.setTaskEntryId(detailModel.getTaskEntryId());
			}

			dynConfig.setBizDateField(commonFilterInfo.getString("bizdate"));
			dynConfig.setPeriodField(commonFilterInfo.getString("period"));
			dynConfig.setTaskSize(entryInfo.getInt("tasksize"));
			dynConfig.setAmountExp(entryInfo.getString("amount_tag"));
			dynConfig.setAmountTypeID(entryInfo.getLong("amttype.id"));
			dynConfig.setRuleEntryId(entryInfo.getLong("id"));

			CRCondition cdb = null;
			// datafilter_tag holds a CRCondition as JSON. An empty tag gives a new empty
			// condition, so later appends always have a target.
			String exp = entryInfo.getString("datafilter_tag");
			if (StringUtils.isNotEmpty(exp)) {
				cdb = SerializationUtils.fromJsonString(exp, CRCondition.class);
			} else {
				cdb = new CRCondition();
			}
			// The text before the first ':' becomes the filter field and the next part becomes the
			// quoted value, joined by appendPropFilter.
			String commonFilterExt = commonFilterInfo.getString("itemclasstype");
			if (StringUtils.isNotEmpty(commonFilterExt)) {
				// 公共过滤条件按资产类别过滤的面板 点击后选取好后以entity:propert格式塞入里面 如fa_card_real:assetcategory
				String[] split = commonFilterExt.split(":");
				appendPropFilter(cdb, split[0], split[1], true);
			}
			// The condition must be stored before buildDimsAndItemClassPropFilter, which reads it
			// back from the source config and appends to it.
			dynConfig.setBillFilter(cdb);
			dynConfig.setType(BizDataTypeEnum.getEnum(entryInfo.getInt("datatype")));

			// Dimension mapping needs the detail model's assist keys, so without a detail model
			// this route builds no dimension or filter props.
			if (detailModel != null) {
				buildDimsAndItemClassPropFilter(detailModel, paramModel, bizDataParam, commonFilterInfo);
			}
			// Checked after the dimension step because that step sets the currency field and may
			// clear local currency. Once cleared, it stays off for every later row of this call.
			if (paramModel.isLocalCurrency()) {
				String fieldName = bizDataParam.getCurrencyField();
				if (StringUtils.isNotEmpty(fieldName) && paramModel.getCurrency() != 0) {
					appendPropFilter(cdb, fieldName, paramModel.getCurrency(), false);
				}
			}
		}
		return params;
	}

	/**
	 * 根据核算维度获取对应取数规则的维度实体类型对应的字段映射,同时根据核算维度中的单据体字段映射提取其中基础资料字段,从过滤条件过滤中提取取数规则单据头和单据体属性字段映射
	 */
	public static void buildDimsAndItemClassPropFilter(BizReconPlanDetailModel detailModel,
			ReconciliationParamModel paramModel, BizDataParam bizDataParam, DynamicObject commonFilterInfo) {
		// A common filter with no entryentity rows adds no dimensions or filters.
		DynamicObjectCollection propEntrys = commonFilterInfo.getDynamicObjectCollection("entryentity");
		if (propEntrys.isEmpty()) {
			return;
		}
		// Only the first entry row is read. Each fieldmapentry row names, through its fieldkey,
		// the column of that row that holds the field path.
		DynamicObject entryEntity = propEntrys.get(0);
		DynamicObjectCollection dimProps = commonFilterInfo.getDynamicObjectCollection("fieldmapentry");
		for (DynamicObject dimObject : dimProps) {
			appendItemClassPropFilter(detailModel, paramModel, bizDataParam, entryEntity, dimObject);
		}
	}

	/**
	 * Maps one field-mapping row onto the param. A base-data bd_currency row clears local currency
	 * and, if plain, becomes the currency field. A path containing '(' is parsed by the pattern
	 * into an item-class filter plus props. A plain path goes straight into the filter and
	 * dimension maps.
	 */
	private static void appendItemClassPropFilter(BizReconPlanDetailModel detailModel,
			ReconciliationParamModel paramModel, BizDataParam bizDataParam, DynamicObject commonFilterEntry,
			DynamicObject fieldMapRow) {
		BizDataSourceConfig dynConfig = bizDataParam.getSourceConfig();
		CRCondition cdb = dynConfig.getBillFilter();
		// detailModel is dereferenced here, so it must not be null.
		Set<String> dimEntitys = new HashSet<>(detailModel.getBizAssistIndexMap().keySet());
		final String entityId = fieldMapRow.getString("entityid");
		final String bdtype = fieldMapRow.getString("datatype");
		final String assistKey = AssistDataType.makeAssistKey(bdtype, fieldMapRow.getString("entityid"));
		// Stays true unless the row is a plain currency path or its assist key is not planned.
		// Only dimPropMap and dimPropMasterIdMap depend on it; filterPropMap does not.
		boolean needAppendDimMap = true;
		String prop = commonFilterEntry.getString(fieldMapRow.getString("fieldkey"));
		if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equalsIgnoreCase(entityId)) {
			paramModel.setLocalCurrency(false);
			// A plain currency path becomes the currency field and stays out of the dimension
			// maps. A path with '(' goes to the parsing below.
			if (!prop.contains("(")) {
				bizDataParam.setCurrencyField(prop);
				needAppendDimMap = false;
			}
		} else if (detailModel != null) {
			if (!dimEntitys.contains(assistKey)) {
				needAppendDimMap = false;
			}
		}
		// A path containing '(' that does not match the pattern adds nothing to any map or filter.
		int typeStartIndex = prop.indexOf("(");
		if (typeStartIndex > -1) {// 包括资产类别在内的过滤条件特殊处理,针对取数规则多字段映射核算维度时使用
			// 资产类别(basedata(bd_assetcategory:fa-entity:fa_card_real))
			Matcher matcher = COMMONFILTER_ITEMCLASS_PATTERN.matcher(prop);
			if (matcher.matches()) {
				String keyPrefix = matcher.group(1);// 资产分录的维度字段,催收分录的维度字段
				String matchStr = matcher.group(2);
				String tailFieldPath = matcher.group(3);// 维度字段的模型扩展字段

				// Worked example, prop entry.field(typeent:typepath).number: replacedStr is
				// (typeent:typepath), typeEntity is typeent and typePropPath is typepath. The
				// condition typepath='typeent' is appended. The multi filter prop is entry.field
				// and the stored path is entry.field.number.
				int endSplitIndex = prop.indexOf(")");
				// 完整的模米值海包含资产类别的字符串 比如资产分录.资产类别(basedata(bd_assetcategory:fa-entity:fa_card_real).number
				String replacedStr = prop.substring(typeStartIndex, endSplitIndex + 1);// 判断包含资产类别的字符串
				// The first '(' and first ')' bound the removed part, and typeString is what lies
				// between them with all parentheses stripped.
				int splitIndex = matchStr.indexOf("(");
				// basedata(bd_assetcategory:fa-entity:fa_card_real)
				String typeString = matchStr.substring(splitIndex).replace("(", "").replace(")", "");
				// bd_assetcategory:fa-entity:fa_card_real
				String typeEntity = typeString.split(":")[0];
				String typePropPath = typeString.split(":")[1];
				// 拼接资产类别过滤条件
				appendPropFilter(cdb, typePropPath, typeEntity, true);
				if (StringUtils.isNotEmpty(tailFieldPath)) {
					String multiFilterProp = (keyPrefix == null ? "" : keyPrefix) + matchStr;
					multiFilterProp = multiFilterProp.replace(replacedStr, "");
					// 过滤辅助资料为空的数据
					if (!paramModel.isPreviewMode()) {
						String expression = cdb.getExpression();
						if (StringUtils.isEmpty(expression)) {
							cdb.setExpression(multiFilterProp + ".id != "
									+ String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp));
						} else {
							expression = expression + " and " + multiFilterProp + ".id != "
									+ String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp);
							cdb.setExpression(expression);
						}
					}
					// The leading dot is removed, so '.number' is recorded as 'number'.
					bizDataParam.appendItemClassFilter(assistKey, multiFilterProp,
							tailFieldPath.replaceFirst("\\.", ""), typeEntity);
				}
				// Removing the parenthesized part leaves the real field path, which is what the
				// dimension and filter maps store.
				String replacedProp = prop.replace(replacedStr, "");
				// Currency rows take the stripped path as the currency field instead of a
				// dimension, whether or not their assist key is planned.
				if ("bd_currency".equalsIgnoreCase(entityId)) {// 币别过滤已经添加
					bizDataParam.setCurrencyField(replacedProp);
				} else if (needAppendDimMap) {
					dynConfig.getDimPropMap().put(assistKey, replacedProp);
					// The master-id map mirrors dimPropMap with '.masterid' appended to the path.
					dynConfig.getDimPropMasterIdMap().put(assistKey, replacedProp + ".masterid");
				}
				if (!"bd_currency".equalsIgnoreCase(entityId)) {
					dynConfig.getFilterPropMap().put(assistKey, replacedProp);
				}
			}
		} else {
			// Org rows store the same path under both org keys in filterPropMap, so either org
			// type finds it. The dimension maps use only the row's own key.
			final boolean isOrg = "1.bos_org".equals(assistKey) || "1.bos_adminorg".equals(assistKey);
			if (isOrg) {
				dynConfig.getFilterPropMap().put("1.bos_adminorg", prop);
				dynConfig.getFilterPropMap().put("1.bos_org", prop);
			} else {
				dynConfig.getFilterPropMap().put(assistKey, prop);
			}
			if (needAppendDimMap) {
				dynConfig.getDimPropMap().put(assistKey, prop);
				dynConfig.getDimPropMasterIdMap().put(assistKey, prop + ".masterid");
			}
		}
	}

	/**
	 * Cached-route version of the parsing branch above, applied to FieldMapEntryModel rows; keys
	 * that do not match the pattern are skipped. Every non-currency match goes into the dimension
	 * maps without a planned-key check, because getCacheDataRuleParam prunes the list before
	 * calling this.
	 */
	public static void dealItemClassType(List<FieldMapEntryModel> fieldMapEntryModels, BizDataParam next,
			ReconciliationParamModel paramModel) {
		BizDataSourceConfig sourceConfig = next.getSourceConfig();
		CRCondition billFilter = sourceConfig.getBillFilter();

		for (FieldMapEntryModel model : fieldMapEntryModels) {
			final String entityId = model.getEntityId();
			final String bdtype = model.getDataType();
			final String assistKey = AssistDataType.makeAssistKey(bdtype, entityId);

			String prop = model.getFieldKey();
			Matcher matcher = COMMONFILTER_ITEMCLASS_PATTERN.matcher(prop);
			if (!matcher.matches()) {// 不包含资产类别的过滤条件
				continue;
			}
			String keyPrefix = matcher.group(1);// 资产分录.催收分录的维度字段,
			String matchStr = matcher.group(2);
			String tailFieldPath = matcher.group(3);// 维度字段的模型扩展字段

			int endSplitIndex = prop.indexOf(")");
			int typeStartIndex = prop.indexOf("(");
			// 完整的模米 .资产类别(basedata(bd_assetcategory:fa-entity:fa_card_real).number
			String replacedStr = prop.substring(typeStartIndex, endSplitIndex + 1);
			int splitIndex = matchStr.indexOf("(");
			// basedata(bd_assetcategory:fa-entity:fa_card_real)
			String typeString = matchStr.substring(splitIndex).replace("(", "").replace(")", "");
			// bd_assetcategory:fa-entity:fa_card_real
			String typeEntity = typeString.split(":")[0];
			String typePropPath = typeString.split(":")[1];

			// Appends to the condition object the source config holds, so the change takes effect
			// without setting the condition back.
			appendPropFilter(billFilter, typePropPath, typeEntity, true);
			if (StringUtils.isNotEmpty(tailFieldPath)) {
				String multiFilterProp = (keyPrefix == null ? "" : keyPrefix) + matchStr;
				multiFilterProp = multiFilterProp.replace(replacedStr, "");
				// 过滤辅助资料为空的数据
				if (!paramModel.isPreviewMode()) {
					String expression = billFilter.getExpression();
					if (StringUtils.isEmpty(expression)) {
						billFilter.setExpression(multiFilterProp + ".id != "
								+ String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp));
					} else {
						expression = expression + " and " + multiFilterProp + ".id != "
								+ String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp);
						billFilter.setExpression(expression);
					}
				}
				next.appendItemClassFilter(assistKey, multiFilterProp, tailFieldPath.replaceFirst("\\.", ""),
						typeEntity);
			}
			String replacedProp = prop.replace(replacedStr, "");
			if ("bd_currency".equalsIgnoreCase(entityId)) {// 币别过滤已经添加
				next.setCurrencyField(replacedProp);
			} else {
				sourceConfig.getDimPropMap().put(assistKey, replacedProp);
				sourceConfig.getDimPropMasterIdMap().put(assistKey, replacedProp + ".masterid");
			}
			if (!"bd_currency".equalsIgnoreCase(entityId)) {
				sourceConfig.getFilterPropMap().put(assistKey, replacedProp);
			}

		}

	}

	/**
	 * Builds params for every rule entry that has a common filter, with no data-type, amount-type
	 * or detail-model filtering. Item-class paths are kept as FieldMapEntryModel rows for
	 * dealItemClassType. Plain paths go into the filter and dimension maps under every assist key
	 * and are pruned later per use.
	 */
	public static List<BizDataParam> loadDataRuleParam(DynamicObject dataRule, ReconciliationParamModel paramModel,
			Long orgId) {
		List<BizDataParam> params = new ArrayList<>();
		String appId = dataRule.getString("bizapp.id");
		String appNumber = dataRule.getString("bizapp.number");
		boolean needSpFilter = "83bfebc800001aac".equals(appId);
		Map<Object, DynamicObject> commonFilterMap = getAllCommonFilter();

		DynamicObjectCollection entrys = dataRule.getDynamicObjectCollection("entryentity");
		Iterator<DynamicObject> iterator = entrys.iterator();
		while (iterator.hasNext()) {
			DynamicObject entryInfo = iterator.next();
			Long commonFilterId = entryInfo.getLong("commonfilter.id");
			DynamicObject commonFilterInfo = commonFilterMap.get(commonFilterId);
			// A missing common filter is the only reason a row is skipped here; type filtering
			// happens in getCacheDataRuleParam on each use.
			if (commonFilterInfo == null) {
				continue;
			}

			BizDataParam bizDataParam = new BizDataParam();
			params.add(bizDataParam);

			String entity = entryInfo.getString("bizobj.id");
			// amountTag is set only for these rows, so the split-amount check in
			// getCacheDataRuleParam applies only to them.
			if ("fa_depre_sum".equalsIgnoreCase(entity) && needSpFilter) {
				bizDataParam.setAmountTag(entryInfo.getString("amount_tag"));
			}
			bizDataParam.setAppNumber(appNumber);
			bizDataParam.setBizOrgField(commonFilterInfo.getString("bizorg"));
			bizDataParam.setEntityKey(entity);

			BizDataSourceConfig dynConfig = new BizDataSourceConfig();
			bizDataParam.setSourceConfig(dynConfig);
			dynConfig.setBizDateField(commonFilterInfo.getString("bizdate"));
			dynConfig.setPeriodField(commonFilterInfo.getString("period"));
			dynConfig.setTaskSize(entryInfo.getInt("tasksize"));
			dynConfig.setAmountExp(entryInfo.getString("amount_tag"));
			dynConfig.setAmountTypeID(entryInfo.getLong("amttype.id"));
			dynConfig.setRuleEntryId(entryInfo.getLong("id"));
			// 按单据过滤
			CRCondition cdb = null;
			String exp = entryInfo.getString("datafilter_tag");
			if (StringUtils.isNotEmpty(exp)) {
				cdb = SerializationUtils.fromJsonString(exp, CRCondition.class);

			} else {
				cdb = new CRCondition();

			}
			String commonFilterExt = commonFilterInfo.getString("itemclasstype");
			if (StringUtils.isNotEmpty(commonFilterExt)) {
				String[] split = commonFilterExt.split(":");
				appendPropFilter(cdb, split[0], split[1], true);
			}
			dynConfig.setBillFilter(cdb);
			dynConfig.setType(BizDataTypeEnum.getEnum(entryInfo.getInt("datatype")));

			DynamicObjectCollection propEntrys = commonFilterInfo.getDynamicObjectCollection("entryentity");
			if (propEntrys.size() > 0) {
				DynamicObject entryEntity = propEntrys.get(0);
				DynamicObjectCollection dimProps = commonFilterInfo.getDynamicObjectCollection("fieldmapentry");
				List<FieldMapEntryModel> fieldMapEntryModels = new ArrayList<>(16);
				for (DynamicObject dimObject : dimProps) {
					final String entityId = dimObject.getString("entityid");
					final String bdtype = dimObject.getString("datatype");
					final String assistKey = AssistDataType.makeAssistKey(bdtype,
							dimObject.getString("entityid"));
					String prop = entryEntity.getString(dimObject.getString("fieldkey"));
					if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equalsIgnoreCase(entityId)) {
						paramModel.setLocalCurrency(false);
						if (!prop.contains("(")) {// 币别字段映射
							bizDataParam.setCurrencyField(prop);
						}
					}

					int typeStartIndex = prop.indexOf("(");
					if (typeStartIndex > -1) {// 多字段映射核算维度时处理
						// 资产类别(basedata(bd_assetcategory:fa-entity:fa_card_real))
						Matcher matcher = COMMONFILTER_ITEMCLASS_PATTERN.matcher(prop);
						// Paths with '(' that do not match the pattern reach neither the field-map
						// list nor the maps.
						if (matcher.matches()) {
							FieldMapEntryModel fieldMapEntryModel = new FieldMapEntryModel(entityId, bdtype, prop);
							fieldMapEntryModels.add(fieldMapEntryModel);
						}
					} else {
						final boolean isOrg = "1.bos_org".equals(assistKey) || "1.bos_adminorg".equals(assistKey);
						if (isOrg) {
							dynConfig.getFilterPropMap().put("1.bos_adminorg", prop);
							dynConfig.getFilterPropMap().put("1.bos_org", prop);
						} else {
							dynConfig.getFilterPropMap().put(assistKey, prop);
						}
						dynConfig.getDimPropMap().put(assistKey, prop);
						dynConfig.getDimPropMasterIdMap().put(assistKey, prop + ".masterid");
					}
				}

				// A param whose common filter has no entryentity rows never gets this call.
				bizDataParam.setFieldMapEntryModels(fieldMapEntryModels);
			}
		}
		return params;
	}

	/**
	 * 查询分录过滤设置的维度及对应的基础资料值id
	 * 
	 * @param detailModel
	 * @return
	 */
	public static List<Map<String, Set<Long>>> getBizAssistSetFromBizFilter(BizReconPlanDetailModel detailModel) {
		List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(3 * 2);

		// Each non-empty filter map becomes one map from assist key to the ids it selects, widened
		// by ReconciliationUtil.queryAssistAllSubDatas. A map whose conditions are all empty adds
		// nothing to the list.
		List<Map<String, String>> bizFilterAssistMapList = detailModel.getBizFilterAssistMapList();
		for (Map<String, String> bizAssistFilterMap : bizFilterAssistMapList) {
			if (bizAssistFilterMap == null || bizAssistFilterMap.size() <= 0) {
				continue;
			}
			Map<String, Set<Long>> bizAssistIdSetMap = new HashMap<>(16);
			for (Map.Entry<String, String> bizAssist : bizAssistFilterMap.entrySet()) {
				String filterCond = bizAssist.getValue();
				if (StringUtils.isEmpty(filterCond)) {
					continue;
				}
				String entityKey = bizAssist.getKey(); // bos_org / assistantdata.bos_org
				String entityId = "";
				// A key without a dot is a plain entity and gets the '1.' prefix, e.g. bos_org
				// becomes 1.bos_org. A dotted key keeps its form and queries the entity after the
				// dot when its first part is a base-data type, and bos_assistantdata_detail
				// otherwise.
				if (!entityKey.contains(".")) {
					entityId = entityKey;
					entityKey = "1." + entityKey;
				} else { // 辅助核算
					String[] keySplit = entityKey.split("\\.");
					if (AssistDataType.isBaseDataType(keySplit[0])) {
						entityId = keySplit[1];
					} else {
						entityId = "bos_assistantdata_detail";
					}
				}

				if (AssistTypeEnum.Acct == detailModel.getAssistType()) {
					// 辅助核算一直设置的都是过滤条件为= 、in的过滤条件
					QFilter idFilter = QFilter.fromSerializedString(filterCond);
					Set<Long> basedataIds = (Set<Long>) idFilter.getValue();
					Set<Long> allLeafs = ReconciliationUtil.queryAssistAllSubDatas(entityKey, basedataIds);
					bizAssistIdSetMap.put(entityKey, allLeafs);
					continue;
				}

				CRCondition cdb = SerializationUtils.fromJsonString(filterCond, CRCondition.class);
				// Other assist types store CRCondition JSON. It is turned into a formula against
				// the entity's metadata and queried for matching ids.
				String expression = cdb.buildFullFormula(EntityMetadataCache.getDataEntityType(entityId));
				QFilter filter = QFilter.of(expression, new Object[0]);
				DynamicObjectCollection objs = QueryServiceHelper.query(entityId, "id", filter.toArray());
				Set<Long> ids = new HashSet<>(objs.size());
				for (DynamicObject obj : objs) {
					// Ids are parsed from their string form, so any numeric id type from the query
					// ends up as a Long.
					ids.add(Long.parseLong(String.valueOf(obj.get("id"))));
				}
				Set<Long> allLeafs = ReconciliationUtil.queryAssistAllSubDatas(entityKey, ids);
				// A filter that selects nothing clears needQueryBiz on the detail model, which
				// both builders later copy to each param; the empty set is still stored.
				if (allLeafs.size() == 0) {
					detailModel.setNeedQueryBiz(false);
				}
				bizAssistIdSetMap.put(entityKey, allLeafs);
			}
			if (bizAssistIdSetMap.size() > 0) {
				bizAssistIdSetMapList.add(bizAssistIdSetMap);
			}
		}
		return bizAssistIdSetMapList;
	}

	/**
	 * Adds filterField = filterValue to the condition. With an existing expression it is appended
	 * as text: exp a=1, field f, value 5 and appendQuote set give a=1 and f='5'. Without one, a
	 * '=' filter row with logic 'and' is added instead, and appendQuote has no effect.
	 */
	private static void appendPropFilter(CRCondition cdb, String filterField, Object filterValue,
			boolean appendQuote) {
		String exp = cdb.getExpression();
		if (StringUtils.isNotEmpty(exp)) {// 已有条件, 进行拼装
			if (appendQuote) {
				exp += " and " + filterField + "='" + filterValue + "'";
			} else {
				exp += " and " + filterField + "=" + filterValue;
			}
			cdb.setExpression(exp);
		} else {
			SimpleFilterRow f = new SimpleFilterRow();
			f.setFieldName(filterField);
			f.setCompareType("=");
			FilterValue v = new FilterValue();
			v.setValue(filterValue);
			List<FilterValue> vs = new ArrayList<>(1);
			vs.add(v);
			f.setValue(vs);
			f.setLogic("and");

			FilterCondition cond = cdb.getFilterCondition();
			// The filter condition and its row list are created when missing, so a fresh
			// CRCondition can take its first row.
			if (cond == null) {
				cond = new FilterCondition();
				cdb.setFilterCondition(cond);
			}
			List<SimpleFilterRow> rows = cond.getFilterRow();
			if (rows == null) {
				rows = new ArrayList<>();
				cond.setFilterRow(rows);
			}
			// Inserted at index 0, so the newest condition row comes first.
			rows.add(0, f);
		}
	}

	/**
	 * A row matches only if its datatype is in dataTypes, its amount type id is in amountTypes and
	 * a common filter was found for it.
	 */
	private static boolean matchDataRuleConfigRow(DynamicObject entryInfo, Set<Integer> dataTypes,
			List<Long> amountTypes, DynamicObject commonFilterInfo) {// 按照、期初/期末金额、期初、期末类型过滤,按期初\期末、期初、期末类型过滤,
																		// 取数规则条目信息
		int dataType = entryInfo.getInt("datatype");
		long amountType = entryInfo.getLong("amttype.id");
		if (!dataTypes.contains(Integer.valueOf(dataType))) {
			return false;
		}
		if (!amountTypes.contains(Long.valueOf(amountType))) {
			return false;
		}
		if (commonFilterInfo == null) {
			return false;
		}
		return true;
	}

	/**
	 * 从缓存加载全部公共过滤条件
	 * 
	 * @return
	 */
	public static Map<Object, DynamicObject> getAllCommonFilter() {
		StringBuilder selectors = new StringBuilder();
		selectors.append("bizobj.id,period,bizdate,bizorg,assistentry.bdtype,assistentry.sourcenumber,itemclasstype");
		// Loads the eight entry columns basedata0 to basedata7, from which field paths are read by
		// each fieldmapentry row's fieldkey.
		for (int i = 0; i < 8; i++) {
			selectors.append(",entryentity.basedata").append(i);
		}

		selectors.append(',').append("fieldmapentry").append('.').append("fieldkey");
		selectors.append(',').append("fieldmapentry").append('.').append("entityid");
		selectors.append(',').append("fieldmapentry").append('.').append("datatype");
		// With a null filter no condition is applied. The resulting map is what the builders look
		// up by commonfilter.id.
		return BusinessDataServiceHelper.loadFromCache("frm_rec_common_filter", selectors.toString(), null);
	}
}
