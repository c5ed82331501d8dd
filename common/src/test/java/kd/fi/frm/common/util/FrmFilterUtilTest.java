/*
 * Checks FrmFilterUtil on several tasks: splitting open-ended date and period filters into
 * segments, deciding when to split, turning a base-data restriction into a join through the pk
 * table that FrmPkTableUtil creates, and setting a sharding hint for an entity key. Date splits
 * and the join are run against seeded test_bill rows, so those assertions compare the bills
 * selected. Period splits are compared as filter text.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

class FrmFilterUtilTest {

    private static Date day(String d) {
        // Midnight of the given day, so each date compares as a whole day.
        return Timestamp.valueOf(d + " 00:00:00");
    }

    private static void bill(long id, long org, long customer, String date) {
        // Seeds a test_bill row with an org, a customer id and a business date.
        Rows.add("t_test_bill", "fid,forgid,fcustomerid,fbizdate", id, org, customer, day(date));
    }

    private static Set<Long> bills(QFilter... filters) {
        return QueryServiceHelper.query("test_bill", "id", filters).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /** A "date < start date" filter split into date segments, the placeholder on top or nested. */
    @Test
    void splitByDate() {
        bill(888001, 888100, 0, "2023-05-15");
        bill(888002, 888100, 0, "2023-09-15");
        bill(888003, 888100, 0, "2023-12-20");
        bill(888004, 888100, 0, "2024-01-10");
        List<Set<Long>> expected = List.of(Set.of(888003L), Set.of(888002L), Set.of(888001L));
        // con_startdate is tried both as the first and as the last term of the and.
        for (String expr : new String[] {"bizdate < con_startdate and org = 888100", "org = 888100 and bizdate < con_startdate"}) {
            List<QFilter[]> groups = new ArrayList<>();
            groups.add(new QFilter[] {QFilter.of(expr)});
            // With a three-month step between 2023-07-01 and 2024-01-01, each segment catches one
            // bill, newest first; 888004, dated after the start date, is in no segment.
            List<QFilter[]> split = FrmFilterUtil.getSplitFiltersByDate(groups, true, day("2024-01-01"), day("2023-07-01"), 3);
            assertEquals(expected, split.stream().map(FrmFilterUtilTest::bills).collect(Collectors.toList()));
            // With splitting off, the group's filter array is returned as the same object.
            assertSame(groups.get(0), FrmFilterUtil.getSplitFiltersByDate(groups, false, null, null, 3).get(0));
        }
    }

    /** When to split, decided by rule entry, direction, min date, step and the comparison on the placeholder. */
    @Test
    void needSplit() {
        SysParam p = new SysParam();
        p.setRuleEntryIdStr("5,6");
        p.setMinDate(day("2023-01-01"));
        p.setSplitStep(3);
        Date max = day("2024-01-01");
        BizDataTypeEnum close = BizDataTypeEnum.Close;
        assertTrue(FrmFilterUtil.needSplit(close, 5L, "bizdate < con_startdate", p, max));
        assertTrue(FrmFilterUtil.needSplit(close, 6L, "org = 1 and bizdate < con_startdate", p, max));
        // Each false case below changes one input from the first case: the operator, a literal
        // date in place of con_startdate, the data type, a rule entry outside 5,6, a max date
        // before the min date, and a zero step.
        assertFalse(FrmFilterUtil.needSplit(close, 5L, "bizdate <= con_startdate", p, max));
        assertFalse(FrmFilterUtil.needSplit(close, 5L, "bizdate < '2024-01-01'", p, max));
        assertFalse(FrmFilterUtil.needSplit(BizDataTypeEnum.Debit, 5L, "bizdate < con_startdate", p, max));
        assertFalse(FrmFilterUtil.needSplit(close, 7L, "bizdate < con_startdate", p, max));
        assertFalse(FrmFilterUtil.needSplit(close, 5L, "bizdate < con_startdate", p, day("2022-01-01")));
        p.setSplitStep(0);
        assertFalse(FrmFilterUtil.needSplit(close, 5L, "bizdate < con_startdate", p, max));
    }

    /** A "period < current" filter split into one filter per period down to the begin period, plus "< begin". */
    @Test
    void splitByPeriod() {
        SysParam p = new SysParam();
        p.setBeginPeriod(202311L);
        QFilter f = QFilter.of("org = 1 and period < 202402");
        // Year 2024, period 2 makes the current period 202402; one equality filter is built for
        // each earlier period down to the begin period 202311, plus period < 202311 for the rest.
        Set<String> split = FrmFilterUtil.getSplitPeriodFilter(true, f, p, 2024, 2).stream().map(QFilter::toString).collect(Collectors.toSet());
        assertEquals(Set.of("org = 1 AND period = 202401", "org = 1 AND period = 202312", "org = 1 AND period = 202311",
            "org = 1 AND period < 202311"), split);
        assertEquals(Set.of(f), FrmFilterUtil.getSplitPeriodFilter(false, f, p, 2024, 2));
        // When the current period is before or equal to the begin period 202311, the filter comes
        // back unchanged.
        assertEquals(Set.of(f), FrmFilterUtil.getSplitPeriodFilter(true, f, p, 2023, 10));
        assertEquals(Set.of(f), FrmFilterUtil.getSplitPeriodFilter(true, f, p, 2023, 11));
    }

    /** The pk table is created once per store, and base data restrictions join it. */
    @Test
    void pkTableJoin() {
        DBRoute route = DBRoute.of("fa");
        // The table is dropped first, so the fa call really creates it.
        DB.execute(route, "DROP TABLE IF EXISTS T_FRM_PKTABLE");
        assertEquals("业务系统：[fa]创建对账临时表成功。", FrmPkTableUtil.createPkTable(Set.of("fa")));
        // Right after creating the table for fa, asking for ar returns a different message and
        // creates nothing; an empty set returns a third message.
        assertEquals("业务系统：[ar]已存在对账临时表，无需创建。", FrmPkTableUtil.createPkTable(Set.of("ar")));
        assertEquals("创建对账临时表参数错误，请检查。", FrmPkTableUtil.createPkTable(new HashSet<>()));

        Rows.add("t_frm_pktable", "fid,ffunctionid,fdataid", 888001, 888, 888501);
        Rows.add("t_frm_pktable", "fid,ffunctionid,fdataid", 888002, 889, 888502);
        bill(888011, 888110, 888501, "2023-05-15");
        bill(888012, 888110, 888502, "2023-05-15");
        bill(888013, 888111, 888501, "2023-05-15");
        QFilter byNumber = new QFilter("org.number", "=", "x");
        List<QFilter> others = new ArrayList<>(Arrays.asList(new QFilter("org", "in", List.of(888110L)), byNumber));
        // The customer restriction becomes a join on pk-table rows of function 888, whose data id
        // 888501 matches bills 888011 and 888013; the org filter from others narrows this to
        // 888011.
        QFilter join = FrmFilterUtil.getPkTableFilter(new Tuple<>(null, new QFilter("customer", "in", List.of("pk_888"))), others,
            EntityMetadataCache.getDataEntityType("test_bill"));
        // The org filter is taken out of others and used in the join; the org.number filter stays
        // in the list.
        assertEquals(List.of(byNumber), others);
        assertEquals(Set.of(888011L), bills(join));
        // With no restriction tuple, null is returned.
        assertNull(FrmFilterUtil.getPkTableFilter(null, others, null));
    }

    /** Sharding hints by entity key. */
    @Test
    void shardingHint() {
        Date begin = day("2024-01-01");
        Date end = day("2024-01-31");
        FrmFilterUtil.createAndSetShardingHintContext("cal_costrecord_subentity", Set.of(7L), begin, end);
        // The cost-record sub-entity hints its table by cost account and by a book-date range.
        assertEquals("t_cal_calcostrecord[fcostaccountid in_range [7], fbookdate ge " + begin + ", fbookdate le " + end + "]",
            ShardingHintContext.get().toString());
        FrmFilterUtil.createAndSetShardingHintContext("cal_bal", Set.of(7L), begin, end);
        // cal_bal hints by cost account only.
        assertEquals("t_cal_bal[fcostaccountid in_range [7]]", ShardingHintContext.get().toString());
        FrmFilterUtil.createAndSetShardingHintContext("fa_card_fin", Set.of(8L), begin, end);
        // fa_card_fin sets no hint, so the context still holds the cal_bal one.
        assertEquals("t_cal_bal[fcostaccountid in_range [7]]", ShardingHintContext.get().toString());
    }
}
