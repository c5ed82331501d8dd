/*
 * Codes a two-way reconciliation result as strings "0" and "1", and maps between codes and
 * localized labels in both directions.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ReconciliationResultEnum {

    FAIL("0"), PASS("1");

    private String value;

    ReconciliationResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Switches on the string code; with only "0" and "1" defined, the empty default is not
     * reached.
     */
    public String getName() {
        String name = "";
        switch (this.value) {
            case "0":
                name = ResManager.loadKDString("未对平", "ReconciliationResultEnum_0", "fi-ai-common");
                break;
            case "1":
                name = ResManager.loadKDString("对平", "ReconciliationResultEnum_1", "fi-ai-common");
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * Compares name with each constant's getName() result; no match returns null, and a null name
     * throws NullPointerException.
     */
    public static String getValue(String name) {
        for (ReconciliationResultEnum s : ReconciliationResultEnum.values()) {
            if (name.equals(s.getName())) {
                return s.getValue();
            }
        }
        return null;
    }
}
