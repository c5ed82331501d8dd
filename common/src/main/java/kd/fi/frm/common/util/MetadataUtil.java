/*
 * Walks entity metadata (header properties, entries, sub-entries and the entity types that
 * base-data fields point to). It turns the fields that reference a requested set of entity or type
 * ids into ComboItems whose value is a dot-joined property path and whose caption is the matching
 * dot-joined display name. buildPropComboItems drives searchBDField and then orders the list with
 * resortComboItems. buildPropComboItemsV2 and buildAssistPropComboItems recurse on their own under
 * a layer limit, and buildPropComboItemsByItemClass runs searchBDFieldByItemClass and pairs
 * item-class fields with their type fields as filter strings. The methods are static, keep no
 * state between calls and write into lists or maps that are passed in or created per call;
 * getFormPropVisible separately reads one control's visible setting from stored form metadata.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 元数据工具类
 *
 */
public class MetadataUtil {
    private final static Log log = LogFactory.getLog(MetadataUtil.class);

    /**
     * 查找期初分录中基础资料字段、辅助资料字段
     * 因为支持组字段嵌套组字段，而且可以多层穿透，所以此处递归调用
     *
     * @param entityIds         指定查找的基础资料实体，或辅助资料类别id
     * @param srcMainEntityType 实体元数据
     * @return
     */
    public static List<ComboItem> buildPropComboItems(Set<String> entityIds, MainEntityType
            srcMainEntityType, boolean searchSubEntity, boolean searchSubEntry, boolean
                                                              searchSubEntrySubEntitySub) {
        // Items are appended in search order and are ordered only at the end by resortComboItems,
        // so searchBDField may add them in any order.
        List<ComboItem> items = new ArrayList<>();
        // 第一项为空白
        ComboItem blankItem = new ComboItem();
        // The blank entry has an empty value, which the comparator in resortComboItems moves ahead
        // of every non-empty value.
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        items.add(blankItem);
        // Null parent name and key mark the header level, so header fields get their bare names as
        // keys and a caption prefixed with the entity's display name.
        searchBDField(entityIds, srcMainEntityType, items, null, null, searchSubEntity, searchSubEntry,
                searchSubEntrySubEntitySub);
        return resortComboItems(items);
    }


