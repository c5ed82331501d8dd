/*
 * Builds field-selection trees from entity metadata, prunes them by search text, and turns formula
 * expressions into readable text by swapping each variable for the dotted captions of its tree
 * node. tranExpression is the main consumer. It extracts variables with extractVariables when the
 * expression contains a brace, or with FormulaEngine otherwise. It then calls getLongName for each
 * variable against a tree passed in as JSON. searchTree and getContains prune the given tree in
 * place rather than copying it, and no state is kept between calls.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.formula.FormulaEngine;

import org.apache.commons.collections4.CollectionUtils;

public class BuildTree {

    /**
     * Collects the entity's field nodes through EntityTreeUtil using the given expression type,
     * field class, entry-entity flag and id flag, then assembles them into a bill tree.
     */
    public static TreeNode buildTree(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity, Class<?> cls, boolean IncludeID) {
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(readChildEntity);
        option.setExprType(type);
        option.setFieldType(cls);
        option.setIncludeID(IncludeID);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);

        return EntityTreeUtil.buildBillTree(result.getNodes());
    }


    /**
     * Returns the same root object after pruning. A blank search text or a childless root leaves
     * the tree untouched. Matching is a case-sensitive substring test on node text.
     */
    public static TreeNode searchTree(String searchText, TreeNode rootNode){
        if (StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            rootNode.setChildren(getContains(rootNode.getChildren(),searchText));
        }
        return rootNode;
    }

    /**
     * Prunes depth-first and drops nodes through the iterator's own remove during the walk.
     * Children are filtered first, so a branch survives if any descendant matches; a node whose
     * children were all removed is then judged on its own text. Every visited node, kept or
     * removed, is marked opened so surviving branches show expanded.
     */
    private static List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
        Iterator<TreeNode> iterator = childrens.iterator();
        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            treeNode.setIsOpened(true);
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNode.setChildren(getContains(treeNode.getChildren(), searchText));
            }
            // Example: parent 'Order' has children 'Amount' and 'Date', and the search is 'Amo'.
            // 'Date' is dropped, and 'Order' keeps 'Amount' and stays, although its own text does
            // not match.
            if (CollectionUtils.isEmpty(treeNode.getChildren())) {
                if (!treeNode.getText().contains(searchText)) {
                    iterator.remove();
                }
            }
        }
        return childrens;
    }

    /**
     * Looks up the node by id in the deserialized tree and joins the captions from just below the
     * top-level node down to the node itself with dots, or returns null when the id is not found.
     * Example: in R > A > B, the id of B pushes B, then A, and stops at R because R has no parent,
     * giving 'A.B'. A node directly under R yields only its own text.
     */
    public static String getLongName(String nodeID, String json) {
        TreeNode rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        TreeNode node = rootNode.getTreeNode(nodeID, 6);
        if (null == node) {
            return null;
        }
        Stack<String> stack = new Stack<>();
        stack.push(node.getText());
        while (StringUtils.isNotEmpty(node.getParentid())) {
            // 循环跳出条件，父节点为空
            TreeNode parent = rootNode.getTreeNode(node.getParentid(), 5);
            // 跳出循环  剔除最高级节点
            if (StringUtils.isEmpty(parent.getParentid())) {
                break;
            }
            node = parent;
            stack.push(node.getText());
        }
        int size = stack.size();
        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < size; j++) {
            builder.append(stack.pop()).append(".");
        }
        // Drops the trailing dot; the stack always holds at least the node's own text.
        return builder.substring(0, builder.length() - 1);
    }


    /**
     * A blank expression gives empty text. The expression comes back unchanged when variable
     * extraction throws or yields no usable first variable.
     */
    public static String tranExpression(String expression, String json) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String[] vars = new String[0];
        try {
            int braceIndex = expression.indexOf('{');
            if (braceIndex != -1) {
                vars = BuildTree.extractVariables(expression);
            } else {
                vars = FormulaEngine.extractVariables(expression);
            }
        } catch (Throwable e) {
            return expression;
        }
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }
        List<String> orderVars = new ArrayList<>(vars.length);
        for (String var : vars) {
            orderVars.add(var);
        }

        // Longer names are replaced first so a short name cannot match inside a longer one, and
        // equal lengths fall back to reverse alphabetical order. Example: variables 'a' and 'ab'
        // sort to 'ab', 'a'.
        orderVars.sort(new Comparator<String>() {
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                } else {
                    if (o1.length() < o2.length()) {
                        return 1;
                    }
                }
                return o2.compareTo(o1);
            }
        });
        Map<String, String> tmpVariables = new HashMap<>(orderVars.size());
        int i = 1;
        for (String var : orderVars) {
            String paramVar = var;
            int braceIndex = expression.indexOf('{');
            // For brace syntax the tree node id includes the braces, but the replacement below
            // targets the bare name, so the braces stay around the caption in the result.
            if (braceIndex != -1) {
                paramVar = "{" + var + "}";
            }
            // Variables are first swapped for numbered placeholders like ###1### and only then for
            // captions, so text inside one caption is never taken for another variable. Example:
            // 'ab+a' becomes '###1###+###2###' before any caption is inserted.
            String tempVariable = String.format("###%s###", new Object[]{String.valueOf(i)});
            String varCaption = BuildTree.getLongName(paramVar, json);
            // A variable with no matching tree node keeps its raw name as caption.
            if (null == varCaption) {
                varCaption = var;
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(var, tempVariable);
            i++;
        }
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }
        return expressionDesc;
    }


    /**
     * Scans left to right in three token states and returns the text between each single '{' and
     * the next '}', in order of appearance, duplicates included. A doubled '{{' is skipped as
     * literal text. Scanning stops at the first '{' with no later '}', keeping the names already
     * found. Example: 'x+{a}*{{b}' gives ['a'].
     */
    public static String[] extractVariables(String expression) {
        List<String> variables = new ArrayList<>();
        Token token = Token.Text;
        int len = expression.length();
        int pos = 0;
        scan:
        while (pos < len) {
            char c = expression.charAt(pos);
            int variableStart;
            switch (c) {
                case '{':
                    variableStart = pos + 1;
                    // a doubled brace is an escaped brace, not a variable start
                    boolean escaped = variableStart < len && expression.charAt(variableStart) == '{';
                    token = escaped ? Token.Escape : Token.Variable;
                // The '{' case has no break, so the token just set is handled here at the same
                // position.
                default:
                    if (token == Token.Variable) {
                        variableStart = expression.indexOf('}', pos + 1);
                        if (variableStart == -1) {
                            break scan;
                        }

                        String variableName = expression.substring(pos + 1, variableStart);
                        variables.add(variableName);
                        // Moving pos to the closing brace and letting the final increment pass it
                        // resumes scanning just after the variable.
                        pos = variableStart;
                        token = Token.Text;
                    }
                    if (token == Token.Escape) {
                        ++pos; // the second brace of "{{" is text, not a variable start
                        token = Token.Text;
                    }

                    ++pos;
            }
        }
        return variables.toArray(new String[variables.size()]);
    }
}
