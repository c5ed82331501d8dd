/*
 * Exercises the lookup helpers of ReconciliationUtil, plus a few of DapUtil and FaBillParamUtils,
 * against rows saved through PlanData. Coverage runs from base data trees and versions by master
 * id, leaf accounts valid in a period and business or accounting orgs, through display names,
 * assist filter merging and small conversions, to system parameters read into a run model. Each
 * test saves its own rows with distinct ids and numbers and asserts exact sets or maps, so extra
 * or missing items fail.
 */
package kd.fi.frm.common.util;

import static kd.fi.frm.common.util.PlanData.day;
import static kd.fi.frm.common.util.PlanData.mul;
import static kd.fi.frm.common.util.PlanData.obj;
import static kd.fi.frm.common.util.PlanData.row;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;

class ReconciliationUtilTest {
    /**
     * ORG and TABLE are the using org and account table of every account built by account(), and
     * ORG is also the org of the app parameters.
     */
    private static final long ORG = 778100, TABLE = 778300;

    private static long node(long group, long parent, boolean leaf, long masterId) {
        // The parent is 0 for a root; the master id ties versions of one item together.
        return save("bos_assistantdata_detail", "group", group, "parent", parent, "isleaf", leaf, "masterid", masterId);
    }

    /** Subtrees, leaves and all versions of base data by master id. */
    @Test
    void treesAndMasterIds() {
        long group = save("bos_assistantdatagroup", "number", "G78");
        long root = node(group, 0, false, 778001), mid = node(group, root, false, 778002);
        // leaf2v2 is another version of leaf2 (same master id 778004) saved as a root, so it lies
        // outside root's subtree but is found by master id.
        long leaf = node(group, mid, true, 778003), leaf2 = node(group, root, true, 778004), leaf2v2 = node(group, 0, true, 778004);
        // Assist keys are 2. plus the group id; base data entities are keyed 1. plus the entity,
        // as the bos_org calls show.
        String key = "2." + group;
        // The subtree includes root itself and every descendant down to leaf, but not leaf2v2.
        assertEquals(Set.of(root, mid, leaf, leaf2), ReconciliationUtil.queryAssistAllSubDatas(key, Set.of(root)));
        // For bos_org the given ids come back unchanged.
        assertEquals(Set.of(5L), ReconciliationUtil.queryAssistAllSubDatas("1.bos_org", Set.of(5L)));
        // Each given id maps to its leaves: root to leaf and leaf2, a leaf to itself, and the
        // unknown 778999 gets no entry.
        assertEquals(Map.of(root, Set.of(leaf, leaf2), leaf2v2, Set.of(leaf2v2)),
                ReconciliationUtil.getLeafs("bos_assistantdata_detail", Set.of(root, leaf2v2, 778999L)));
        // getAllByMasterId accepts either a version id or the master id and returns every version.
        assertEquals(Set.of(leaf2, leaf2v2), ReconciliationUtil.getAllByMasterId(key, Set.of(leaf2)));
        assertEquals(Set.of(leaf2, leaf2v2), ReconciliationUtil.getAllByMasterId(key, Set.of(778004L)));
        // Master ids come in as strings per key; bos_org with 0 comes back as 0.
        assertEquals(Map.of(key, Set.of(leaf2, leaf2v2), "1.bos_org", Set.of(0L)),
                ReconciliationUtil.getIdByMasterId(Map.of(key, Set.of("778004"), "1.bos_org", Set.of(0L))));
        assertEquals(778004L, ReconciliationUtil.getBaseDataIdAndMasterIdMap("bos_assistantdata_detail", String.valueOf(leaf2v2)));
        // An id that is not a number gives 0 instead of failing.
        assertEquals(0L, ReconciliationUtil.getBaseDataIdAndMasterIdMap("bos_assistantdata_detail", "x"));

        long acct = save("bd_accountview", "masterid", 778005L), acct2 = save("bd_accountview", "masterid", 778005L);
        assertEquals(Set.of(acct, acct2), ReconciliationUtil.getAccountIdByMasterId(Set.of(778005L)));
        // null gives an empty set.
        assertEquals(Set.of(), ReconciliationUtil.getAccountIdByMasterId(null));
    }

    private static long account(String longNumber, long masterId, boolean leaf) {
        return save("bd_accountview", "longnumber", longNumber, "masterid", masterId, "isleaf", leaf, "accounttable", TABLE,
                "useorg", ORG, "startdate", day(2000, 1, 1), "enddate", day(2100, 1, 1));
    }

