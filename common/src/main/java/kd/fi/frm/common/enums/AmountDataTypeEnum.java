/*
 * Maps two amount sides to codes 2 and 3 and turns a bare code into its localized label.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AmountDataTypeEnum {

    Dedit(2), Credit(3);

    private int value;

    AmountDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Any code besides 2 or 3 yields an empty string, not an exception.
     */
    public static String getName(int type) {
        switch (type) {
            case 2:
                return ResManager.loadKDString("借", "AmountDataTypeEnum_0", "fi-ai-common");
            case 3:
                return ResManager.loadKDString("贷", "AmountDataTypeEnum_1", "fi-ai-common");
            default:
                return "";
        }
    }

}
