/*
 * Holds the settings for one detail row of a reconciliation plan, which pairs a business-side
 * query with a general-ledger query. It carries the account scope, the maps from assist item to
 * dimension index for each side, the filter and grouping options, the currency scope, and flags
 * saying which side to query. Most collection fields start as empty containers. Their getters
 * return the live object, so callers usually fill them in place rather than through the setters.
 * Only two getters supply a default: getHasAccount and getAccountIds.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * 业务对账方案明细参数
 *
 */
public class BizReconPlanDetailModel implements Serializable {

	/**
	 * Fixing the id keeps serialized instances readable after compatible edits to the class;
	 * changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3821359396707920091L;

	/**
	 * 方案明细id
	 */
	private Long id;
	/**
	 * 方案关联的科目
	 * 
	 * @see BizReconPlanDetailModel.hasAccount
	 */
	private Set<Long> accountIds;
	/**
	 * 是否有关联科目：由于方案有关联科目和未关联科目方式，未关联科目时由于没有指定具体科目，所以在GL查询总账数据可以不用设置accountIds，需要有标记识别该方式
	 */
	private Boolean hasAccount;

	/**
	 * 辅助分类
	 */
	private AssistTypeEnum assistType;
	/**
	 * 金额类型
	 */
	private List<Long> amountTypeList = new ArrayList<>(4);

	/**
	 * 总账对应辅助维度索引，如辅助项“金额” 值存储在辅助维度M03 的第2个；则索引即为2
	 */
	private Map<String, Integer> glAssistIndexMap = new HashMap<>();

	/**
	 * 业务对应辅助维度索引
	 */
	private Map<String, Integer> bizAssistIndexMap = new HashMap<>();

	/**
	 * 启用组合辅助策略时，存放过滤后的辅助数据id，key是计算公式编码
	 */
	private Map<String, Long> assistDataMapping = new HashMap<>();

	/**
	 * 辅助计算公式对应未过滤比较值时的entryIndex，key是字段名称，value是总账、业务索引的mapping
	 */
	private Map<String, Map<String, Integer>> asstTypeMappingIndex = new HashMap<>();

	/**
	 * 业务侧辅助筛选分组后的辅助维度值map的list集合
	 */
	private List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>();

	/**
	 * 是否按分组进行辅助筛选
	 */
	private boolean groupAssistFilter = false;

	/**
	 * 辅助核算编码信息
	 */
	private List<String> assistAcctTypeList = new ArrayList<>(4);

	/**
	 * 辅助核算字段列表
	 */
	private List<String> assistFlexIdList = new ArrayList<>(4);

	/**
	 * 忽略空值的辅助核算编号
	 */
	private Set<String> ignoreEmptyFlexs = new HashSet<>(4);

	/**
	 * 是否忽略空值
	 */
	private boolean ignoreEmpty;

	/**
	 * 辅助维度范围
	 */
	private Map<String, Set<Long>> assistValueRange = new HashMap<>();

	/**
	 * Starts as an empty set and the getter returns this same set, so callers can add currency ids
	 * directly.
	 */
	private Set<Long> currencyIds = new HashSet<>();

	private Long taskEntryId;

	/**
	 * Unlike the other maps this starts null, so callers must check for null before reading from
	 * or writing into it.
	 */
	private Map<String, Object> customParam;

	private BalanceDcEnum balanceDc;

	/**
	 * Nothing in this class derives this value from balanceDc or the reverse, so each must be set
	 * on its own.
	 */
	private BigDecimal dc;

	/**
	 * 是否查询业务数据
	 */
	private boolean needQueryBiz = true;

	/**
	 * 是否查询总账数据
	 */
	private boolean needQueryGl = true;

	/**
	 * Null until set; no default is supplied by the getter.
	 */
	private String assistFilterInfoTag;

	/**
	 * 第一个页签要保存的数据
	 */
	private List<AccountAssistInfo> firstTabAssistInfoList = new ArrayList<>(8);

	/**
	 * 辅助条件集合，用于展示对账结果详情
	 */
	private List<MulassistConfigModel> asstTypeCondList = new ArrayList<>(8);

	/**
	 * 是否处理辅助数据
	 */
	private boolean dealAssist;

	/**
	 * 查看明细
	 */
	private boolean viewDetail = true;

	/**
	 * 结余数据类型
	 */
	private BalanceBasisEnum balanceBasis;


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * An unset value counts as TRUE, so a detail built without calling setHasAccount runs in
	 * linked-account mode. Only an explicit FALSE selects the mode where GL queries need no
	 * account ids.
	 */
	public Boolean getHasAccount() {
		if (this.hasAccount == null) {
			return Boolean.TRUE;
		}
		return this.hasAccount;
	}

	public void setHasAccount(Boolean hasAccount) {
		this.hasAccount = hasAccount;
	}

	public AssistTypeEnum getAssistType() {
		return assistType;
	}

	public void setAssistType(AssistTypeEnum assistType) {
		this.assistType = assistType;
	}

	/**
	 * Returns the live list, so additions by the caller change this model directly.
	 */
	public List<Long> getAmountTypeList() {
		return amountTypeList;
	}

	public void setAmountTypeList(List<Long> amountTypeList) {
		this.amountTypeList = amountTypeList;
	}

	public boolean isGroupAssistFilter() {
		return groupAssistFilter;
	}

	public void setGroupAssistFilter(boolean groupAssistFilter) {
		this.groupAssistFilter = groupAssistFilter;
	}

	public List<Map<String, String>> getBizFilterAssistMapList() {
		return bizFilterAssistMapList;
	}

	/**
	 * The given list is stored as is, not copied, so later changes to it by the caller show up
	 * here.
	 */
	public void setBizFilterAssistMapList(List<Map<String, String>> assistMapList) {
		this.bizFilterAssistMapList = assistMapList;
	}

