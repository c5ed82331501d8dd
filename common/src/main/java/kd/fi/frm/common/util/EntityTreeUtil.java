/*
 * Builds bill field trees: getEntityFieldNodes hands the option to an EntityFieldNodeHandle and
 * returns its node result, and buildBillTree links a flat node list into one tree by parent id.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

/**
 * @Description 获取单据字段树
 */
public class EntityTreeUtil {

    /**
     * 获取单据字段树节点
     *
     * @param option 字段树的构建选项
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldNodeHandle handle = new EntityFieldNodeHandle(option);
        return handle.getNodes();
    }

    /**
     * Works in two passes: the first picks the root (the last node with a blank parent id) and
     * indexes nodes by id, and the second attaches each node to its parent, or to the root when
     * the parent id is blank or unknown.
     */
    public static TreeNode buildBillTree(List<TreeNode> fieldNodes) {
        TreeNode root = null;
        Map<String, TreeNode> nodeMap = new HashMap<>();
        for (TreeNode node : fieldNodes) {
            if (StringUtils.isBlank(node.getParentid())) {
                root = node;
            }
            if (StringUtils.isNotBlank(node.getId())) {
                nodeMap.put(node.getId(), node);
            }
        }
        for (TreeNode node : fieldNodes) {
            TreeNode parentNode = root;
            if (StringUtils.isNotBlank(node.getParentid()) && nodeMap.containsKey(node.getParentid())) {
                parentNode = nodeMap.get(node.getParentid());
            }
            // Skips the root itself, and every node when no root was found.
            if (parentNode == null || node.getId().equals(parentNode.getId())) {
                // 根节点
                continue;
            }
            parentNode.addChild(node);
        }
        // This fallback root is made after linking, so it has no children.
        if (root == null) {
            root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "EntityTreeUtil_0", "fi-ai-common", new Object[0]));
        }
        //默认展开根节点
        root.setIsOpened(true);
        return root;
    }
}
