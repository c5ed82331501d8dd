/*
 * Checks that the bill parameter built for the data-rule form from a picker view copies every
 * custom parameter of the picker, adds the operate, preset and dataRuleF7Flag entries, and opens
 * in a main new tab with rights; a second call with preset false and no status yields an add-new
 * status.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;

class ReconciliactionConfigUtilTest {

    /** L2: the data-rule bill opened from its picker carries the picker's parameters. */
    @Test
    void dataRuleBillTakesThePickersParameters() {
        // The picker's values mix plain strings, a JSON text and a long, so the copy is checked
        // across several value types.
        FormShowParameter picker = new FormShowParameter();
        picker.setCustomParam("amountTypeIdNameCol", "{\"1\":\"amt\"}");
        picker.setCustomParam("amountTypeDims", "[\"org\"]");
        picker.setCustomParam("bizAppId", "ar");
        picker.setCustomParam("bizAppName", "应收");
        picker.setCustomParam("useorg", 100L);
        FormView view = new FormView(picker);

        BillShowParameter bill = ReconciliactionConfigUtil.buildBillShowParameter(view, true, OperationStatus.EDIT, "edit");
        // The expected map starts as a copy of the picker's parameters, so the equality fails if
        // the bill drops or alters one, or adds a key beyond the three put below.
        Map<String, Object> expected = new HashMap<>(picker.getCustomParams());
        expected.put("operate", "edit");
        expected.put("preset", true);
        expected.put("dataRuleF7Flag", true);
        assertEquals(expected, bill.getCustomParams());
        assertEquals("frm_recdatarule", bill.getFormId());
        assertSame(OperationStatus.EDIT, bill.getStatus());
        assertSame(ShowType.MainNewTabPage, bill.getOpenStyle().getShowType());
        assertTrue(bill.isHasRight());
        assertSame(OperationStatus.ADDNEW,
                ReconciliactionConfigUtil.buildBillShowParameter(view, false, null, "addnew").getStatus());
    }
}
