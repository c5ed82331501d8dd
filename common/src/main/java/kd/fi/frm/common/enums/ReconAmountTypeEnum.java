/*
 * Codes reconciliation amount sides as 0 to 3, looked up by code, and derives a side from a
 * business data type; that derivation yields only DEBIT or CREDIT, with null falling to CREDIT.
 */
package kd.fi.frm.common.enums;

import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * 对账数量金额类型枚举
 */
public enum ReconAmountTypeEnum {

    DEBIT(0), CREDIT(1), DEBIT_CREDIT(2), DEBIT_CREDIT_CLOSE(3);

    private final int value;

    ReconAmountTypeEnum(int value) {
        this.value = value;
    }

    /**
     * Unmatched codes give null; null input throws on unboxing.
     */
    public static ReconAmountTypeEnum getEnum(Integer value) {
        for (ReconAmountTypeEnum s : ReconAmountTypeEnum.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

    /**
     * 根据业务数据类型获取对账数量金额类型
     * @param bizDataTypeEnum 业务数据类型枚举
     * @return 返回枚举 ReconAmountTypeEnum
     */
    public static ReconAmountTypeEnum getReconAmountTypeByBizDataType(BizDataTypeEnum bizDataTypeEnum) {
        //如果是Debit类型，就找借方，否则就是找贷方
        return BizDataTypeEnum.Debit == bizDataTypeEnum ? ReconAmountTypeEnum.DEBIT : ReconAmountTypeEnum.CREDIT;
    }

}
