/*
 * Tests RelationServiceAdaptor. It covers the default tracker lookup, filtered by org, period,
 * source entity, a bill bit set and voucher ids, and how the service is chosen from the source
 * entity name. It also checks ARAP journals matched to tracker rows through the period's date
 * range. Finally it covers fixed asset card relations folded onto one card and the voucher pairs
 * of effective reversals.
 */
package kd.fi.frm.common.relation;

import static kd.fi.frm.common.relation.RelationData.bits;
import static kd.fi.frm.common.relation.RelationData.id;
import static kd.fi.frm.common.relation.RelationData.links;
import static kd.fi.frm.common.relation.RelationData.param;
import static kd.fi.frm.common.relation.RelationData.tracker;
import static kd.fi.frm.common.util.PlanData.day;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.FrmLogger;

class RelationServiceAdaptorTest {

    private final FrmLogger logger = new FrmLogger();

    @Test
    void r1TrackerRowsOfTheGivenBillsAndVouchers() {
        long org = id(), period = id();
        tracker(org, period, "ar_finarbill", 11, 101);
        tracker(org, period, "ar_finarbill", 12, 102);
        // Tracker rows that must not match: bill 13 is in another period, the next row has another
        // bill type, and the row after it has another org.
        tracker(org, id(), "ar_finarbill", 13, 103);
        tracker(org, period, "ar_busbill", 11, 104);
        tracker(id(), period, "ar_finarbill", 11, 105);
        RelationParam param = param("ar_finarbill", period, org);

        // Bits 11 and 13 pick the bills, but 13 lies in another period, so only 11>101 is left;
        // null voucher ids put no limit on the result.
        assertEquals(links(11, 101), links(RelationServiceAdaptor.getRelation(param, logger, bits(11, 13), null)));
        // an empty bit set limits no bill, the voucher ids do
        assertEquals(links(12, 102),
            links(RelationServiceAdaptor.getRelation(param, logger, bits(), Set.of(102L, 103L))));
    }

    @Test
    void serviceChosenBySourceEntity() {
        long org = id();
        // Matching ignores case ("CAS_BankJournal", "AP_journal"). A name that merely starts like
        // an ARAP journal ("ar_journalx") falls to the tracker service.
        assertInstanceOf(CASService.class, RelationServiceAdaptor.getRelationService(logger, param("CAS_BankJournal", 1, org)));
        assertInstanceOf(CASService.class, RelationServiceAdaptor.getRelationService(logger, param("cas_cashjournal", 1, org)));
        assertInstanceOf(ArapService.class, RelationServiceAdaptor.getRelationService(logger, param("AP_journal", 1, org)));
        assertInstanceOf(FaService.class, RelationServiceAdaptor.getRelationService(logger, param("fa_card_fin", 1, org)));
        assertInstanceOf(DaptrackerService.class, RelationServiceAdaptor.getRelationService(logger, param("ar_journalx", 1, org)));
    }

    @Test
    void arapJournalsOfThePeriodJoinTrackerBySourceBillAndType() {
        long org = id();
        // The period row carries a date range, and journals are picked by bizdate within it with
        // both ends included: March 1 and March 31 match, April 1 does not.
        long period = save("bd_period", "begindate", day(2024, 3, 1), "enddate", day(2024, 3, 31));
        long j1 = journal(org, day(2024, 3, 1), "ar_finarbill", 21);
        long j2 = journal(org, day(2024, 3, 31), "ar_receivedbill", 22);
        journal(org, day(2024, 4, 1), "ar_finarbill", 21);
        // Another org's journal inside the range is left out.
        journal(id(), day(2024, 3, 5), "ar_finarbill", 21);
        tracker(org, period, "ar_finarbill", 21, 201);
        tracker(org, period, "ar_receivedbill", 22, 202);
        // Bill 22 under type ar_finarbill does not join j2, whose source type is ar_receivedbill,
        // so the join needs both the bill id and the type to match.
        tracker(org, period, "ar_finarbill", 22, 203);

        DataSet ds = RelationServiceAdaptor.getRelation(param("ar_journal", period, org), logger, bits(), null);
        assertEquals(links(j1, 201, j2, 202), links(ds.copy()));
        // Each row's entity is the journal's source bill type, not ar_journal.
        assertEquals("ar_finarbill", ds.filter("id = " + j1).next().getString("entity"));
        assertEquals(links(j2, 202),
            links(RelationServiceAdaptor.getRelation(param("ar_journal", period, org), logger, bits(j2), null)));
    }

    @Test
    void faCardRelationsMovedToTheCardOfItsBusinessPeriod() {
        long org = id(), period = id();
        long first = card(org, "FA-1", period, period);
        // later shares number FA-1 with first; its own period differs, but its bizperiod is the
        // queried period. other has number FA-2.
        long later = card(org, "FA-1", id(), period);
        long other = card(org, "FA-2", period, period);
        tracker(org, period, "fa_card_fin", first, 301);
        tracker(org, period, "fa_card_fin", later, 302);
        tracker(org, period, "fa_card_fin", other, 303);

        RelationParam param = param("fa_card_fin", period, org);
        // later's relation is reported under first, the FA-1 card whose period is the queried one,
        // and other was not requested.
        assertEquals(links(first, 301, first, 302),
            links(RelationServiceAdaptor.getRelation(param, logger, bits(first, later), null)));
        // Unlike the default tracker lookup, an empty bit set here yields no rows.
        assertFalse(RelationServiceAdaptor.getRelation(param, logger, bits(), null).hasNext());
    }

    @Test
    void r3VoucherPairsOfEffectiveReversals() {
        long org = id();
        // The voucher helper takes isreverse, then hasreverse.
        long src = voucher(org, "0", "1"), target = voucher(org, "1", "0");
        long src2 = voucher(org, "0", "1"), outside = voucher(id(), "1", "0");
        long src3 = voucher(org, "0", "1"), target3 = voucher(org, "1", "0");
        long reversedReversal = voucher(org, "1", "1"), target4 = voucher(org, "1", "0");
        // A voucher with no reversal relation is never returned.
        voucher(org, "0", "0");
        save("gl_reverserelation", "srcentity", src, "targentity", target, "iseffective", true);
        save("gl_reverserelation", "srcentity", reversedReversal, "targentity", target4, "iseffective", true);
        save("gl_reverserelation", "srcentity", src2, "targentity", outside, "iseffective", true);
        // This relation is not effective, so src3 and target3 are dropped. src2 and outside are
        // missing too, and outside belongs to another org.
        save("gl_reverserelation", "srcentity", src3, "targentity", target3, "iseffective", false);

        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("org", "=", org)));
        // Both ends of each kept pair come back in one set, and reversedReversal is included even
        // though it is itself marked as reversed.
        assertEquals(Set.of(src, target, reversedReversal, target4), RelationServiceAdaptor.getReverRelation(logger, filters));
        // getReverRelation adds one filter to the caller's list, so it grows from one entry to
        // two; a reused list carries that extra filter.
        assertEquals(2, filters.size());
    }

    private static long journal(long org, Date bizdate, String srcType, long srcId) {
        return save("ar_journal", "org", org, "bizdate", bizdate, "sourcebilltype", srcType, "sourcebillid", srcId);
    }

    private static long card(long org, String number, long period, long bizPeriod) {
        return save("fa_card_fin", "org", org, "number", number, "period", period, "bizperiod", bizPeriod);
    }

    private static long voucher(long org, String isReverse, String hasReverse) {
        return save("gl_voucher", "org", org, "isreverse", isReverse, "hasreverse", hasReverse);
    }
}
