/*
 * Tests value handles and modes built from expressions over test_exprbill with one shared context.
 * The first test saves a bill with two entry rows, selects each variable's full field path under
 * an alias and evaluates an amount formula per row, then evaluates condition and source field
 * handles on the queried header. The other tests cover blank and unknown expressions, merging
 * variable lists, syntax and type errors, and function calls.
 */
package kd.fi.frm.common.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.frm.common.builder.getvaluemode.FormulaMode;
import kd.fi.frm.common.builder.getvaluemode.FormulaVariableMode;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.frm.common.builder.getvaluemode.UnknownVariableMode;
import kd.fi.frm.common.util.BuildHelper;
import kd.fi.frm.common.util.PlanData;

/** E3: expressions compiled against test_exprbill and evaluated on query rows and bills. */
class GetValueHandleTest {
    /**
     * Static and shared by every test; the static block sets its source entity type before any
     * handle is built from it.
     */
    private static final SingleTaskContext CTX = new SingleTaskContext();

    static {
        CTX.setSrcEntityType(EntityMetadataCache.getDataEntityType("test_exprbill"));
    }

    /**
     * Compares numbers regardless of scale, so both 12.00 and 12 give "12".
     */
    private static String plain(Object value) {
        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
    }

    private static DynamicObject bill(Object... kv) {
        return PlanData.obj("test_exprbill", kv);
    }

    /** As the detail query does it: each variable's full field path is selected, the formula runs per row. */
    @Test
    void amountOnRowsAndConditionOnBill() {
        long cur = PlanData.save("bd_currency", "number", "XC1");
        DynamicObject bill = bill("billno", "B1", "amount", new BigDecimal("10"), "currency_id", cur);
        PlanData.row(bill, "e", "qty", new BigDecimal("1"));
        PlanData.row(bill, "e", "qty", new BigDecimal("2"));
        QFilter[] byId = {new QFilter("id", "=", PlanData.save(bill))};

        AmountGetHandle amount = new AmountGetHandle(CTX, "amount + qty * 2");
        // Each variable gets an alias v0, v1, and so on in order; dic maps the variable text to
        // its alias so GetVchFldValue can find the value in the row.
        StringBuilder select = new StringBuilder("id");
        Map<String, String> dic = new HashMap<>();
        for (IVariableMode var : amount.getVars()) {
            String alias = "v" + dic.size();
            select.append(", ").append(((SourceBillFieldMode) var).getFullPropName()).append(' ').append(alias);
            dic.put(var.getVar(), alias);
        }
        List<String> values = new ArrayList<>();
        // Ordered by e.qty, so the rows come back as qty 1 then 2: 10 + 1*2 = 12 and 10 + 2*2 =
        // 14.
        try (DataSet ds = QueryServiceHelper.queryDataSet("t", "test_exprbill", select.toString(), byId, "e.qty")) {
            for (Row row : ds) {
                values.add(plain(amount.GetVchFldValue(row, dic)));
            }
        }
        assertEquals(List.of("12", "14"), values);

        DynamicObject head = QueryServiceHelper.queryOne("test_exprbill", "billno, amount, currency.number", byId);
        // props maps each property name of the queried header to its property, which the value
        // modes are given with the object.
        Map<String, DynamicProperty> props = new HashMap<>();
        for (IDataEntityProperty p : head.getDataEntityType().getProperties()) {
            props.put(p.getName(), (DynamicProperty) p);
        }
        assertEquals(true, new ConditionGetHandle(CTX, "billno = 'B1' && amount > 5 && currency.number = 'XC1'", false)
                .getValueMode().GetValue(props, head, null));
        // The currency number is XC1, so the inequality evaluates to false.
        assertEquals(false, new ConditionGetHandle(CTX, "currency.number <> 'XC1'", true).getValueMode().GetValue(props, head, null));
        assertEquals("XC1", new SourceFieldGetHandle<>(CTX, "currency.number", null).getValueMode().GetValue(props, head, null));
    }

    /** Blank expressions give the default; unknown names stay variables but are not selected source fields. */
    @Test
    void blankUnknownAndVarLists() {
        // A blank condition yields true even with a null row and map, so callers need no separate
        // case for an absent condition.
        ConditionGetHandle none = new ConditionGetHandle(CTX, " ", true);
        assertEquals("(无条件)", none.getDescription());
        assertEquals(true, none.GetVchFldValue(null, null));
        assertTrue(none.getVars().isEmpty());
        // With a null expression, the handle returns the default it was given, here "x".
        assertEquals("x", new SourceFieldGetHandle<>(CTX, null, "x").GetVchFldValue(null, null));

        // nosuch is not a field of the entity, so its variable becomes an UnknownVariableMode;
        // evaluated with amount = 3, the result is still 3.
        FormulaGetHandle<Object> f = new FormulaGetHandle<>(CTX, "amount + nosuch.x", null);
        List<IVariableMode> vars = f.getVars();
        assertEquals(UnknownVariableMode.class, vars.get(1).getClass());
        assertEquals("3", plain(f.getValueMode().GetValue(Map.of(), bill("amount", new BigDecimal("3")), null)));

        Map<String, IVariableMode> selected = new LinkedHashMap<>();
        // The list is keyed by variable text, and the entry added first is kept: amount arriving
        // again from the map does not replace vars.get(0), and the unknown variable is not added.
        BuildHelper.AddVarsToFldList(selected, vars);
        IVariableMode sqty = new SourceFieldGetHandle<>(CTX, "sqty", null).getVars().get(0);
        BuildHelper.AddVarsToFldList(selected, Map.of("a", new AmountGetHandle(CTX, "amount").getVars().get(0), "s", sqty));
        assertEquals(List.of("amount", "sqty"), new ArrayList<>(selected.keySet()));
        assertSame(vars.get(0), selected.get("amount"));
        // sqty lies two entry levels down, so its full path is e.s.sqty.
        assertEquals("e.s.sqty", ((SourceBillFieldMode) sqty).getFullPropName());
    }

    @Test
    void formulaErrorsAndFunctions() {
        // An incomplete formula fails when the handle is built, and the message starts with the
        // expression text.
        KDBizException e = assertThrows(KDBizException.class, () -> new AmountGetHandle(CTX, "amount +"));
        assertTrue(e.getMessage().startsWith("amount +"));
        // A text field in arithmetic passes construction but fails when evaluated.
        FormulaMode<Object> text = new FormulaMode<>(CTX, "billno * 2");
        assertThrows(KDBizException.class, () -> text.GetValue(Map.of(), bill("billno", "B1"), null));

        // isFunCall finds a call even inside brackets; plain brackets alone do not count.
        assertTrue(new FormulaMode<>(CTX, "amount + (1 + ABS(qty))").isFunCall());
        assertFalse(new FormulaMode<>(CTX, "amount + (1 - qty)").isFunCall());
        FormulaVariableMode<Object> var = new FormulaVariableMode<>(CTX, "ROUND(amount * 2, 0)");
        // 4.4 * 2 = 8.8, which rounded to 0 places gives 9.
        assertEquals("9", plain(var.GetValue(Map.of(), bill("amount", new BigDecimal("4.4")), null)));
    }
}
