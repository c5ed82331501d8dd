/*
 * Codes balance direction as strings 0 to 2 and maps a code back to its constant.
 */
package kd.fi.frm.common.enums;

/**
 * 科目(辅助核算)余额方向
 */
public enum BalanceDcEnum {

    EMPTY("0"), DEBIT("1"), CREDIT("2");

    private final String value;

    BalanceDcEnum(String value) {
        this.value = value;
    }

    /**
     * Unmatched codes and null give EMPTY.
     */
    public static BalanceDcEnum getEnum(String value) {
        for (BalanceDcEnum s : BalanceDcEnum.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        return EMPTY;
    }

    public String getValue() {
        return value;
    }

}