    /** The leaf accounts under given accounts valid in the period, with every version of them. */
    @Test
    void leafAccounts() {
        long period = save("bd_period", "enddate", day(2024, 6, 30));
        long parent = account("7801", 778101, false), leaf = account("7801_01", 778102, true);
        // other's long number starts with 7801 but has no separator after it, and must not be
        // taken for a child of 7801.
        long leaf2 = account("7801_02", 778103, true), other = account("78010", 778104, true);
        // oldLeaf shares leaf's long number and master id but has no table, org or validity;
        // getDetailAccountId still returns it as a version of a valid leaf.
        long oldLeaf = save("bd_accountview", "longnumber", "7801_01", "masterid", 778102L, "isleaf", true);
        long parent2 = account("7802", 778105, false), leaf3 = account("7802_01", 778106, true);
        Set<Long> ids = new HashSet<>(), masterIds = new HashSet<>();
        // Results go into the two sets passed in: ids of every version of the leaves, and the
        // master ids of the valid leaves.
        ReconciliationUtil.getDetailAccountId(ORG, TABLE, period, Set.of(parent), ids, masterIds);
        assertEquals(Set.of(leaf, leaf2, oldLeaf), ids);
        assertEquals(Set.of(778102L, 778103L), masterIds);

        ids.clear();
        Map<Long, Integer> dc = new HashMap<>();
        // Over two parents the leaves of both are gathered; unlike getDetailAccountId above, the
        // expected ids hold no oldLeaf.
        ReconciliationUtil.initAccountInfo(ORG, TABLE, period, Set.of(parent, parent2), ids, new HashSet<>(), dc);
        assertEquals(Set.of(leaf, leaf2, leaf3), ids);
        assertFalse(ids.contains(other));
    }

    /** The business orgs of accounting orgs, and the accounting orgs of a business org. */
    @Test
    void businessOrgsOfAccountingOrgs() {
        long acctOrg = 778201, bizOrg = 778202, delegated = 778203, bookType = 778204;
        DynamicObject sys = obj("bd_accountingsys");
        // The accounting system maps business org bizOrg to accounting org acctOrg.
        row(sys, "bizorgentry", "bizorg", bizOrg, "bizacctorg", acctOrg);
        long sysId = save(sys);
        // An enabled book of acctOrg under bookType, tied to that system, is what getBizOrgIds is
        // given to work from.
        save("gl_accountbook", "org", acctOrg, "bookstype", bookType, "accountingsys", sysId, "enable", "1", "isbizunit", true);
        long toAcct = save("bos_org_typerelation", "totype", "10");
        // delegated is linked to acctOrg only through this relation row; the asserts show it
        // counts in both directions.
        save("bos_org_orgrelation", "fromorg", delegated, "toorg", acctOrg, "typerelation", toAcct);

        // The accounting org lists itself, the system's business org and the related org.
        assertEquals(Map.of(acctOrg, Set.of(acctOrg, bizOrg, delegated)), ReconciliationUtil.getBizOrgIds(Set.of(acctOrg), bookType));
        // An org without a book gives null, not an empty map.
        assertNull(ReconciliationUtil.getBizOrgIds(Set.of(778299L), bookType));
        // DapUtil goes the other way, from a business or related org to its accounting org; an
        // unknown org gives an empty set.
        assertEquals(Set.of(acctOrg), DapUtil.getAcctOrgIncludeSelf(bizOrg));
        assertEquals(Set.of(acctOrg), DapUtil.getAcctOrgIncludeSelf(delegated));
        assertEquals(Set.of(), DapUtil.getAcctOrgIncludeSelf(778299L));
    }

