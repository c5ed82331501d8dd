/*
 * Serializable holder that pairs a type string and an entity id with a set of Long ids; it is
 * filled either through the three-argument constructor or through the no-argument constructor
 * followed by the setters.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.Set;

public class AccountAssistInfo implements Serializable {
    private static final long serialVersionUID = 347334896042615956L;

    private String bdType;

    private String entityId;

    /**
     * The constructor and the setter store the caller's own set, so later changes to that set show
     * through getAssistIdSet.
     */
    private Set<Long> assistIdSet;

    public AccountAssistInfo(){}

    public AccountAssistInfo(String bdType, String entityId, Set<Long> assistIdSet) {
        this.bdType = bdType;
        this.entityId = entityId;
        this.assistIdSet = assistIdSet;
    }

    public String getBdType() {
        return bdType;
    }

    public void setBdType(String bdType) {
        this.bdType = bdType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Set<Long> getAssistIdSet() {
        return assistIdSet;
    }

    public void setAssistIdSet(Set<Long> assistIdSet) {
        this.assistIdSet = assistIdSet;
    }
}
