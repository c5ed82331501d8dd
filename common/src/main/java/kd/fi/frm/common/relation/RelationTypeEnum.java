package kd.fi.frm.common.relation;

/**
 * 关联类型
 * DAP 通过 daptracker 查询关联关系
 * VCH 通过生单凭证查询关联关系
 * HAND 人工选单
 * MIX 混合关联模式
 */
public enum RelationTypeEnum {
    DAP(1), VCH(2), HAND(3), MIX(4);

    private final int value;

    RelationTypeEnum(int value) {
        this.value = value;
    }

    /**
     * The argument is unboxed for the comparison, so it must not be null. An unmatched value
     * returns null.
     */
    public static RelationTypeEnum getEnum(Integer value) {
        for (RelationTypeEnum s : RelationTypeEnum.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