    /** Names of assist types and of assist values as the dimension display setting asks; flex fields to assist keys. */
    @Test
    void displayNamesAndFlexMap() {
        save("bos_entityobject", "id", "778ent", "number", "bos_org", "name", "Org");
        long group = save("bos_assistantdatagroup", "number", "G79", "name", "Colour");
        long org = save("bos_org", "number", "O79", "name", "East", "masterid", 778301L);
        long red = save("bos_assistantdata_detail", "group", group, "name", "Red", "masterid", 778302L);
        // With this enabled setting for bos_org, org values show as number and name, while assist
        // values without a setting show the name alone.
        save("frm_rec_dimconfig", "recdimension", "bos_org", "recdimshowtype", "C", "enable", "1");
        assertEquals(Map.of("1.bos_org", "Org", "2." + group, "Colour"),
                ReconciliationUtil.queryAssistEntityName(Set.of("1.bos_org", "2." + group)));
        // Ids are master ids; 0 is left out, and each found value is keyed by both its master id
        // and its version id, as strings.
        Map<String, Set<Long>> ids = Map.of("1.bos_org", new HashSet<>(Set.of(778301L, 0L)), "2." + group, new HashSet<>(Set.of(778302L)));
        assertEquals(Map.of("1.bos_org", Map.of("778301", "O79 East", String.valueOf(org), "O79 East"),
                "2." + group, Map.of("778302", "Red", String.valueOf(red), "Red")), ReconciliationUtil.getBaseDataName(ids));

        // A flex field of value type 2 maps to the assist key of its group; a flex field with no
        // row maps to itself.
        save("bd_asstacttype", "flexfield", "f7801", "valuetype", "2", "assistanttype", group);
        Map<String, String> flex = ReconciliationUtil.getFlexMap(Set.of("f7801", "f7899"), null);
        assertEquals("2." + group, flex.get("f7801"));
        assertEquals("f7899", flex.get("f7899"));
    }

    /** Merging plan and business assist filters, and the small helpers. */
    @Test
    void mergeAssistFiltersAndHelpers() {
        // a keeps only 1 because its business values hold something besides 0; b, 0 on both sides,
        // stays 0; c, only in the business text, is taken as is.
        Map<String, Set<Object>> merged = ReconciliationUtil.mergeAssistStr("{\"a\":[\"0\"],\"b\":[\"0\"]}",
                "{\"a\":[\"0\",\"1\"],\"b\":[\"0\"],\"c\":[\"2\"]}");
        assertEquals(Map.of("a", Set.of("1"), "b", Set.of("0"), "c", Set.of("2")), merged);

        Map<String, Set<Long>> query = new HashMap<>();
        // a intersects to 2; b, whose first set is 0, keeps 0; c, absent from the second map,
        // keeps 5; the result goes into query and true is returned.
        assertTrue(ReconciliationUtil.mergeAssist(Map.of("a", new HashSet<>(Set.of(1L, 2L)), "b", Set.of(0L), "c", Set.of(5L)),
                Map.of("a", Set.of(2L, 3L), "b", Set.of(4L)), query));
        assertEquals(Map.of("a", Set.of(2L), "b", Set.of(0L), "c", Set.of(5L)), query);
        // An empty intersection, or an empty second set, returns false.
        assertFalse(ReconciliationUtil.mergeAssist(Map.of("a", new HashSet<>(Set.of(1L))), Map.of("a", Set.of(3L)), new HashMap<>()));
        assertFalse(ReconciliationUtil.mergeAssist(Map.of("a", Set.of(1L)), Map.of("a", Set.of()), new HashMap<>()));

        // The JSON is a header row of keys followed by one row per combination; values are
        // gathered per column, so 7 appears once.
        assertEquals(Map.of("1.m", Set.of(5L, 6L), "1.bos_org", Set.of(7L)),
                ReconciliationUtil.getBizAssistMap("[[\"1.m\",\"1.bos_org\"],[5,7],[6,7]]"));
        // Debit is 1, credit -1 and empty 0; going back, -1 gives CREDIT and the unmatched 2 gives
        // EMPTY.
        assertEquals(BigDecimal.ONE, ReconciliationUtil.getBalanceDc(BalanceDcEnum.DEBIT));
        assertEquals(new BigDecimal(-1), ReconciliationUtil.getBalanceDc(BalanceDcEnum.CREDIT));
        assertEquals(BigDecimal.ZERO, ReconciliationUtil.getBalanceDc(BalanceDcEnum.EMPTY));
        assertSame(BalanceDcEnum.CREDIT, ReconciliationUtil.getBalanceDc(-1));
        assertSame(BalanceDcEnum.EMPTY, ReconciliationUtil.getBalanceDc(2));
        // Only names inside leafid[...] are taken; leaf[c] does not match.
        assertEquals(Set.of("a", "b"), ReconciliationUtil.resolveExpression("leafid[a] and leafid[b] and leaf[c]",
                ReconciliationUtil.REGX_AI_LEAFIDPATTERM));
        // A malformed pattern surfaces as KDException.
        assertThrows(KDException.class, () -> ReconciliationUtil.resolveExpression("x", "(("));
        FrmLogger logger = ReconciliationUtil.initFrmLoggerCache(new FrmLogger());
        // The second call returns the logger cached by the first, not its own argument.
        assertSame(logger, ReconciliationUtil.initFrmLoggerCache(new FrmLogger()));

        save("bos_devportal_bizapp", "id", "778app", "deploystatus", "2");
        save("bos_entityobject", "id", "778bill", "modeltype", "BillFormModel", "voucher", true, "bizappid", "778app");
        save("bos_entityobject", "id", "778list", "modeltype", "ListModel", "voucher", true, "bizappid", "778app");
        assertTrue(ReconciliationUtil.getAppIds().contains("778app"));

        DynamicObject plan = obj("frm_reconciliation_scheme");
        DynamicObject acctRow = row(plan, "modularentryentity");
        // The list keeps order and duplicates; the sets below drop them.
        mul(acctRow, "amounttype", 3L, 1L, 3L);
        row(acctRow, "acctassistentry", "assistvalue", 9L);
        assertEquals(List.of(3L, 1L, 3L), ReconciliationUtil.getBaseDataIdList(acctRow.getDynamicObjectCollection("amounttype")));
        assertEquals(Set.of(1L, 3L), ReconciliationUtil.getLongBaseDataIdSet(acctRow.getDynamicObjectCollection("amounttype")));
        // With "1" the ids come from multi base data rows, with "2" from the assistvalue of entry
        // rows.
        assertEquals(Set.of(1L, 3L), ReconciliationUtil.getBaseDataIdSet(acctRow.getDynamicObjectCollection("amounttype"), "1"));
        assertEquals(Set.of(9L), ReconciliationUtil.getBaseDataIdSet(acctRow.getDynamicObjectCollection("acctassistentry"), "2"));

        String dump = ReconciliationUtil.dumpDataSet(QueryServiceHelper.queryDataSet("t", "bos_devportal_bizapp", "id,deploystatus",
                new QFilter("id", "=", "778app").toArray(), null));
        // The header and each row end with a comma and CRLF.
        assertEquals("id,deploystatus,\r\n778app,2,\r\n", dump);
    }

