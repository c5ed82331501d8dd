/*
 * Codes debit difference, credit difference and status details as 0 to 2, with lookup by code.
 */
package kd.fi.frm.common.enums;

/**
 * 明细-类型
 */
public enum DetailTypeEnum {

    DEBIT_DIFF(0), CREDIT_DIFF(1), STATUS(2);

    private final int value;

    DetailTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Unmatched codes give null; a null argument fails at intValue().
     */
    public static DetailTypeEnum getEnum(Integer value) {
        for (DetailTypeEnum s : DetailTypeEnum.values()) {
            if (s.getValue() == value.intValue()) {
                return s;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

}
