/*
 * Lists the bases for totalling an account balance, codes 0 to 5, each with a localized display
 * name, and resolves codes back to constants.
 */
package kd.fi.frm.common.enums;

/**
 * 科目(辅助核算)余额统计基准类型
 */
public enum BalanceBasisEnum {

    DEBIT(0, new MultiLangEnumBridge("借方", "BalanceBasisEnum_0", "fi-frm-common")),
    CREDIT(1, new MultiLangEnumBridge("贷方", "BalanceBasisEnum_1", "fi-frm-common")),
    DEBIT_CREDIT(2, new MultiLangEnumBridge("借方+贷方", "BalanceBasisEnum_2", "fi-frm-common")),
    OPENING(3, new MultiLangEnumBridge("期初余额", "BalanceBasisEnum_3", "fi-frm-common")),
    CLOSE(4, new MultiLangEnumBridge("期末余额", "BalanceBasisEnum_4", "fi-frm-common")),
    ALL(5, new MultiLangEnumBridge("全部", "BalanceBasisEnum_5", "fi-frm-common"));

    private final int value;
    private final MultiLangEnumBridge langBridge;

    BalanceBasisEnum(int value, MultiLangEnumBridge langBridge) {
        this.value = value;
        this.langBridge = langBridge;
    }

    /**
     * Unlike most lookups here, an unmatched code such as 9 returns ALL rather than null; a null
     * argument still throws on unboxing.
     */
    public static BalanceBasisEnum getEnum(Integer value) {
        for (BalanceBasisEnum s : BalanceBasisEnum.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        return ALL;
    }

    public int getValue() {
        return value;
    }

    /**
     * Delegates to the bridge on every call; nothing is cached in the enum.
     */
    public String getDisplayName() {
        return langBridge.loadKDString();
    }

}
