/*
 * Wraps the flat node list as it was given, without copying it, so later changes to that list show
 * through getNodes.
 */
package kd.fi.frm.common.util;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 单据字段树节点（平铺，由 EntityTreeUtil.buildBillTree 连成树）
 */
public class EntityFieldTreeResult {

    private final List<TreeNode> nodes;

    public EntityFieldTreeResult(List<TreeNode> nodes) {
        this.nodes = nodes;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }
}
