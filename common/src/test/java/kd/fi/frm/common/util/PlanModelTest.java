/*
 * Checks how ReconciliationUtil loads reconciliation plans. It picks the plan for an org, book
 * type, app and period, ranks candidate plans, turns entry rows into detail models with assist
 * indexes, and picks details by id or kind. planDetailAssist is checked for widening assist
 * filters and building dimension ranges. Data is saved through the PlanData helpers and read back
 * through the utility. The private helpers build plan rows, details and dimension conditions
 * without saving them.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.model.bizdata.AccountAssistInfo;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

class PlanModelTest {
    /**
     * BOOKTYPE and TABLE belong to ORG's account book. OLD_TABLE holds accounts that the plan
     * lists and that must be fitted to TABLE.
     */
    private static final long ORG = 770100, BOOKTYPE = 770200, TABLE = 770300, OLD_TABLE = 770301;

    /** The org's plan for its book type, app and the period's account table, accounts fitted to that table. */
    @Test
    void planOfOrgBookTypeAppAndPeriod() {
        save("gl_accountbook", "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "enable", "1");
        long period = save("bd_period", "enddate", day(2024, 1, 31));
        // Account 7701 exists in both tables. Only the TABLE copy has the org and a validity range
        // covering the period, while 7702 exists only in OLD_TABLE.
        long oldAcct = save("bd_accountview", "number", "7701", "accounttable", OLD_TABLE);
        long acct = save("bd_accountview", "number", "7701", "accounttable", TABLE, "useorg", ORG,
                "startdate", day(2000, 1, 1), "enddate", day(2100, 1, 1));
        long other = save("bd_accountview", "number", "7702", "accounttable", OLD_TABLE);
        // createorg differs from useorg, so this plan can only be found through its use org.
        DynamicObject plan = obj("frm_reconciliation_scheme", "bizapp", "77app", "accounttable", TABLE, "enable", "1",
                "createorg", 770199L, "useorg", ORG, "booktype", BOOKTYPE, "reconamounttype", "3", "balancebasis", "4");
        // Each extra plan differs from a match in exactly one property: disabled, bak, another
        // account table or another app. Because only planId is expected, each property is shown to
        // exclude a plan by itself.
        Object[][] unfit = { { "enable", "0" }, { "bak", true }, { "accounttable", OLD_TABLE }, { "bizapp", "77other" } };
        for (Object[] kv : unfit) {
            save(PlanData.set(obj("frm_reconciliation_scheme", "bizapp", "77app", "accounttable", TABLE, "enable", "1",
                    "createorg", ORG, "useorg", ORG), kv));
        }
        // The detail lists OLD_TABLE accounts. The expected ids below replace 7701 with its TABLE
        // twin and keep 7702, which has no twin.
        mul(row(plan, "modularentryentity", "balancebasis1", "1"), "accounts", oldAcct, other);
        long planId = save(plan);

        BizReconPlanModel model = ReconciliationUtil.getPlanModel(BOOKTYPE, ORG, "77app", period, null);
        assertEquals(planId, model.getId());
        BizReconPlanDetailModel detail = model.getDetail().get(0);
        // A detail with accounts is of kind Acct, and balancebasis1 "1" on the row becomes CREDIT.
        assertSame(AssistTypeEnum.Acct, detail.getAssistType());
        assertSame(BalanceBasisEnum.CREDIT, detail.getBalanceBasis());
        assertEquals(Set.of(acct, other), detail.getAccountIds());
        // An app with no plan yields null, not an empty model.
        assertNull(ReconciliationUtil.getPlanModel(BOOKTYPE, ORG, "77none", period, null));
    }

    /** A plan the org created for its book type or for none comes first, then another org's for the book type, then for none. */
    @Test
    void optimalPlanByCreatorAndBookType() {
        // The arguments are id, creating org and book type. Plan 1 is another org's plan for
        // BOOKTYPE, plan 2 another org's plan for no book type, and plan 3 ORG's own plan for book
        // type 5.
        DynamicObject other = plan(1, 9, BOOKTYPE), otherNoBook = plan(2, 9, null), ownOtherBook = plan(3, ORG, 5L);
        // Plan 3 loses even though ORG created it, because its book type differs. Plan 1 beats
        // plan 2 because it matches the book type.
        assertEquals(1L, ReconciliationUtil.getOptimalPlanId(new DynamicObject[] { otherNoBook, other, ownOtherBook }, ORG, BOOKTYPE));
        assertEquals(2L, ReconciliationUtil.getOptimalPlanId(new DynamicObject[] { ownOtherBook, otherNoBook }, ORG, BOOKTYPE));
        assertNull(ReconciliationUtil.getOptimalPlanId(new DynamicObject[] { ownOtherBook }, ORG, BOOKTYPE));
        // Plans 4 and 5 both outrank plan 1 because ORG created them. Here the earlier one in the
        // array, 4, is returned.
        assertEquals(4L, ReconciliationUtil.getOptimalPlanId(new DynamicObject[] { other, plan(4, ORG, null), plan(5, ORG, BOOKTYPE) },
                ORG, BOOKTYPE));
    }

    private static DynamicObject plan(long id, long createOrg, Long bookType) {
        return obj("frm_reconciliation_scheme", "id", id, "createorg", createOrg, "booktype", bookType);
    }

    /** Account rows: currency mapped apart, one assist index per dimension with values, first filter group first. */
    @Test
    void accountRowsIndexTheirAssistDimensions() {
        DynamicObject plan = obj("frm_reconciliation_scheme");
        // Datatype 1 maps a flex key to base data of the named entity, and datatype 2 maps it to
        // an assistant group. These become the keys "1.entity" and "2.group" in the index maps.
        row(plan, "fieldmapentry", "fieldkey", "basedata0", "datatype", "1", "entityid", "bd_currency");
        row(plan, "fieldmapentry", "fieldkey", "basedata1", "datatype", "1", "entityid", "bd_material");
        row(plan, "fieldmapentry", "fieldkey", "basedata2", "datatype", "1", "entityid", "bos_org");
        row(plan, "fieldmapentry", "fieldkey", "a0", "datatype", "2", "entityid", "77g");
        // The first detail sets values by field. Currency values in basedata0 go to getCurrencyIds
        // rather than to an assist index. bos_org and 77g are indexed in field map order.
        DynamicObject byField = row(plan, "modularentryentity");
        mul(byField, "basedata0", 773001L);
        mul(byField, "basedata2", 773002L);
        row(byField, "acctassistentry", "assistfield", "a0", "assistvalue", 773003L);
        row(byField, "acctassistentry", "assistfield", "a9", "assistvalue", 773004L);
        // The second detail gives its dimensions as JSON filter groups. The first group sets the
        // index order, 77g before bos_org.
        row(plan, "modularentryentity", "assistfilterinfo_tag",
                "[{\"1.bd_material\":[],\"2.77g\":[5]},{\"1.bos_org\":[6],\"2.77g\":[7]}]");

        List<BizReconPlanDetailModel> details = ReconciliationUtil.loadPlanModel(save(plan)).getDetail();
        BizReconPlanDetailModel first = details.get(0), second = details.get(1);
        assertEquals(Set.of(773001L), first.getCurrencyIds());
        // Business indexes are one higher than GL indexes for the same dimension: GL starts at 0,
        // business at 1.
        assertEquals(Map.of("1.bos_org", 0, "2.77g", 1), first.getGlAssistIndexMap());
        assertEquals(Map.of("1.bos_org", 1, "2.77g", 2), first.getBizAssistIndexMap());
        // Entry 1 of the first-tab list is the 77g dimension, matching its GL index of 1. It holds
        // the value from the a0 row.
        assertEquals(Set.of(773003L), first.getFirstTabAssistInfoList().get(1).getAssistIdSet());
        assertEquals(Map.of("2.77g", 0, "1.bos_org", 1), second.getGlAssistIndexMap());
        assertEquals(Map.of("2.77g", 1, "1.bos_org", 2), second.getBizAssistIndexMap());
    }

    /** Details picked by kind or id; an account detail's assist filters widened to all versions of the chosen data. */
    @Test
    void detailsPickedAndAccountAssistFiltersWidened() {
        long group = save("bos_assistantdatagroup", "number", "G77");
        // d1 and d1v2 share masterid 774001, so they are two versions of one data item. d2 has its
        // own master.
        long d1 = save("bos_assistantdata_detail", "group", group, "masterid", 774001L);
        long d1v2 = save("bos_assistantdata_detail", "group", group, "masterid", 774001L);
        long d2 = save("bos_assistantdata_detail", "group", group, "masterid", 774002L);
        // Assistant data keys are "2." plus the group id, in the same form as the datatype 2 keys
        // above.
        String key = "2." + group;
        BizReconPlanDetailModel grouped = detail(1L, AssistTypeEnum.Acct), byField = detail(2L, AssistTypeEnum.Acct);
        BizReconPlanModel plan = new BizReconPlanModel();
        plan.setDetail(List.of(grouped, byField, detail(3L, AssistTypeEnum.Assist)));
        // A lookup by id returns the same instance. A missing id returns a detail whose id is null
        // rather than null itself.
        assertSame(byField, ReconciliationUtil.getDetailModel(plan, 2L));
        assertNull(ReconciliationUtil.getDetailModel(plan, 4L).getId());
        // By kind, details come back in plan order and the Assist detail is left out.
        assertEquals(List.of(grouped, byField), ReconciliationUtil.getDetailModel(plan, AssistTypeEnum.Acct));

        // Two filter groups, each picking one version id. Afterwards the first group also holds
        // d1v2, since it shares d1's master.
        grouped.setAssistFilterInfoTag("[{\"" + key + "\":[" + d1 + "]},{\"" + key + "\":[" + d2 + "]}]");
        ReconciliationUtil.planDetailAssist(grouped, ORG);
        assertTrue(grouped.isGroupAssistFilter());
        assertEquals(List.of(Map.of(key, Set.of(d1, d1v2)), Map.of(key, Set.of(d2))),
                ReconciliationParmUtil.getBizAssistSetFromBizFilter(grouped));

        // byField has no filter tag. Its values come from a first-tab entry of type "2" and the
        // group id, and they come out as one group, widened the same way.
        byField.getFirstTabAssistInfoList().add(new AccountAssistInfo("2", String.valueOf(group), new HashSet<>(Set.of(d1))));
        ReconciliationUtil.planDetailAssist(byField, ORG);
        assertEquals(List.of(Map.of(key, Set.of(d1, d1v2))), ReconciliationParmUtil.getBizAssistSetFromBizFilter(byField));
    }

    /** Dimension details: the values each condition allows per flex field; mapped dimensions indexed after plain ones. */
    @Test
    void dimensionDetailRangesAndMappings() {
        long org = save("bos_org", "number", "O77");
        // O78 gives the condition "number = 'O77'" an org to exclude.
        save("bos_org", "number", "O78");
        long group = save("bos_assistantdatagroup", "number", "G78");
        // Value type 1 draws values from the base data named in valuesource. Value type 2 draws
        // them from the assistant group.
        long orgType = save("bd_asstacttype", "flexfield", "f7701", "valuetype", "1", "valuesource", "bos_org");
        long asstType = save("bd_asstacttype", "flexfield", "f7702", "valuetype", "2", "assistanttype", group);
        // ORG's mapping with master 775100 maps onto bd_material. The second condition refers to
        // it.
        DynamicObject map = obj("ai_asstdimmaptype", "masterid", 775100L, "useorg", ORG);
        row(map, "fieldmapentry", "datatype", "0", "entityid", "bd_material");
        save(map);
        BizReconPlanDetailModel detail = detail(1L, AssistTypeEnum.Asstact);
        detail.setAsstTypeCondList(List.of(cond(orgType, "number = 'O77'", null), cond(asstType, "number = 'none'", 775100L)));

        ReconciliationUtil.planDetailAssist(detail, ORG);
        // The mapped bd_material takes business index 2, after bos_org. The group itself is
        // indexed only through its mapping entry below.
        assertEquals(Map.of("1.bos_org", 1, "1.bd_material", 2), detail.getBizAssistIndexMap());
        assertEquals(Map.of("2." + group, Map.of("1.bd_material", 2)), detail.getAsstTypeMappingIndex());
        assertEquals(Map.of("2." + group, 775100L), detail.getAssistDataMapping());
        // f7701 narrows to O77's id. f7702's condition matches nothing and still gets an entry
        // holding an empty set.
        assertEquals(Map.of("f7701", Set.of(org), "f7702", Set.of()), detail.getAssistValueRange());
        assertFalse(detail.isNeedQueryGl());
    }

    private static MulassistConfigModel cond(long assistType, String expression, Long mapMasterId) {
        MulassistConfigModel cond = new MulassistConfigModel();
        cond.setAssistId(String.valueOf(assistType));
        // The expression is wrapped in the same expression JSON the rule data filters use. A null
        // map master id leaves the condition unmapped, as for orgType.
        cond.setConditionTag("{\"expression\":\"" + expression + "\"}");
        cond.setAssistMapMasterId(mapMasterId);
        return cond;
    }

    private static BizReconPlanDetailModel detail(long id, AssistTypeEnum type) {
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setId(id);
        detail.setAssistType(type);
        return detail;
    }
}