	public List<String> getAssistAcctTypeList() {
		return assistAcctTypeList;
	}

	public void setAssistAcctTypeList(List<String> assistAcctTypeList) {
		this.assistAcctTypeList = assistAcctTypeList;
	}

	/**
	 * When no set was ever assigned, this returns a new empty set that is not stored. Anything
	 * added to that returned set is lost, so populate the ids through setAccountIds.
	 */
	public Set<Long> getAccountIds() {
		return accountIds == null ? new HashSet<>() : accountIds;
	}

	public void setAccountIds(Set<Long> accountIds) {
		this.accountIds = accountIds;
	}

	public List<String> getAssistFlexIdList() {
		return assistFlexIdList;
	}

	public void setAssistFlexIdList(List<String> assistFlexIdList) {
		this.assistFlexIdList = assistFlexIdList;
	}

	public Set<String> getIgnoreEmptyFlexs() {
		return ignoreEmptyFlexs;
	}

	public void setIgnoreEmptyFlexs(Set<String> ignoreEmptyFlexs) {
		this.ignoreEmptyFlexs = ignoreEmptyFlexs;
	}

	public boolean isIgnoreEmpty() {
		return ignoreEmpty;
	}

	public void setIgnoreEmpty(boolean ignoreEmpty) {
		this.ignoreEmpty = ignoreEmpty;
	}

	public Map<String, Set<Long>> getAssistValueRange() {
		return assistValueRange;
	}

	public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
		this.assistValueRange = assistValueRange;
	}

	public Set<Long> getCurrencyIds() {
		return currencyIds;
	}

	public void setCurrencyIds(Set<Long> currencyIds) {
		this.currencyIds = currencyIds;
	}

	public Long getTaskEntryId() {
		return taskEntryId;
	}

	public void setTaskEntryId(Long taskEntryId) {
		this.taskEntryId = taskEntryId;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}

	/**
	 * The index is a position within the GL assist dimension; for example, an item kept second in
	 * its dimension maps to 2.
	 */
	public Map<String, Integer> getGlAssistIndexMap() {
		return glAssistIndexMap;
	}

	public void setGlAssistIndexMap(Map<String, Integer> glAssistIndexMap) {
		this.glAssistIndexMap = glAssistIndexMap;
	}

	/**
	 * Read alongside getGlAssistIndexMap, the same key gives the business-side position of the
	 * item that the GL map locates.
	 */
	public Map<String, Integer> getBizAssistIndexMap() {
		return bizAssistIndexMap;
	}

	public void setBizAssistIndexMap(Map<String, Integer> bizAssistIndexMap) {
		this.bizAssistIndexMap = bizAssistIndexMap;
	}

	public BalanceDcEnum getBalanceDc() {
		return balanceDc;
	}

	public void setBalanceDc(BalanceDcEnum balanceDc) {
		this.balanceDc = balanceDc;
	}

	public BigDecimal getDc() {
		return dc;
	}

	public void setDc(BigDecimal dc) {
		this.dc = dc;
	}

	public Map<String, Long> getAssistDataMapping() {
		return assistDataMapping;
	}

	public void setAssistDataMapping(Map<String, Long> assistDataMapping) {
		this.assistDataMapping = assistDataMapping;
	}

	/**
	 * The outer key is a field name and the inner map holds that field's GL and business entry
	 * indexes before comparison filtering.
	 */
	public Map<String, Map<String, Integer>> getAsstTypeMappingIndex() {
		return asstTypeMappingIndex;
	}

	public void setAsstTypeMappingIndex(Map<String, Map<String, Integer>> asstTypeMappingIndex) {
		this.asstTypeMappingIndex = asstTypeMappingIndex;
	}

	/**
	 * Defaults to true, so the business side is queried unless a caller turns it off.
	 */
	public boolean isNeedQueryBiz() {
		return needQueryBiz;
	}

	public void setNeedQueryBiz(boolean needQueryBiz) {
		this.needQueryBiz = needQueryBiz;
	}

	/**
	 * Defaults to true, like needQueryBiz; setting both to false leaves nothing to query for this
	 * detail.
	 */
	public boolean isNeedQueryGl() {
		return needQueryGl;
	}

	public void setNeedQueryGl(boolean needQueryGl) {
		this.needQueryGl = needQueryGl;
	}

	public String getAssistFilterInfoTag() {
		return assistFilterInfoTag;
	}

	public void setAssistFilterInfoTag(String assistFilterInfoTag) {
		this.assistFilterInfoTag = assistFilterInfoTag;
	}

	public List<AccountAssistInfo> getFirstTabAssistInfoList() {
		return firstTabAssistInfoList;
	}

	public void setFirstTabAssistInfoList(List<AccountAssistInfo> firstTabAssistInfoList) {
		this.firstTabAssistInfoList = firstTabAssistInfoList;
	}

	public List<MulassistConfigModel> getAsstTypeCondList() {
		return asstTypeCondList;
	}

	public void setAsstTypeCondList(List<MulassistConfigModel> asstTypeCondList) {
		this.asstTypeCondList = asstTypeCondList;
	}

	public boolean isDealAssist() {
		return dealAssist;
	}

	public void setDealAssist(boolean dealAssist) {
		this.dealAssist = dealAssist;
	}

	/**
	 * Defaults to true, unlike dealAssist, which defaults to false.
	 */
	public boolean isViewDetail() {
		return viewDetail;
	}

	public void setViewDetail(boolean viewDetail) {
		this.viewDetail = viewDetail;
	}

	public BalanceBasisEnum getBalanceBasis() {
		return balanceBasis;
	}

	public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
		this.balanceBasis = balanceBasis;
	}


}
