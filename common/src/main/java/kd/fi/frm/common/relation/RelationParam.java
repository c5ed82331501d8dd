/*
 * Serializable holder of the inputs for a relation query. DaptrackerService filters on bizOrgIds,
 * periodId and sourceEntity, and RelationServiceAdaptor chooses a service from sourceEntity.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.util.Set;

/**
 * 关联参数
 */
public class RelationParam implements Serializable {

    private static final long serialVersionUID = 2747505761593411473L;

    /**
     * 源单标识
     */
    private String sourceEntity;
    /**
     * 目标单, 比如凭证的标识
     */
    private String targetEntity;
    /**
     * 核算组织
     */
    private Long acctOrgId;
    /**
     * 会计期间
     */
    private Long periodId;
    /**
     * 关联类型
     */
    private RelationTypeEnum relationType;
    /**
     * 业务组织
     */
    private Set<Long> bizOrgIds;

    /**
     * Matched without regard to case by the RelationServiceAdaptor checks, and compared exactly in
     * the daptracker billtype filter.
     */
    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    /**
     * Used in an equality filter on the daptracker period column.
     */
    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public RelationTypeEnum getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationTypeEnum relationType) {
        this.relationType = relationType;
    }

    /**
     * FaService calls toArray on this set, so it must be non-null for fixed asset cards.
     */
    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }
}
