package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Lists the fields of an entity as flat tree nodes: the entity as root with a blank parent id,
 * header and entry fields under their entity or entry node, and the fields of a base data under
 * the base data node. A node's id is the variable text an expression uses for the field (the key,
 * "basedata.key" below a base data, in braces for dynamic text), its text the field's caption. Only
 * stored fields (with a column) are listed, and with a field type only the fields of that class.
 */
public class EntityFieldNodeHandle {

    private final EntityFieldTreeOption option;

    public EntityFieldNodeHandle(EntityFieldTreeOption option) {
        this.option = option;
    }

    public EntityFieldTreeResult getNodes() {
        MainEntityType entityType = option.getEntityType();
        List<TreeNode> nodes = new ArrayList<>();
        String rootId = entityType.getName();
        nodes.add(new TreeNode("", rootId, caption(entityType.getDisplayName(), rootId)));
        addFields(nodes, entityType, rootId, "", "", false);
        return new EntityFieldTreeResult(nodes);
    }

    /**
     * Base data fields are followed one level only, and entries are read only on the entity
     * itself when the option asks for them. An entry's own id and seq take the entry key as prefix,
     * since bare names mean the header's.
     */
    private void addFields(List<TreeNode> nodes, IDataEntityType type, String parentId, String keyPrefix,
            String entryPrefix, boolean inBaseData) {
        for (IDataEntityProperty prop : type.getProperties()) {
            boolean own = "id".equals(prop.getName()) || "seq".equals(prop.getName());
            String key = keyPrefix + (own ? entryPrefix : "") + prop.getName();
            String text = caption(prop.getDisplayName(), prop.getName());
            if (prop instanceof EntryProp) {
                if (option.isReadEntryEntity() && !inBaseData) {
                    String id = varId(key);
                    nodes.add(new TreeNode(parentId, id, text));
                    addFields(nodes, ((EntryProp) prop).getItemType(), id, "", key + ".", false);
                }
            } else if ("id".equals(prop.getName()) && !option.isIncludeID()) {
                continue;
            } else if (prop instanceof BasedataProp && !inBaseData
                    && StringUtils.isNotEmpty(((BasedataProp) prop).getBaseEntityId())) {
                String id = varId(key);
                nodes.add(new TreeNode(parentId, id, text));
                addFields(nodes, MetadataServiceHelper.getDataEntityType(((BasedataProp) prop).getBaseEntityId()), id,
                        key + ".", "", true);
            } else if (StringUtils.isNotEmpty(prop.getAlias())
                    && (option.getFieldType() == null || option.getFieldType().isInstance(prop))) {
                nodes.add(new TreeNode(parentId, varId(key), text));
            }
        }
    }

    private String varId(String key) {
        return option.getExprType() == ExpressionType.DynamicText ? "{" + key + "}" : key;
    }

    private static String caption(LocaleString displayName, String name) {
        return displayName == null || displayName.getLocaleValue() == null ? name : displayName.getLocaleValue();
    }
}
