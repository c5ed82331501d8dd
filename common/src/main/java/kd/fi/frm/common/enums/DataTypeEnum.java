/*
 * Codes four data types as 1 to 4, with lookup by code.
 */
package kd.fi.frm.common.enums;

/**
 * 月结模板-数据类型 枚举
 */
public enum DataTypeEnum {

    OnlyStatus(1), NotDetail(2), Detail(3), API(4);

    private int value;

    DataTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Unmatched codes return null; passing null throws when it is unboxed for comparison.
     */
    public static DataTypeEnum getEnum(Integer value) {
        for (DataTypeEnum s : DataTypeEnum.values()) {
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