    private static void appParam(String key, String value) {
        save("bos_appparam", "appid", SystemParamHelper.FRM_APP_ID, "viewtype", "10", "orgid", ORG, "paramkey", key,
                "paramvalue", value);
    }

    /** The module's system parameters of the org into the run model, MQ on for the apps listed. */
    @Test
    void systemParametersIntoRunModel() throws Exception {
        // Values are stored as JSON text: strings quoted, the number bare.
        appParam("ruleid", "\"5,6\"");
        appParam("beginyear", "\"2024-02-01\"");
        appParam("daterange", "3");
        appParam("enablebiz", "\"ap,ar\"");
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setOrgIds(Set.of(ORG));
        ReconciliationUtil.initSysParam(model, "ar");
        assertEquals("5,6", model.getSysParam().getRuleEntryIdStr());
        assertEquals(day(2024, 2, 1), model.getSysParam().getMinDate());
        assertEquals(3, model.getSysParam().getSplitStep());
        // With no begin period parameter the model gets -1.
        assertEquals(-1L, model.getSysParam().getBeginPeriod());
        // ar is listed in enablebiz, so MQ is on.
        assertTrue(model.isEnableMq());

        ReconciliationParamModel gl = new ReconciliationParamModel();
        gl.setOrgIds(Set.of(ORG));
        ReconciliationUtil.initSysParam(gl, "gl");
        // gl is not listed, so MQ stays off until frm_mq_enable is TRUE, which turns it on for gl
        // as well.
        assertFalse(gl.isEnableMq());
        PlanData.param("frm_mq_enable", "TRUE");
        try {
            ReconciliationUtil.initSysParam(gl, "gl");
            assertTrue(gl.isEnableMq());
            // A missing key gives back the default 7, and a null org gives null.
            assertEquals(Integer.valueOf(7), FaBillParamUtils.getIntegerValue(0L, "frm_none", 7));
            assertNull(FaBillParamUtils.getLongValue(null, "frm_none"));
        } finally {
            // Reset in finally so the global parameter does not carry over into other tests.
            PlanData.param("frm_mq_enable", null);
        }
    }
}
