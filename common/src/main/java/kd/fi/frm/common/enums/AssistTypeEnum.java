/*
 * Codes Acct, Asstact and Assist as 1 to 3, with lookup by code.
 */
package kd.fi.frm.common.enums;

public enum AssistTypeEnum {

    Acct(1), Asstact(2), Assist(3);

    private  int value;

    AssistTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Returns null for unmatched codes; a null argument throws when it is unboxed.
     */
    public static AssistTypeEnum getEnum(Integer value) {
        for (AssistTypeEnum s : AssistTypeEnum.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

}
