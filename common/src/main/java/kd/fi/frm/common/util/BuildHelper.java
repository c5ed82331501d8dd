/*
 * Helpers used while building data reads from source bills. They gather variable modes into a
 * field map keyed by variable name and choose the more deeply nested of two entity types. They
 * also add an item to a set and compare amounts by numeric value rather than by scale.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

public class BuildHelper {

    /**
     * Both overloads hand each variable to AddVarToFldList, so the same filtering and first-wins
     * rule applies.
     */
    public static void AddVarsToFldList(Map<String, IVariableMode> selectedFields, Map<String, IVariableMode> vars) {
        for (Map.Entry<String, IVariableMode> varItem : vars.entrySet()) {
            AddVarToFldList(selectedFields, varItem.getValue());
        }
    }

    public static void AddVarsToFldList(Map<String, IVariableMode> selectedFields, List<IVariableMode> vars) {
        for (IVariableMode var : vars) {
            AddVarToFldList(selectedFields, var);
        }
    }
    
    /**
     * The first mode seen for a variable name wins. Only SourceBillFieldMode instances are stored;
     * any other mode is silently skipped.
     */
    public static void AddVarToFldList(Map<String, IVariableMode> selectedFields, IVariableMode var) {
        if (selectedFields.containsKey(var.getVar())) {
            return;// 有重复字段的数据包给过来时，不再添加
        }
        if (var instanceof SourceBillFieldMode) {
            selectedFields.put(var.getVar(), var);
        }
    }

    /**
     * A null side yields the other, and the same name, ignoring case, yields entity1. Otherwise
     * the more deeply nested type wins: SubEntryType over EntryType over MainEntityType. For
     * example, (main, entry) gives the entry, and (entry, sub-entry) gives the sub-entry.
     */
    public static EntityType ComparerEntity(EntityType entity1, EntityType entity2) {
        if (entity1 == null) {
            return entity2;
        }
        if (entity2 == null) {
            return entity1;
        }
        if (entity1.getName().equalsIgnoreCase(entity2.getName())) {
            return entity1;
        }

        if (entity1 instanceof SubEntryType) {
            return entity1;
        }
        if (entity1 instanceof EntryType) {
            if (entity2 instanceof SubEntryType) {
                return entity2;
            } else {
                return entity1;
            }
        }
        if (entity1 instanceof MainEntityType) {
            return entity2;
        }
        return entity1;
    }

    /**
     * Adds the item only when it is absent, so the set never gains a duplicate.
     */
    public static void AddRange(HashSet<String> targetSet, String sourceItem) {
        if (targetSet.contains(sourceItem)) {
            return;
        }
        targetSet.add(sourceItem);
    }
    
    /**
     * 值比较方法，主要解决0.00与0.0 之前equals不相等问题
     */
    public static boolean isEquals(BigDecimal a,BigDecimal b){
        // A null counts as zero. compareTo ignores scale, so 0.00 and 0.0 are equal.
        if (a == null) {
            a = BigDecimal.ZERO;
        }
        if (b == null) {
            b = BigDecimal.ZERO;
        }
        // For example, 1.50 and 1.5 compare as 0 and count as equal, although BigDecimal.equals
        // would say false.
        int compare = a.compareTo(b);
        if (compare == 0)
            return true;
        else
            return false;
    }
}
