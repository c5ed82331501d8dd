/*
 * Checks the text that TraceOQLUtil writes to standard error for a debit rule entry. It captures
 * that stream around two trace calls and compares it with the expected log lines.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

class TraceOQLUtilTest {

    /** L1: the traced statement skips null filters and brackets nested ones; without preview only the header. */
    @Test
    void traceWritesTheQueryOfARuleEntry() {
        BizDataSourceConfig cfg = new BizDataSourceConfig();
        cfg.setType(BizDataTypeEnum.Debit);
        cfg.setRuleEntryId(5L);
        QFilter[] filters = {null, new QFilter("org", "=", 1L), new QFilter("a", "=", 2).or(new QFilter("b", "=", 3))};
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every line the calls print reach the buffer before it is read, and the
        // finally block puts the original stream back even when a call throws.
        System.setErr(new PrintStream(out, true));
        try {
            TraceOQLUtil.trace("ar_finarbill", cfg, "id,billno", filters, "billno", -1);
            TraceOQLUtil.traceSql("ar_finarbill", cfg, "id", filters, null, 10, false);
        } finally {
            System.setErr(err);
        }
        // The header line ends with a literal CRLF on every platform, while each logged entry ends
        // with System.lineSeparator().
        String head = "INFO kd.fi.frm.common.util.TraceOQLUtil - 对账取业务数据SQL:查询实体(ar_finarbill,取值类型:借方金额,取数规则分录ID:5)\r\n";
        // The select list comes from "id,billno" and the ORDER BY from the sort argument billno;
        // the second call, traceSql with false, leaves an empty line after its header.
        assertEquals(head + "SELECT id,billno FROM ar_finarbill WHERE org = 1 AND (a = 2 OR b = 3) ORDER BY billno"
                + System.lineSeparator() + head + System.lineSeparator(), out.toString());
    }
}
