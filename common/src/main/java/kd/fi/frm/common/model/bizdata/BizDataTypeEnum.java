/*
 * Five kinds of business amount, each carrying an int code from 0 to 4. Lookups map a code or a
 * constant name back to a constant, getName returns a localized label, and the static helpers
 * build fresh sets of codes for initialization, period close and detail views. The
 * ReconAmountTypeEnum variants narrow those sets to one reconciliation amount type, and
 * filterDataTypeByClickItem trims a set further for a clicked detail item by editing the passed
 * set in place.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

public enum BizDataTypeEnum {
    Init(0),
    PeriodStart(1),
    Debit(2),
    Credit(3),
    Close(4);

    private int value;

    BizDataTypeEnum(int value) {
        this.value = value;
    }

    public static BizDataTypeEnum getEnum(Integer value) {
        for (BizDataTypeEnum s : values()) {
            // The comparison unboxes value, so a null Integer throws NullPointerException instead
            // of returning null; an unknown code such as 7 falls through and returns null.
            if (s.getValue() == value) {
                return s;
            }
        }
        return null;
    }

    public static BizDataTypeEnum getEnum(String key) {
        for (BizDataTypeEnum s : values()) {
            // Matches the constant name exactly and case-sensitively, so "Debit" finds Debit while
            // "debit" or null returns null.
            if (s.toString().equals(key)) {
                return s;
            }
        }
        return null;
    }

    public int getValue() {
        return this.value;
    }

    public String getName() {
        // Switches on the numeric code; the default branch returning an empty string is never
        // taken by the five constants, whose codes are all 0 to 4.
        switch (this.value) {
            case 0:
                return ResManager.loadKDString("初始化", "BizDataTypeEnum_0", "fi-ai-common");
            case 1:
                return ResManager.loadKDString("期初余额", "BizDataTypeEnum_1", "fi-ai-common");
            case 2:
                return ResManager.loadKDString("借方金额", "BizDataTypeEnum_2", "fi-ai-common");
            case 3:
                return ResManager.loadKDString("贷方金额", "BizDataTypeEnum_3", "fi-ai-common");
            case 4:
                return ResManager.loadKDString("期末余额", "BizDataTypeEnum_4", "fi-ai-common");
            default:
                return "";
        }
    }

    /**
     * 获取初始化所需数据类型
     */
    public static Set<Integer> getInitTypes() {
        // A new set is built on each call, so callers may add to or remove from it without
        // affecting later calls.
        Set<Integer> types = new HashSet<>(1);
        types.add(Init.value);
        return types;
    }

    /**
     * 获取结账加工所需数据类型
     */
    public static Set<Integer> getClosePeriodTypes() {
        Set<Integer> types = new HashSet<>(4);
        types.add(PeriodStart.value);
        types.add(Debit.value);
        types.add(Credit.value);
        types.add(Close.value);
        return types;
    }

    // 根据对账方案ReconAmountTypeEnum获取结账加工所需数据
    public static Set<Integer> getClosePeriodTypesByReconAmountType(ReconAmountTypeEnum reconAmountType) {
        Set<Integer> types = new HashSet<>(4);
        // DEBIT_CREDIT_CLOSE gives {1,2,3,4}, the same set as getClosePeriodTypes; a constant not
        // listed gives an empty set, and a null argument throws NullPointerException at the
        // switch.
        switch (reconAmountType) {
            case DEBIT:
                types.add(Debit.value);
                break;
            case CREDIT:
                types.add(Credit.value);
                break;
            case DEBIT_CREDIT:
                types.add(Debit.value);
                types.add(Credit.value);
                break;
            case DEBIT_CREDIT_CLOSE:
                types.add(PeriodStart.value);
                types.add(Debit.value);
                types.add(Credit.value);
                types.add(Close.value);
                break;
            default:
                break;
        }
        return types;
    }

    /**
     * 获取明细所需数据类型
     */
    public static Set<Integer> getDetailTypes() {
        Set<Integer> types = new HashSet<>(4);
        types.add(Debit.value);
        types.add(Credit.value);
        return types;
    }

    // 根据对账方案ReconAmountTypeEnum获取明细所需数据
    public static Set<Integer> getDetailTypesByReconAmountType(ReconAmountTypeEnum reconAmountType) {
        Set<Integer> types = new HashSet<>(4);
        // Unlike the close-period version, DEBIT_CREDIT_CLOSE here yields only {2,3}, the debit
        // and credit codes; a null argument throws NullPointerException.
        switch (reconAmountType) {
            case DEBIT:
                types.add(Debit.value);
                break;
            case CREDIT:
                types.add(Credit.getValue());
                break;
            case DEBIT_CREDIT:
            case DEBIT_CREDIT_CLOSE:
                types.add(Debit.value);
                types.add(Credit.value);
                break;
            default:
                break;
        }
        return types;
    }

    /**
     * 根据点击的方案明细类型进行dataTypes过滤
     *
     * @param detailTypeEnum 点击的方案明细类型
     * @param dataTypes      对账方案类型获取的默认数据类型
     * @return 根据点击的方案明细类型过滤后的数据类型
     */
    public static Set<Integer> filterDataTypeByClickItem(DetailTypeEnum detailTypeEnum, Set<Integer> dataTypes) {
        // Mutates the passed set and returns that same set, so {2,3} with DEBIT_DIFF becomes {2};
        // other detail types leave it unchanged, and a null detail type throws
        // NullPointerException.
        switch (detailTypeEnum) {
            case DEBIT_DIFF:
                dataTypes.remove(Credit.value);
                break;
            case CREDIT_DIFF:
                dataTypes.remove(Debit.value);
                break;
            default:
                break;
        }
        return dataTypes;
    }
}
