/*
 * Mutable settings holder for account-level data fetching: account ids, an assist id, business
 * assist ids, flex field names, assist-type flex ids, an ignore-empty flag and a per-key range of
 * assist values. Callers fill it through setters and read it back. Only the account id set is
 * handed out as a fresh copy; every other collection is returned as the stored reference, so
 * changes to it show up in this object.
 */
package kd.fi.frm.common.model2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * description: 科目配置级配置参数基类
 *
 */
public class GLAccountConfig2 {
    private Set<Long> accountIds;
    private Long assistId;

    private Set<String> bizAssistIds;

    private Map<String, Set<Long>> assistValueRange = new HashMap<>();

    public Set<String> getBizAssistIds() {
        return bizAssistIds;
    }

    public void setBizAssistIds(Set<String> bizAssistIds) {
        this.bizAssistIds = bizAssistIds;
    }

    public Long getAssistId() {
        return assistId;
    }

    public void setAssistId(Long assistId) {
        this.assistId = assistId;
    }

    private Set<String> flexfields = new HashSet<>();
    // 是否忽略空辅助资料
    private boolean ignoreEmpty;

    private Set<String> asstTypeflexIds = new HashSet<>();

    /**
     * Copies into a new set, so callers can edit the result without touching the stored set; a
     * null field yields an empty set rather than null.
     */
    public Set<Long> getAccountIds() {
        Set<Long> result = new HashSet<>();
        if (accountIds != null) {
            result.addAll(accountIds);
        }
        return result;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<String> getFlexfields() {
        return flexfields;
    }

    public void setFlexfields(Set<String> flexfields) {
        this.flexfields = flexfields;
    }

    public Set<String> getAsstTypeflexIds() {
        return asstTypeflexIds;
    }

    public void setAsstTypeflexIds(Set<String> asstTypeflexIds) {
        this.asstTypeflexIds = asstTypeflexIds;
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

    /**
     * True only when at least one key maps to a non-empty set; a map like {"a": []} that holds
     * only empty sets gives false.
     */
    public boolean hasAssistValueRange() {
        return assistValueRange.values().stream().anyMatch(v -> !v.isEmpty());
    }
}
