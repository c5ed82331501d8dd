/*
 * Builds filter column maps from an entity's field metadata. getFilterFields gathers filter fields
 * from each field handle with a nonblank alias, and getFilterColumns turns each of them into a
 * column map with createFilterColumn; the public overload always asks for entry fields too.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;

public class DapEntityTypeUtil {

    /**
     * Filter columns for every field with a nonblank alias, entry fields included. The argument
     * must be a MainEntityType, or the cast throws.
     */
    public static List<Map<String,Object>> getFilterColumns(IDataEntityType dataEntityType) {
        // Passing true means getFilterFields keeps a field whether or not its parent is an entry.
        return getFilterColumns(dataEntityType, true);
    }

    private static List<Map<String,Object>> getFilterColumns(IDataEntityType dataEntityType,boolean isReadEntry) {

        MainEntityType mainType = (MainEntityType) dataEntityType;
        List<FilterField> filterFields;
        filterFields = getFilterFields(mainType, isReadEntry);
        // The list is sized for one column per filter field.
        List<Map<String,Object>> filterColumns = new ArrayList<>(filterFields.size());
        if(filterFields.size() == 0) {
            filterFields = getFilterFields(mainType, isReadEntry) ;
        }
        for (FilterField filterField : filterFields) {
            Map<String,Object> filterColumn = filterField.createFilterColumn();
            filterColumns.add(filterColumn);
        }
        return  filterColumns;
    }

    /**
     * 获取基础字段列表
     */
    private static List<FilterField> getFilterFields(IDataEntityType dataEntityType, boolean isReadEntry){
        // Only fields that are field handles and have a nonblank alias contribute filter fields.
        List<FilterField> filterFields = new ArrayList<>();
        MainEntityType mainType = (MainEntityType) dataEntityType;
        for(IDataEntityProperty fieldProp : mainType.getAllFields().values()){
            if(fieldProp instanceof IFieldHandle && StringUtils.isNotBlank(fieldProp.getAlias())){
                IFieldHandle iFieldHandle = (IFieldHandle) fieldProp;
                boolean hasAlias = StringUtils.isNotEmpty(fieldProp.getAlias());
                // True stays true; false becomes true only for a field whose parent is not an
                // EntryType, and the reassigned value then holds for every later field in the
                // loop.
                isReadEntry = (isReadEntry) ? true : !(fieldProp.getParent() instanceof EntryType);
                if(hasAlias && isReadEntry){
                    // A single field handle can yield several filter fields, and each of them
                    // later becomes its own column.
                    filterFields.addAll(iFieldHandle.createFilterFields(mainType));
                }
            }
        }
        return filterFields;
    }
}