    /**
     * 获取基础资料所有字段信息
     *
     * @param resultItems
     * @param baseDataEntityIds
     * @param rootEntityType
     * @param srcMainEntityType
     * @param maxLayer
     * @param parentKey
     * @param parentName
     */
    public static void buildPropComboItemsV2(List<ComboItem> resultItems, Set<String> baseDataEntityIds,
                                             IDataEntityType rootEntityType, IDataEntityType srcMainEntityType,
                                             int maxLayer, int currentLayer, String parentKey, String parentName) {
        // Layers count hops into entries and into referenced base-data entities, while sub-entries
        // add none. Example: called with currentLayer 1 and maxLayer 2, fields of the given type
        // are examined at 1 and fields of a referenced base-data type at 2. Anything one hop
        // further returns here without output.
        if (currentLayer > maxLayer) {
            return;
        }
        DataEntityPropertyCollection properties = srcMainEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            String alias = prop.getAlias();
            // Flexible fields are dropped before the type tests below, so none of the branches
            // sees them.
            if (prop instanceof FlexProp) continue;
            if (prop instanceof ItemClassProp) {
                // Item-class fields without an alias are neither listed nor followed.
                if (StringUtils.isEmpty(alias)) continue;
                ItemClassProp itemClassProp = (ItemClassProp) prop;
                String typePropName = itemClassProp.getTypePropName();
                // The type field named by the item-class field is first looked up among the same
                // type's properties. When it is not there (for example it sits on the header while
                // the item-class field is in an entry), the main entity from getRootEntityType is
                // searched instead, and the field is skipped if neither has it.
                ItemClassTypeProp mulItemType = (ItemClassTypeProp) properties.get(typePropName);
                if (mulItemType == null) {
                    //在根层获取对应的字段
                    MainEntityType curLayerRootEntity = getRootEntityType(srcMainEntityType);
                    if (curLayerRootEntity == null) continue;
                    mulItemType = (ItemClassTypeProp) curLayerRootEntity.getProperties().get(typePropName);
                }
                if (mulItemType == null) continue;
                List<String> itemTypePropPath = new ArrayList<>(2);
                // getParentPropPath yields entity names from the innermost outward and leaves out
                // the topmost type, so the loop reverses them. Example: a type field in entry
                // "entryentity" gives ["entryentity"] and the path "entryentity.<type field>",
                // while a header type field gives an empty list and just its own name.
                getParentPropPath(itemTypePropPath, mulItemType.getParent());
                StringBuilder typePropPath = new StringBuilder();
                for (int i = itemTypePropPath.size(); i > 0; --i) {
                    typePropPath.append(itemTypePropPath.get(i - 1)).append(".");
                }
                typePropPath.append(typePropName);
                List<String> mulTypeEntityIds = mulItemType.getBaseEntityIds();
                // Keys and captions grow by one dot-separated segment per level; with an empty
                // parent key or name the field's own name or display name stands alone.
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                //不控制组箱父层嵌套基础资料，二级的维度，特殊情况寻找父层维度
                if (CollectionUtils.containsAny(mulTypeEntityIds, baseDataEntityIds)) {
                    for (String entityId : mulTypeEntityIds) {
                        if (!baseDataEntityIds.contains(entityId)) continue;
                        MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                        String _currentKey = currentKey + "(" + entityId + ":" + typePropPath + ")";
                        String _currentDisplayName = currentDisplayName + "(" + subEntityType.getDisplayName().getLocaleValue() + ")";
                        ComboItem item = new ComboItem();
                        item.setValue(_currentKey);
                        item.setCaption(new LocaleString(_currentDisplayName));
                        resultItems.add(item);
                    }
                } else {
                    for (String entityId : mulTypeEntityIds) {
                        MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                        String _currentKey = currentKey + "(" + entityId + ":" + typePropPath + ")";
                        String _currentDisplayName = currentDisplayName + "(" + subEntityType.getDisplayName().getLocaleValue() + ")";
                        buildPropComboItemsV2(resultItems, baseDataEntityIds, rootEntityType, subEntityType, maxLayer,
                                1 + currentLayer, _currentKey, _currentDisplayName);
                    }
                }
            } else if (prop instanceof BasedataProp) {
                if (StringUtils.isEmpty(alias)) continue;
                BasedataProp bdProp = (BasedataProp) prop;
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                // A base-data field pointing at a requested entity becomes an item; any other
                // base-data field is followed into its referenced type one layer deeper under the
                // extended key and caption.
                if (baseDataEntityIds.contains(bdProp.getBaseEntityId())) {
                    ComboItem item = new ComboItem();
                    item.setValue(currentKey);
                    item.setCaption(new LocaleString(currentDisplayName));
                    resultItems.add(item);
                } else { // 继续往下一层查找
                    MainEntityType subEntityType = MetadataServiceHelper.getDataEntityType(bdProp.getComplexType().getName());
                    buildPropComboItemsV2(resultItems, baseDataEntityIds, rootEntityType, subEntityType,
                            maxLayer, 1 + currentLayer, currentKey, currentDisplayName);
                }
            } else if (prop instanceof SubEntryProp) {
                // Tested before the EntryProp branch, so a sub-entry is handled here.
                SubEntryProp subEntryProp = (SubEntryProp) prop;
                IDataEntityType itemType = subEntryProp.getItemType();
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                // currentLayer is passed unchanged, so entering a sub-entry does not use up a
                // layer.
                buildPropComboItemsV2(resultItems, baseDataEntityIds, rootEntityType, itemType, maxLayer,
                        currentLayer, currentKey, currentDisplayName);
            } else if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) prop;
                IDataEntityType itemType = entryProp.getItemType();
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                // Unlike a sub-entry, an entry costs one layer.
                buildPropComboItemsV2(resultItems, baseDataEntityIds, rootEntityType, itemType, maxLayer,
                        1 + currentLayer, currentKey, currentDisplayName);
            }
        }
    }

    /**
     * 递归父层字段的路径
     *
     * @param parentPath
     * @param parentEntity
     */
    private static void getParentPropPath(List<String> parentPath, IDataEntityType parentEntity) {
        // Adds the name of parentEntity and of each ancestor that still has a parent, innermost
        // first. The root type, whose parent is null, contributes no name, and a null start adds
        // nothing.
        if (parentEntity == null) return;
        IDataEntityType parent = parentEntity.getParent();
        if (parent != null) {
            String currentPropName = parentEntity.getName();
            parentPath.add(currentPropName);
            getParentPropPath(parentPath, parent);
        }
    }


    public static Map<String, ComboItem> buildPropComboItemsByItemClass(Set<String> entityIds, MainEntityType
            entityType, String parentName, String parentKey, boolean searchSubEntity, boolean
                                                                                searchSubEntry, boolean searchSubEntrySubEntitySub) {
        // itemProps maps a qualified type field name to the item built for its item-class field,
        // and itemTypes maps the same kind of name to a requested entity id that type field
        // allows. Only names present in both maps reach the result.
        Map<String, ComboItem> result = new HashMap<>();
        Map<String, ComboItem> itemProps = new HashMap<>();
        Map<String, String> itemTypes = new HashMap<>();
        searchBDFieldByItemClass(entityIds, entityType, itemProps, itemTypes, parentName, parentKey, searchSubEntity,
                searchSubEntry, searchSubEntrySubEntitySub);
        String filter = null;
        // Each matched pair becomes the key "typeField==entityId", e.g. "entryentity.t==e1",
        // pointing at the item-class field's item. Because itemTypes.put replaces, a type field
        // allowing several requested ids keeps only the last one recorded.
        for (Map.Entry<String, ComboItem> entry : itemProps.entrySet()) {
            String itemType = entry.getKey();
            if (itemTypes.containsKey(itemType)) {
                filter = itemType + "==" + itemTypes.get(itemType);
                result.put(filter, entry.getValue());
            }
        }
        return result;

    }

    /**
     * 获取辅助资料的所有字段信息
     *
     * @param resultItems
     * @param baseDataEntityIds
     * @param srcMainEntityType
     * @param maxLayer
     * @param currentLayer
     * @param parentKey
     * @param parentName
     */
    public static void buildAssistPropComboItems(List<ComboItem> resultItems, Set<String> baseDataEntityIds,
                                                 IDataEntityType srcMainEntityType,
                                                 int maxLayer, int currentLayer, String parentKey, String parentName) {
        // Uses the same layer rule as buildPropComboItemsV2: entries and base-data hops add a
        // layer, sub-entries add none, and the call returns once currentLayer passes maxLayer.
        if (currentLayer > maxLayer) {
            return;
        }
        DataEntityPropertyCollection properties = srcMainEntityType.getProperties();
        for (IDataEntityProperty prop : properties) {
            String alias = prop.getAlias();
            if (prop instanceof FlexProp) continue;
            // 非量纲分析不控制
            if (prop instanceof ItemClassProp) continue;
            if (prop instanceof AssistantProp) {
                //简单辅助资料 ,只控制自定义核算项目的辅助资料
                if (StringUtils.isEmpty(alias)) continue;
                AssistantProp adProp = (AssistantProp) prop;
                //判断穿透的维度支不支持
                if (baseDataEntityIds.contains(adProp.getAsstTypeId())) {
                    String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                            prop.getName();
                    String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                            : parentName + "." + prop.getDisplayName().getLocaleValue();
                    ComboItem item = new ComboItem();
                    item.setValue(currentKey);
                    item.setCaption(new LocaleString(currentDisplayName));
                    resultItems.add(item);
                }
            } else if (prop instanceof BasedataProp) {
                //只控制自定义的
                if (StringUtils.isEmpty(alias)) continue;
                // A base-data field is never listed here. It is only followed into the entity
                // named by its base entity id, one layer deeper, to look for assistant fields
                // there.
                BasedataProp bdProp = (BasedataProp) prop;
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                //穿透到基础资料实体继续查找
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(
                        bdProp.getBaseEntityId());
                buildAssistPropComboItems(resultItems, baseDataEntityIds, mainEntityType, maxLayer,
                        1 + currentLayer, currentKey, currentDisplayName);
            } else if (prop instanceof SubEntryProp) {
                SubEntryProp subEntryProp = (SubEntryProp) prop;
                IDataEntityType itemType = subEntryProp.getItemType();
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                // Sub-entries keep the current layer, entries below add one.
                buildAssistPropComboItems(resultItems, baseDataEntityIds, itemType, maxLayer,
                        currentLayer, currentKey, currentDisplayName);
            } else if (prop instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) prop;
                IDataEntityType itemType = entryProp.getItemType();
                String currentKey = StringUtils.isEmpty(parentKey) ? prop.getName() : parentKey + "." +
                        prop.getName();
                String currentDisplayName = StringUtils.isEmpty(parentName) ? prop.getDisplayName().getLocaleValue()
                        : parentName + "." + prop.getDisplayName().getLocaleValue();
                buildAssistPropComboItems(resultItems, baseDataEntityIds, itemType, maxLayer,
                        1 + currentLayer, currentKey, currentDisplayName);
            }
        }
    }


    /**
     * Sorts the given list in place and returns that same list. The empty-value blank goes first,
     * then values without a dot (header fields) ahead of dotted paths, and within each group
     * values run in descending string order. Example: "", "b.x", "a", "c" become "", "c", "a",
     * "b.x".
     */
    private static List<ComboItem> resortComboItems(List<ComboItem> items) {
        items.sort(new Comparator<ComboItem>() {
            @Override
            public int compare(ComboItem first, ComboItem second) {
                String firstStr = first.getValue();
                String secondStr = second.getValue();
                if ("".equals(firstStr)) {
                    return -1;
                }
                if ("".equals(secondStr)) {
                    return 1;
                }
                if (firstStr.indexOf('.') >= 0 && secondStr.indexOf('.') < 0) {
                    return 1;
                } else if (firstStr.indexOf('.') < 0 && secondStr.indexOf('.') >= 0) {
                    return -1;
                }
                return second.getValue().compareTo(first.getValue());
            }

        });
        return items;
    }

    /**
     * 量纲分析查找期初分录中基础资料字段
     *
     * @param entityIds
     * @param entityType
     * @param parentName
     * @param parentKey
     * @param searchSubEntity
     * @param searchSubEntry
     * @param searchSubEntrySubEntitySub
     */
    private static void searchBDFieldByItemClass(Set<String> entityIds, EntityType
            entityType, Map<String, ComboItem> itemProps, Map<String, String> itemTypes, String
                                                         parentName,
                                                 String parentKey, boolean searchSubEntity, boolean
                                                         searchSubEntry, boolean searchSubEntrySubEntitySub) {
        // Walks entries the same way searchBDField does but collects item-class pairs instead of
        // base-data items. Sub-entries are followed only when searchSubEntry is set, and plain
        // entries only at the top level (null parentKey).
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                if (prop instanceof SubEntryProp && !searchSubEntry)
                    continue;
                else if (!(prop instanceof SubEntryProp) && parentKey != null)
                    // 非单据体子分录中的分录电子表格
                    continue;
                EntityType subEntityType = (EntityType) ((EntryProp) prop).getItemType();
                String parentKeySub = null;
                // The caption prefix starts as the entry's display name; for a sub-entry or a
                // nested entry the parent's caption is put in front of it.
                String parentNameSub = subEntityType.getDisplayName().toString();
                if (prop instanceof SubEntryProp) {
                    // A sub-entry's key is built from its owning entry's name plus its own, e.g.
                    // "entryentity.subentryentity", taken from the property's parent rather than
                    // from parentKey.
                    parentKeySub = prop.getParent().getName() + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                } else if (parentKey != null) {
                    // 非单据体子分录中的分录电子表格
                    parentKeySub = parentKey + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                } else {
                    parentKeySub = prop.getName();
                }
                // searchSubEntrySubEntitySub is passed in the searchSubEntity position, while
                // searchSubEntry is passed on unchanged.
                searchBDFieldByItemClass(entityIds, subEntityType, itemProps, itemTypes, parentNameSub,
                        parentKeySub, searchSubEntrySubEntitySub, searchSubEntry,
                        searchSubEntrySubEntitySub);
            } else if (prop instanceof ItemClassTypeProp) {
                ItemClassTypeProp typeProp = (ItemClassTypeProp) prop;
                // Each allowed entity id of the type field that is requested is stored under the
                // field's name, with parentKey in front below the header; a later id overwrites an
                // earlier one.
                for (String typeId : typeProp.getBaseEntityIds()) {
                    if (entityIds.contains(typeId)) {
                        if (parentKey == null) {
                            itemTypes.put(typeProp.getName(), typeId);
                        } else {
                            itemTypes.put(parentKey + "." + typeProp.getName(), typeId);
                        }
                    }
                }
            } else if (prop instanceof ItemClassProp) {
                ItemClassProp itemProp = (ItemClassProp) prop;
                String parentNameNext = parentName + "." + itemProp.getDisplayName().toString();
                if (parentName == null) {
                    parentNameNext = itemProp.getDisplayName().toString();
                }
                String typePropName = itemProp.getTypePropName();
                ComboItem item = new ComboItem();
                // The item's value is the item-class field's own path, but below it is stored
                // under the path of its type field, so buildPropComboItemsByItemClass can join it
                // with itemTypes.
                if (parentKey != null) {
                    item.setValue(parentKey + "." + itemProp.getName());
                } else {
                    item.setValue(itemProp.getName());
                }
                // At header level (null parentName) the caption gets the entity's display name in
                // front.
                if (parentName != null) {
                    item.setCaption(new LocaleString(parentNameNext));
                } else {
                    parentNameNext =
                            entityType.getDisplayName().toString() + "." + itemProp.getDisplayName().toString();
                    item.setCaption(new LocaleString(parentNameNext));
                }
                // 非单据体子分录，单据体增加表标识
                if (parentKey != null) {
                    itemProps.put(parentKey + "." + typePropName, item);
                } else {
                    itemProps.put(typePropName, item);
                }
            }
        }
    }

    /**
     * 获取父层一级实体类型
     *
     * @param entityType
     * @return
     */
    private static MainEntityType getRootEntityType(IDataEntityType entityType) {
        // Climbs from an entity type to its main entity. It takes one step when the parent is
        // already the main type, two when the parent is an entry type and three when it is a
        // sub-entry type (sub-entry, entry, main). The sub-entry test comes before the entry test,
        // and null is returned when the parent is none of these, including when there is no
        // parent.
        if (entityType.getParent() instanceof MainEntityType) {
            return (MainEntityType) entityType.getParent();
        } else if (entityType.getParent() instanceof SubEntryType) {
            //数据包/单据体/量纲字段
            return (MainEntityType) entityType.getParent().getParent().getParent();
        } else if (entityType.getParent() instanceof EntryType) {
            return (MainEntityType) entityType.getParent().getParent();
        }
        return null;
    }

    /**
     * 查找期初分录中基础资料字段、辅助资料字段
     * 因为支持组字段嵌套组字段，而且可以多层穿透，所以此处递归调用
     *
     * @param entityIds       指定查找的基础资料实体，或辅助资料类别id
     * @param entityType      实体元数据
     * @param items           查找内容映射
     * @param parentName      包含上级名称的显示名称
     * @param searchSubEntity 是否查询单据的子数据包
     * @param searchSubEntry  是否查询单据分录及分录电子表格
     */
    private static void searchBDField(Set<String> entityIds, EntityType entityType, List<ComboItem>
            items, String parentName, String parentKey, boolean searchSubEntity, boolean searchSubEntry,
                                      boolean searchSubEntrySubEntitySub) {
        // Sub-entries are followed only when searchSubEntry is set, and plain entries only at the
        // top level, where parentKey is null.
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp) {
                if (prop instanceof SubEntryProp && !searchSubEntry)
                    continue;
                else if (!(prop instanceof SubEntryProp) && parentKey != null)
                    // 非单据体子分录中的分录电子表格
                    continue;
                EntityType subEntityType = (EntityType) ((EntryProp) prop).getItemType();
                String parentKeySub = null;
                String parentNameSub = subEntityType.getDisplayName().toString();
                if (prop instanceof SubEntryProp) {
                    parentKeySub = prop.getParent().getName() + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                } else if (parentKey != null) {
                    // 非单据体子分录中的分录电子表格
                    parentKeySub = parentKey + "." + prop.getName();
                    parentNameSub = parentName + "." + parentNameSub;
                } else {
                    parentKeySub = prop.getName();
                }
                // The recursive call receives searchSubEntrySubEntitySub as its searchSubEntity,
                // so that flag decides whether base data inside entries is followed.
                searchBDField(entityIds, subEntityType, items, parentNameSub, parentKeySub,
                        searchSubEntrySubEntitySub, searchSubEntry, searchSubEntrySubEntitySub);
            } else if (prop instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) prop;
                // With a null parentName the reassignment below keeps "null." out of the caption
                // prefix.
                String parentNameNext = parentName + "." + bdProp.getDisplayName().toString();
                if (parentName == null) {
                    parentNameNext = bdProp.getDisplayName().toString();
                }
                // A base-data field is listed only if it points at a requested entity and has an
                // alias.
                if (entityIds.contains(bdProp.getBaseEntityId()) && StringUtils.isNotEmpty(prop.getAlias())) {
                    ComboItem item = new ComboItem();
                    if (parentKey != null) {
                        //获取分录
                        item.setValue(parentKey + "." + bdProp.getName());
                    } else {
                        //获取单据头
                        item.setValue(bdProp.getName());
                    }
                    // Header fields get the entity's display name in front, e.g. "Bill.Customer",
                    // while nested fields reuse the accumulated prefix.
                    if (parentName != null) {
                        //获取分录
                        item.setCaption(new LocaleString(parentNameNext));
                    } else {
                        //获取单据头
                        parentNameNext =
                                entityType.getDisplayName().toString() + "." + bdProp.getDisplayName().toString();
                        item.setCaption(new LocaleString(parentNameNext));
                    }
                    items.add(item);
                } else if (searchSubEntity && StringUtils.isNotEmpty(prop.getAlias()) && !(bdProp instanceof FlexProp)) {
                    //过滤掉辅助属性
                    String propName = bdProp.getName();
                    // 非单据头的基础资料
                    if (entityType instanceof EntryType) {
                        // On an entry type the key keeps the entry path, e.g.
                        // "entryentity.material"; on the header it stays the bare field name.
                        propName = parentKey + "." + propName;
                    }
                    // The descent passes every search flag as false, so it goes one base-data
                    // level deep and does not enter that type's entries. Example: header field
                    // "customer" becomes key "customer" with caption prefix "Customer", and a
                    // matching field "currency" there yields the value "customer.currency".
                    searchBDField(entityIds,
                            EntityMetadataCache.getDataEntityType(bdProp.getComplexType().getName()), items,
                            parentNameNext, propName, false, false, false);
                }
            }
        }
    }

    /**
     * Reads the stored form metadata for the form number and returns the visible setting of the
     * first control whose key equals propName. It returns null when no control matches, and
     * propName must be non-null since equals is called on it.
     */
    public static String getFormPropVisible(String formName, String propName) {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formName, MetaCategory.Form), MetaCategory.Form);
        String visible = null;
        for (ControlAp<?> item : formMeta.getItems()) {
            if (propName.equals(item.getKey())) {
                visible = item.getVisible();
                break;
            }
        }
        return visible;
    }

}
