/*
 * Serializable parameter bag for a reconciliation run: period, accounting org, book type,
 * accounts, currency, business and finance assist maps, app, account table, assist group set and
 * flags for show-all, export and relation. When accountIds or bizAssistMap is null, its getter
 * returns a fresh empty collection instead, so callers get a non-null value, but additions to that
 * substitute are not kept. The other collections start as empty instances and are returned as
 * stored. A static helper reads the detail-entry limit from a system property.
 */
package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationDataParam3 implements Serializable {

    private static final long serialVersionUID = -981961901146041895L;
    private long id;
    private long periodid;
    private long acctOrgID;
    private long acctBookTypeID;
    /**
     * Can stay null; getAccountIds covers that by returning an empty set.
     */
    private Set<Long> accountIds;
    //对账币别需要处理默认币别的情景，原币和本位币取数条件一致，如默认币别是人民币时
    private Long currency;
    // 业务辅助
    private Map<String, Set<Long>> bizAssistMap = new HashMap<>();
    // 财务辅助
    private Map<String, Set<Long>> assistMap = new HashMap<>();
    private String appId;
    private Long accountTableId;

    private Set<Object> assgrpSet = new HashSet<>();
    //是否展示无对账明细日志
    private boolean showAll = false;
    //默认不问查询导出
    private boolean export = false;
    //默认按解除关联再关联流程进行对账单的生成
    private boolean relation = false;

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }

    public long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    /**
     * An empty stored set is also swapped for a new empty set, so adding ids to the returned set
     * only sticks once the stored set already holds at least one id.
     */
    public Set<Long> getAccountIds() {
        if (accountIds == null || accountIds.isEmpty()) {
            return new HashSet<>(16);
        }
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    /**
     * Only a null map is replaced. After setBizAssistMap(null), a put on the returned temporary
     * map is not seen by later calls.
     */
    public Map<String, Set<Long>> getBizAssistMap() {
        if (bizAssistMap == null) {
            return new HashMap<>(1);
        }
        return bizAssistMap;
    }

    public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap;
    }

    public Map<String, Set<Long>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, Set<Long>> assistMap) {
        this.assistMap = assistMap;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    /**
     * Reads and parses the system property on each call; with the property unset the limit is
     * 1000, and a non-numeric value throws NumberFormatException.
     */
    public static int getDetailLimit() {
        //对账明细分录上限
        return Integer.parseInt(System.getProperty("prop.fi.ai.recon.detaillimit", "1000"));
    }

    public boolean isExport() {
        return export;
    }

    public void setExport(boolean export) {
        this.export = export;
    }

    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }

    private Map<String, Set<Long>> assistValueRange = new HashMap<>();

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }

    /**
     * True once any assist key has a non-empty value set; keys whose sets are all empty count as
     * no range.
     */
    public boolean hasAssistValueRange() {
        return assistValueRange.values().stream().anyMatch(v -> !v.isEmpty());
    }

    public Set<Object> getAssgrpSet() {
        return assgrpSet;
    }

    public void setAssgrpSet(Set<Object> assgrpSet) {
        this.assgrpSet = assgrpSet;
    }
}
