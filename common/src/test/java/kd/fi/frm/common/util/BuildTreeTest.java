/*
 * Checks how BuildTree turns the test_exprbill entity into a field tree for an expression editor,
 * how expressions are rewritten into captions looked up in that tree's JSON, and how
 * EntityTreeUtil links a flat node list. In formula mode the node ids are plain field keys; in
 * dynamic-text mode they are wrapped in braces. searchTree prunes the tree it is given in place,
 * so the assertions after it inspect the same root and entry objects as before.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;

/** E2: the field tree of test_exprbill and expressions shown with its captions. */
class BuildTreeTest {
    /**
     * The entity metadata is loaded once and shared by every test.
     */
    private static final MainEntityType BILL = EntityMetadataCache.getDataEntityType("test_exprbill");

    private static List<String> ids(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private static TreeNode child(TreeNode node, String id) {
        // get() throws when no child has the id, which fails the test.
        return node.getChildren().stream().filter(n -> n.getId().equals(id)).findFirst().get();
    }

    @Test
    void fieldTreeAndCaptions() {
        TreeNode root = BuildTree.buildTree(BILL, "amount", ExpressionType.Formula, true, null, false);
        assertEquals("Bill", root.getText());
        // Each entry's node lists its fields and ends with a seq node keyed by the entry name
        // (e.seq, s.seq).
        assertEquals(List.of("billno", "amount", "currency", "itemtype", "item", "asst", "e"), ids(root));
        assertEquals(List.of("currency.number", "currency.name", "currency.amtprecision"), ids(child(root, "currency")));
        TreeNode entry = child(root, "e");
        assertEquals(List.of("qty", "ecur", "etype", "eitem", "easst", "s", "e.seq"), ids(entry));
        assertEquals(List.of("sqty", "sitem", "s.seq"), ids(child(entry, "s")));

        // The caption lookups below read the serialized tree, not the TreeNode objects.
        String json = SerializationUtils.toJsonString(root);
        // A nested field's long name joins captions from the top down: entry, then sub-entry, then
        // field.
        assertEquals("Entry.Sub.SQty", BuildTree.getLongName("sqty", json));
        assertEquals("Entry.Sub.seq", BuildTree.getLongName("s.seq", json));
        assertNull(BuildTree.getLongName("nosuch", json));
        // Known names become long names; an unknown name such as nosuch is kept as written.
        assertEquals("Amount * Entry.Sub.SQty + Currency.number - nosuch",
                BuildTree.tranExpression("amount * sqty + currency.number - nosuch", json));
        // Blank input gives an empty string, and an incomplete expression comes back untouched,
        // without even translating amount.
        assertEquals("", BuildTree.tranExpression(" ", json));
        assertEquals("amount +", BuildTree.tranExpression("amount +", json));

        // pruned to the nodes whose text holds "Qty" and their branches
        assertSame(root, BuildTree.searchTree("Qty", root));
        assertEquals(List.of("e"), ids(root));
        assertEquals(List.of("qty", "s"), ids(entry));
        assertEquals(List.of("sqty"), ids(child(entry, "s")));
    }

    @Test
    void dynamicTextIdsAndOptions() {
        TreeNode root = BuildTree.buildTree(BILL, "billno", ExpressionType.DynamicText, false, null, true);
        // In this mode every id is braced, the list starts with {id}, and entry e does not appear.
        assertEquals(List.of("{id}", "{billno}", "{amount}", "{currency}", "{itemtype}", "{item}", "{asst}"), ids(root));
        assertEquals("{currency.id}", child(root, "{currency}").getChildren().get(0).getId());
        // Single-braced names become braced captions; the doubled braces around a are left as they
        // are.
        assertEquals("Bill {No}: {Currency.number} x{{a}}",
                BuildTree.tranExpression("Bill {billno}: {currency.number} x{{a}}", SerializationUtils.toJsonString(root)));

        // Passing MuliLangTextProp leaves only currency and asst, and under asst only asst.name.
        TreeNode names = BuildTree.buildTree(BILL, "", ExpressionType.Formula, false, MuliLangTextProp.class, false);
        assertEquals(List.of("currency", "asst"), ids(names));
        assertEquals(List.of("asst.name"), ids(child(names, "asst")));
    }

    @Test
    void extractVariables() {
        // Variables come back in order of appearance, and repeats are kept.
        assertArrayEquals(new String[] {"a", "b.c", "a"}, BuildTree.extractVariables("{a}+{b.c}-{a}"));
        // A doubled-brace group yields no variable, and so does an unclosed brace in the next
        // case.
        assertArrayEquals(new String[] {"b"}, BuildTree.extractVariables("{{a}} {b}"));
        assertArrayEquals(new String[] {"a"}, BuildTree.extractVariables("{a} {b"));
    }

    /** A node list without a root gets a placeholder root; nodes with an unknown parent hang under the root. */
    @Test
    void billTreeLinking() {
        TreeNode orphan = new TreeNode("x", "a", "A");
        // Node a names parent x, which is not in the list, so the result is a placeholder root
        // with id "0".
        assertEquals("0", EntityTreeUtil.buildBillTree(List.of(orphan)).getId());
        TreeNode root = new TreeNode("", "r", "R");
        // Node r, whose parent is empty, becomes the root, and a hangs under it because its parent
        // x is unknown.
        assertEquals(List.of("a"), ids(EntityTreeUtil.buildBillTree(List.of(orphan, root))));
    }
}
