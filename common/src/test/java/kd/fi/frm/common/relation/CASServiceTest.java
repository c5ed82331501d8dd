/*
 * Tests how the CAS relation service picks a relation type from each org's stored mode parameter,
 * and how bank journal rows are linked to vouchers under each type. Mode values "0" to "3" give
 * DAP, VCH, HAND and MIX. The journal test saves journals and tracker rows, then compares relation
 * rows as "sourcebillid>voucherid" strings.
 */
package kd.fi.frm.common.relation;

import static kd.fi.frm.common.relation.RelationData.bits;
import static kd.fi.frm.common.relation.RelationData.casMode;
import static kd.fi.frm.common.relation.RelationData.id;
import static kd.fi.frm.common.relation.RelationData.links;
import static kd.fi.frm.common.relation.RelationData.param;
import static kd.fi.frm.common.relation.RelationData.tracker;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.frm.common.model.FrmLogger;

class CASServiceTest {

    /**
     * A plain FrmLogger that every call shares; these tests never read its output.
     */
    private final FrmLogger logger = new FrmLogger();

    @Test
    void r2FirstOrgWithAKnownModeDecides() {
        // unknown gets a value that maps to no type, and none gets no stored value at all.
        long dap = id(), unknown = id(), none = id();
        casMode(dap, "0");
        casMode(unknown, "7");
        CASService service = new CASService(logger, param("cas_bankjournal", 1, dap));
        // Orgs are checked in insertion order, so unknown's "7" is passed over and dap's "0"
        // decides DAP.
        assertEquals(RelationTypeEnum.DAP, service.getRelationType(orgs(unknown, dap)));
        // a missing value counts as VCH and ends the search
        assertEquals(RelationTypeEnum.VCH, service.getRelationType(orgs(none, dap)));
        // With no orgs at all, the type falls back to VCH.
        assertEquals(RelationTypeEnum.VCH, service.getRelationType(orgs()));
    }

    @Test
    void modeValues() {
        long vch = id(), hand = id(), mix = id();
        casMode(vch, "1");
        casMode(hand, "2");
        casMode(mix, "3");
        CASService service = new CASService(logger, param("cas_bankjournal", 1, vch));
        assertEquals(RelationTypeEnum.VCH, service.getRelationType(orgs(vch)));
        assertEquals(RelationTypeEnum.HAND, service.getRelationType(orgs(hand)));
        assertEquals(RelationTypeEnum.MIX, service.getRelationType(orgs(mix)));
    }

    @Test
    void r1JournalRelationsByMode() {
        long org = id(), period = id(), vch = id();
        // direct points straight at a voucher, while paid and received point at bills that reach
        // vouchers only through tracker rows.
        long direct = journal(org, period, "gl_voucher", vch);
        long paid = journal(org, period, "cas_paybill_cash", 41);
        long received = journal(org, period, "cas_recbill", 42);
        // This row has the same bill as received but another period, so the period filter drops
        // it.
        journal(org, id(), "cas_recbill", 42);
        // Neither this journal nor its tracker row ever shows up in a result below, even though
        // voucher 403 is in vchIds.
        journal(org, period, "cas_paybill_synonym", 43);
        tracker(org, period, "cas_paybill", 41, 401);
        tracker(org, period, "cas_recbill", 42, 402);
        // Voucher 409 is not in vchIds, so this second tracker row for bill 42 is left out.
        tracker(org, period, "cas_recbill", 42, 409);
        tracker(org, period, "cas_paybill_synonym", 43, 403);
        Set<Long> vchIds = Set.of(vch, 401L, 402L, 403L);
        // Mode "3" makes getRelation resolve MIX and record it on param.
        casMode(org, "3");

        RelationParam param = param("cas_bankjournal", period, org);
        // The MIX result joins the direct voucher links with the tracker links, and every row is
        // tagged with the journal entity. copy() is needed because links() reads the data set
        // through.
        DataSet mixed = RelationServiceAdaptor.getRelation(param, logger, bits(), vchIds);
        assertEquals(RelationTypeEnum.MIX, param.getRelationType());
        assertEquals(links(direct, vch, paid, 401, received, 402), links(mixed.copy()));
        for (Row row : mixed) {
            assertEquals("cas_bankjournal", row.getString("entity"));
        }

        CASService service = new CASService(logger, param);
        // Setting the type by hand on the same param selects one half: VCH keeps only journals
        // whose source is a voucher, and DAP keeps only the tracker-based links.
        param.setRelationType(RelationTypeEnum.VCH);
        assertEquals(links(direct, vch), links(service.getRelation(param, bits(), vchIds)));
        param.setRelationType(RelationTypeEnum.DAP);
        assertEquals(links(paid, 401, received, 402), links(service.getRelation(param, bits(), vchIds)));
    }

    private static long journal(long org, long period, String srcType, long srcId) {
        // Saves a bank journal row and returns its generated id.
        return save("cas_bankjournal", "org", org, "period", period, "sourcebilltype", srcType,
            "sourcebillid", srcId);
    }

    /**
     * A LinkedHashSet keeps the argument order, which the first-known-mode rule depends on.
     */
    private static Set<Long> orgs(Long... ids) {
        return new LinkedHashSet<>(List.of(ids));
    }
}
