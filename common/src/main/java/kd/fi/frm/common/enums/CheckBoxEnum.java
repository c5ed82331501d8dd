/*
 * Converts between a checkbox's stored string code and its boolean state in both directions,
 * scanning the two constants in declaration order and returning the first match.
 */
package kd.fi.frm.common.enums;

/**
 * 复选框 枚举
 */
public enum CheckBoxEnum {

    /**
     * Unselected is stored as "2", not "0".
     */
    TRUE("1", true), FALSE("2", false);

    private String value;

    private boolean isSelect;

    CheckBoxEnum(String value, boolean isSelect) {
        this.value = value;
        this.isSelect = isSelect;
    }

    public String getValue() {
        return this.value;
    }

    public boolean getIsSelect() {
        return this.isSelect;
    }

    /**
     * 根据isSelect值获取value
     */
    public static String getValue(boolean isSelect) {
        for (CheckBoxEnum s : CheckBoxEnum.values()) {
            if (s.getIsSelect() == isSelect) {
                return s.getValue();
            }
        }
        return null;
    }

    /**
     * 根据value值获取isSelect
     */
    public static boolean getIsSelect(String value) {
        for (CheckBoxEnum s : CheckBoxEnum.values()) {
            // The constant's own value calls equals, so a null or unknown code such as "0" matches
            // nothing and gives false.
            if (s.getValue().equals(value)) {
                return s.getIsSelect();
            }
        }
        return false;
    }
}
