/*
 * Checks MetadataUtil's field pickers and a few lookups against two entity types read from
 * EntityMetadataCache. Each test builds combo items for a set of wanted base data ids and compares
 * the values, in order, and some captions. Other tests cover form field visibility, filter
 * columns, voucher fields and BuildHelper's entity and amount comparisons. The only shared state
 * is the two static entity types.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;

/** E1: field pickers over the voucher and over test_exprbill (item class, assistant and sub-entry fields). */
class MetadataUtilTest {
    /**
     * Read once per class. comparerEntity and formVisibleAndEntityFields compare with assertSame,
     * so they rely on the cache returning this same instance.
     */
    private static final MainEntityType VOUCHER = EntityMetadataCache.getDataEntityType("gl_voucher");
    private static final MainEntityType BILL = EntityMetadataCache.getDataEntityType("test_exprbill");

    private static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * A set drops duplicate ids and has no order, so no expectation can rest on the order of the
     * wanted types.
     */
    private static Set<String> ids(String... ids) {
        return new HashSet<>(List.of(ids));
    }

    /** The org fields of the voucher for a dimension mapping: blank first, header, then drilled fields. */
    @Test
    void orgFieldsOfVoucher() {
        // All three flags are true here. The calls below turn off the last flag, then the first
        // flag too, and the expected lists shrink from five values to three and then to two.
        List<ComboItem> items = MetadataUtil.buildPropComboItems(ids("bos_org"), VOUCHER, true, true, true);
        assertEquals(List.of("", "org", "entries.account.useorg", "entries.account.createorg", "accountbook.org"),
                values(items));
        // The header field's caption carries a qualifier before ".org". The drilled entry field at
        // index 3 is expected to have its dotted path as its caption.
        assertEquals("凭证.org", items.get(1).getCaption().getLocaleValue());
        assertEquals("entries.account.createorg", items.get(3).getCaption().getLocaleValue());
        // without searchSubEntrySubEntitySub the base data of an entry is not drilled
        assertEquals(List.of("", "org", "accountbook.org"),
                values(MetadataUtil.buildPropComboItems(ids("bos_org"), VOUCHER, true, true, false)));
        // With the first flag false as well, accountbook.org is no longer reached, so only the
        // blank item and the header org remain.
        assertEquals(List.of("", "org"),
                values(MetadataUtil.buildPropComboItems(ids("bos_org"), VOUCHER, false, true, false)));
    }

    /** V2: item class type paths (sibling, entry, root), sub-entries keep the layer, matches are not drilled. */
    @Test
    void fieldsV2() {
        // The V2 builder appends to a list the caller owns, so the list is cleared between calls
        // to keep the two results apart.
        List<ComboItem> items = new ArrayList<>();
        // Each item class field shows the field it reads its type from. item uses the sibling
        // itemtype, e.eitem uses e.etype in its own entry, and e.s.sitem in the sub-entry goes
        // back to the root's itemtype.
        MetadataUtil.buildPropComboItemsV2(items, ids("bd_currency"), BILL, BILL, 2, 1, null, null);
        assertEquals(List.of("currency", "item(bd_currency:itemtype)", "e.ecur", "e.eitem(bd_currency:e.etype)",
                "e.s.sitem(bd_currency:itemtype)"), values(items));
        assertEquals("Entry.EItem(币别)", items.get(3).getCaption().getLocaleValue());
        items.clear();
        // no wanted type: every type entity is drilled one layer deeper, entries use up a layer
        MetadataUtil.buildPropComboItemsV2(items, ids("bos_org"), BILL, BILL, 2, 1, "", "");
        // Only root fields produce matches here: item and asst each give createorg and useorg one
        // layer down.
        assertEquals(List.of("item(bd_accountview:itemtype).createorg", "item(bd_accountview:itemtype).useorg",
                "asst.createorg", "asst.useorg"), values(items));
    }

    @Test
    void itemClassAndAssistantFields() {
        // The builder returns a map keyed by type condition. Copying it into a TreeMap sorts the
        // keys, so the list comparison does not depend on the map's own order.
        Map<String, ComboItem> byType = new TreeMap<>(
                MetadataUtil.buildPropComboItemsByItemClass(ids("bd_currency"), BILL, null, null, false, true, false));
        assertEquals(List.of("e.etype==bd_currency", "itemtype==bd_currency"), new ArrayList<>(byType.keySet()));
        assertEquals("e.eitem", byType.get("e.etype==bd_currency").getValue());
        assertEquals("Bill.Item", byType.get("itemtype==bd_currency").getCaption().getLocaleValue());

        List<ComboItem> items = new ArrayList<>();
        // With 2 as the fourth argument, the entry's e.easst is found beside the root asst. With
        // 1, in the call below, only asst remains.
        MetadataUtil.buildAssistPropComboItems(items, ids("T1"), BILL, 2, 1, null, null);
        assertEquals(List.of("asst", "e.easst"), values(items));
        items.clear();
        MetadataUtil.buildAssistPropComboItems(items, ids("T1"), BILL, 1, 1, null, null);
        assertEquals(List.of("asst"), values(items));
    }

    @Test
    void formVisibleAndEntityFields() {
        // The visible setting comes back as comma-separated text, and null for a field the form
        // lacks.
        assertEquals("new,edit,view", MetadataUtil.getFormPropVisible("frm_recdatarule", "useorg"));
        assertNull(MetadataUtil.getFormPropVisible("frm_recdatarule", "nosuch"));

        // Filter columns follow the entity's field order, with the prefixes e. and e.s. for entry
        // and sub-entry fields. getVchFields gives the same fields by bare name in an unordered
        // set.
        assertEquals(List.of("billno", "amount", "currency", "itemtype", "item", "asst", "e.qty", "e.ecur", "e.etype",
                "e.eitem", "e.easst", "e.seq", "e.s.sqty", "e.s.sitem"),
                DapEntityTypeUtil.getFilterColumns(BILL).stream().map(c -> c.get("fieldName")).collect(Collectors.toList()));
        assertEquals(ids("billno", "amount", "currency", "itemtype", "item", "asst", "qty", "ecur", "etype", "eitem",
                "easst", "seq", "sqty", "sitem"), DapUtil.getVchFields(BILL));
        assertSame(VOUCHER, DapUtil.getEntityTypeByNumber(new StringBuilder("gl_voucher")));
        assertNull(DapUtil.getEntityTypeByNumber(null));
    }

    /** The deeper of two levels wins; a null side gives the other. */
    @Test
    void comparerEntity() {
        Map<String, EntityType> all = BILL.getAllEntities();
        EntityType e = all.get("e");
        EntityType s = all.get("s");
        assertSame(e, BuildHelper.ComparerEntity(BILL, e));
        assertSame(e, BuildHelper.ComparerEntity(e, BILL));
        assertSame(s, BuildHelper.ComparerEntity(e, s));
        assertSame(s, BuildHelper.ComparerEntity(s, e));
        assertSame(BILL, BuildHelper.ComparerEntity(null, BILL));
        assertSame(e, BuildHelper.ComparerEntity(e, null));
        // For two root entities, this call returns the second argument.
        assertSame(VOUCHER, BuildHelper.ComparerEntity(BILL, VOUCHER));
    }

    /** Amounts compare whatever their scale, and a null on either side counts as zero. */
    @Test
    void amountsCompareWithNullAsZero() {
        // BigDecimal.equals would reject 0.00 against 0.0 because their scales differ.
        assertTrue(BuildHelper.isEquals(new BigDecimal("0.00"), null));
        assertTrue(BuildHelper.isEquals(null, new BigDecimal("0.0")));
    }
}
