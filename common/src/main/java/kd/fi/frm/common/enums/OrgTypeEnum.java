/*
 * Codes two organization types as 1 and 2; lookup by index throws for unknown values, and getName
 * returns a localized label.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * description : 组织类型
 */
public enum OrgTypeEnum {

    BIZ(1),
    FI(2);

    private int index;

    OrgTypeEnum(int index){
        this.index = index;
    }

    /**
     * An index such as 3 raises KDBizException with the index in its message, so callers never
     * receive null.
     */
    public static OrgTypeEnum getOrgTypeEnumByIndex(int index){
        for (OrgTypeEnum orgType :OrgTypeEnum.values()) {
            if (orgType.index == index) {
                return orgType;
            }
        }
        throw new KDBizException("error org type : " + index);
    }

    /**
     * Switches on the stored index; only 1 and 2 exist, so the default branch is not reached.
     */
    public String getName() {
        String name = "";
        switch (index) {
            case 1:
                name = ResManager.loadKDString("业务组织", "OrgTypeEnum_0", "fi-frm-mservice");
                break;
            case 2:
                name = ResManager.loadKDString("核算组织", "OrgTypeEnum_1", "fi-frm-mservice");
                break;
            default:
                name = "";
        }
        return name;
    }

    public int getIndex() {
        return index;
    }
}
