/*
 * Static helpers shared by the relation tests. They save tracker rows, app parameter rows and
 * related rows through PlanData.save, and build a RelationParam and a bit set of ids. They also
 * turn relation rows or id pairs into sorted "bill>voucher" strings so that results compare as
 * sets.
 */
package kd.fi.frm.common.relation;

import static kd.fi.frm.common.util.PlanData.save;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.db.DB;

/** Rows for the relation tests, saved into the stand-in's store. */
final class RelationData {

    private RelationData() {
    }

    static long id() {
        // Fresh global ids keep each test's orgs and periods apart from rows saved by other tests.
        return DB.genGlobalLongId();
    }

    static long tracker(long org, long period, String billType, long billId, long vchId) {
        // A bos_entityobject row keyed by the bill type itself is saved alongside each tracker
        // row.
        save("bos_entityobject", "id", billType, "number", billType);
        // Returns the tracker row's id; voucherid is the link that relation lookups report for the
        // bill.
        return save("ai_daptracker", "org", org, "period", period, "billtype", billType,
            "sourcebillid", billId, "voucherid", vchId);
    }

    /** Stores the CAS relation mode parameter (cs105) of an org. */
    static void casMode(long org, String value) {
        save("bos_appparam", "appid", "d2bb1733000000ac", "viewtype", "08", "orgid", org, "actbookid", 0L,
            "paramkey", "cs105", "paramvalue", value);
    }

    static RelationParam param(String entity, long period, Long... orgs) {
        RelationParam param = new RelationParam();
        param.setSourceEntity(entity);
        param.setPeriodId(period);
        // The orgs keep their argument order, which CASService's first-known-mode search relies
        // on.
        param.setBizOrgIds(new java.util.LinkedHashSet<>(Arrays.asList(orgs)));
        return param;
    }

    static LongBitSet bits(long... ids) {
        LongBitSet set = BitSetFactory.createLong();
        for (long id : ids) {
            set.set(id);
        }
        return set;
    }

    /** Relation rows as "sourcebillid>voucherid". */
    static Set<String> links(DataSet ds) {
        Set<String> links = new TreeSet<>();
        for (Row row : ds) {
            // The TreeSet sorts its entries and drops duplicates, so two rows with the same bill
            // and voucher count once.
            links.add(row.getLong("sourcebillid") + ">" + row.getLong("voucherid"));
        }
        return links;
    }

    static Set<String> links(long... billVch) {
        Set<String> links = new TreeSet<>();
        // Arguments are read in pairs, bill then voucher, so an odd count indexes past the end.
        for (int i = 0; i < billVch.length; i += 2) {
            links.add(billVch[i] + ">" + billVch[i + 1]);
        }
        return links;
    }
}
