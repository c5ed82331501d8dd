/*
 * Checks how ReconciliationUtil selects a data rule's rows for an amount type, and how
 * ReconciliationParmUtil turns those rows into business-data query parameters. Each test builds
 * common filters and a rule through PlanData, then compares runs with the frm_rule_cache_enable
 * parameter off and on. All runs within one test must produce the same text, which holds the
 * cached route to the uncached one. The parameter is reset to null in finally, so later tests see
 * its default. A row's task size identifies which rule row produced a parameter.
 */
package kd.fi.frm.common.util;

import static kd.fi.frm.common.util.PlanData.obj;
import static kd.fi.frm.common.util.PlanData.row;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

class DataRuleParamTest {
    /**
     * A1 and A2 are amount-type ids that rule rows point at; ORG is the org passed to every
     * parameter call.
     */
    private static final long ORG = 776100, A1 = 776001, A2 = 776002;

    /**
     * Mapping i writes maps[i][0] into property basedata<i> of a single entryentity row, and adds
     * a fieldmapentry row linking basedata<i> to data type maps[i][1] and entity maps[i][2];
     * {"org","1","bos_org"}, for example, yields the dimension key 1.bos_org asserted later.
     */
    private static long commonFilter(String[]... maps) {
        DynamicObject cf = obj("frm_rec_common_filter", "bizorg", "org", "bizdate", "bizdate", "period", "period");
        DynamicObject props = row(cf, "entryentity");
        for (int i = 0; i < maps.length; i++) {
            props.set("basedata" + i, maps[i][0]);
            row(cf, "fieldmapentry", "fieldkey", "basedata" + i, "datatype", maps[i][1], "entityid", maps[i][2]);
        }
        return save(cf);
    }

    /** A rule: Debit A1 and Credit A1 rows read with filters cf1 and cf2, then Close A1, a disabled Debit A1, Init A2, Debit A2 and Debit A1 without filter. */
    private static long rule(long cf1, long cf2) {
        DynamicObject rule = obj("frm_recdatarule", "bizapp", "77app");
        // Row i gets task size 10 + i, so rows 0 to 6 are sizes 10 to 16; only row 3 (size 13) is
        // disabled.
        Object[][] rows = { { "2", A1, cf1 }, { "3", A1, cf2 }, { "4", A1, cf1 }, { "2", A1, cf2 }, { "0", A2, cf2 },
            { "2", A2, cf2 }, { "2", A1, 0L } };
        for (int i = 0; i < rows.length; i++) {
            row(rule, "entryentity", "datatype", rows[i][0], "amttype", rows[i][1], "commonfilter", rows[i][2],
                    "bizobj", "77bill", "disable", i == 3, "tasksize", 10 + i);
        }
        return save(rule);
    }

    private static List<Integer> taskSizes(DynamicObject rule) {
        return rule.getDynamicObjectCollection("entryentity").stream().map(r -> r.getInt("tasksize")).collect(Collectors.toList());
    }

    /** A rule with the rows its amount type needs, and the dimensions shared by the filters of chosen amount types. */
    @Test
    void dataRuleRowsAndSharedDimensions() {
        long cf1 = commonFilter(new String[] { "org", "1", "bos_org" }, new String[] { "m", "1", "bd_material" },
                new String[] { "c", "1", "bd_currency" });
        long cf2 = commonFilter(new String[] { "o", "1", "bos_adminorg" }, new String[] { "m", "1", "bd_material" },
                new String[] { "a", "2", "77g" });
        long rule = rule(cf1, cf2);
        // Debit keeps the type "2" rows 10, 15 and 16 plus the type "0" row 14, which each of the
        // three selections keeps; the disabled row 13 is in none of them.
        assertEquals(List.of(10, 14, 15, 16), taskSizes(ReconciliationUtil.getDataRule(rule, ReconAmountTypeEnum.DEBIT)));
        assertEquals(List.of(11, 14), taskSizes(ReconciliationUtil.getDataRule(rule, ReconAmountTypeEnum.CREDIT)));
        assertEquals(List.of(10, 11, 12, 14, 15, 16),
                taskSizes(ReconciliationUtil.getDataRule(rule, ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE)));
        // An unknown rule id throws instead of returning null.
        assertThrows(KDBizException.class, () -> ReconciliationUtil.getDataRule(776999L, null));

        // A1 reads both cf1 and cf2, yet the result holds only the two org keys and the material
        // key; 1.bd_currency and 2.77g are left out.
        assertEquals(Set.of("1.bos_org", "1.bos_adminorg", "1.bd_material"), ReconciliationUtil.getAssistKeyFromDataRule(rule, Set.of(A1)));
        assertEquals(Set.of("1.bos_adminorg", "1.bd_material", "2.77g"), ReconciliationUtil.getAssistKeyFromDataRule(rule, Set.of(A2)));
    }

    /** Business-data query parameters of a rule, alike on the real route and on the cached one, miss and hit. */
    @Test
    void dataRuleParamsOnBothRoutes() {
        // The parenthesised part of the category key does not reach the property path: the
        // dimension map holds entry.category.number, and the bill filter gains catfield = 'bd_cat'
        // plus an id test.
        long cf1 = commonFilter(new String[] { "org", "1", "bos_org" }, new String[] { "entry.category(bd_cat:catfield).number", "1", "bd_cat" },
                new String[] { "currency", "1", "bd_currency" });
        long cf2 = commonFilter(new String[] { "material", "1", "bd_material" });
        DynamicObject dataRule = ReconciliationUtil.getDataRule(rule(cf1, cf2), null);
        long org = save("bos_org", "number", "O76");
        // Row 10 (cf1) gets the id of org O76 and a currency field; row 11 (cf2, material only)
        // gets an empty dimension map and no currency field. Row 16, Debit A1 with no filter,
        // yields no parameter.
        String expected = "[{1.bos_org=[" + org + "]}]|10|{1.bos_org=org, 1.bd_cat=entry.category.number}|currency"
                + "|(catfield = 'bd_cat') and (entry.category.id != 'multibasedata[bd_cat,entry.category,0]')|false; "
                + "[{1.bos_org=[" + org + "]}]|11|{}|null||false; ";
        List<String> runs = new ArrayList<>();
        try {
            // Each pass builds a fresh detail and param model, so only the cache carries state
            // from one pass to the next.
            for (String cached : new String[] { "false", "true", "true" }) {
                PlanData.param("frm_rule_cache_enable", cached);
                BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
                detail.setAssistType(AssistTypeEnum.Asstact);
                // The index map names the category and org dimensions only; bd_material is not in
                // it.
                detail.setBizAssistIndexMap(Map.of("1.bd_cat", 1, "1.bos_org", 2));
                // The org filter picks org O76 by number, which is the single id in each expected
                // org set.
                detail.setBizFilterAssistMapList(List.of(Map.of("bos_org", "{\"expression\":\"number = 'O76'\"}")));
                ReconciliationParamModel paramModel = new ReconciliationParamModel();
                paramModel.setDataType(DataTypeEnum.Detail);
                paramModel.setLocalCurrency(true);
                paramModel.setCurrency(7);
                List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detail, dataRule, List.of(A1), paramModel, ORG,
                        ReconAmountTypeEnum.DEBIT_CREDIT);
                // Sorting by task size keeps the text independent of the order in which the
                // parameters are returned.
                params.sort(Comparator.comparing(p -> p.getSourceConfig().getTaskSize()));
                StringBuilder run = new StringBuilder();
                for (BizDataParam p : params) {
                    run.append(p.getBizAssistIdSetMapList()).append('|').append(p.getSourceConfig().getTaskSize()).append('|')
                            .append(p.getSourceConfig().getDimPropMap()).append('|').append(p.getCurrencyField()).append('|')
                            .append(p.getSourceConfig().getBillFilter().buildFullFormula(null)).append('|')
                            .append(paramModel.isLocalCurrency()).append("; ");
                }
                // The local-currency flag was set true before the call; the expected text shows
                // false afterwards.
                runs.add(run.toString());
            }
        } finally {
            PlanData.param("frm_rule_cache_enable", null);
        }
        assertEquals(List.of(expected, expected, expected), runs);
    }

    /** With no detail model, which the real route allows, the cached route gives the same params. */
    @Test
    void dataRuleParamsWithoutDetailModel() {
        long cf = commonFilter(new String[] { "material", "1", "bd_material" });
        // Both filter slots get the same filter, so only the amount type and the A1 list select
        // rows.
        DynamicObject dataRule = ReconciliationUtil.getDataRule(rule(cf, cf), null);
        List<String> runs = new ArrayList<>();
        try {
            for (String cached : new String[] { "false", "true" }) {
                PlanData.param("frm_rule_cache_enable", cached);
                ReconciliationParamModel paramModel = new ReconciliationParamModel();
                paramModel.setDataType(DataTypeEnum.Detail);
                // A null detail model is passed straight through on both routes.
                runs.add(ReconciliationParmUtil.getDataRuleParam(null, dataRule, List.of(A1), paramModel, ORG, ReconAmountTypeEnum.DEBIT)
                        .stream().map(p -> p.getSourceConfig().getTaskSize() + " " + p.getEntityKey()).sorted().collect(Collectors.toList())
                        .toString());
            }
        } finally {
            PlanData.param("frm_rule_cache_enable", null);
        }
        // Only row 10 remains: row 15 belongs to A2, and row 16 has no common filter.
        assertEquals(List.of("[10 77bill]", "[10 77bill]"), runs);
    }

    /** Plans of two amount types sharing a rule get their own rows and currency choice on both routes, whichever loads it first. */
    @Test
    void cachedRuleParamsServeEachAmountType() {
        long rule = rule(commonFilter(new String[] { "currency", "1", "bd_currency" }), commonFilter(new String[] { "material", "1", "bd_material" }));
        List<String> runs = new ArrayList<>();
        try {
            for (String cached : new String[] { "false", "true" }) {
                PlanData.param("frm_rule_cache_enable", cached);
                for (ReconAmountTypeEnum type : new ReconAmountTypeEnum[] { ReconAmountTypeEnum.DEBIT, ReconAmountTypeEnum.CREDIT }) {
                    ReconciliationParamModel paramModel = new ReconciliationParamModel();
                    paramModel.setDataType(DataTypeEnum.Detail);
                    paramModel.setLocalCurrency(true);
                    // Both amount types use the same rule id, so in the cached pass the second
                    // call must not reuse the first type's rows or currency choice.
                    runs.add(ReconciliationParmUtil.getDataRuleParam(new BizReconPlanDetailModel(), ReconciliationUtil.getDataRule(rule, type), List.of(A1), paramModel, ORG, type)
                            .stream().map(p -> p.getSourceConfig().getTaskSize()).collect(Collectors.toList()) + " " + paramModel.isLocalCurrency());
                }
            }
        } finally {
            PlanData.param("frm_rule_cache_enable", null);
        }
        // Debit (row 10, currency filter) ends with local currency false; Credit (row 11, material
        // filter) keeps it true.
        assertEquals(List.of("[10] false", "[11] true", "[10] false", "[11] true"), runs);
    }

    /**
     * Sets the cache switch for a single Debit call on A1 and resets it even when the call throws;
     * it returns "size formula" strings sorted as text.
     */
    private static List<String> run(String cached, DynamicObject dataRule) {
        PlanData.param("frm_rule_cache_enable", cached);
        try {
            ReconciliationParamModel paramModel = new ReconciliationParamModel();
            paramModel.setDataType(DataTypeEnum.Detail);
            return ReconciliationParmUtil.getDataRuleParam(new BizReconPlanDetailModel(), dataRule, List.of(A1), paramModel, ORG,
                    ReconAmountTypeEnum.DEBIT).stream().map(p -> p.getSourceConfig().getTaskSize() + " "
                    + p.getSourceConfig().getBillFilter().buildFullFormula(null)).sorted().collect(Collectors.toList());
        } finally {
            PlanData.param("frm_rule_cache_enable", null);
        }
    }

    /** Asset depreciation rows by split or by sum as the asset app's parameter says, on both routes; a rule's cache removed is rebuilt. */
    @Test
    void depreciationRowsAndRuleCache() {
        // itemclasstype assetcat:bd_cat1 becomes the bill filter assetcat = 'bd_cat1' on every
        // row, as the expected strings show.
        DynamicObject cf = obj("frm_rec_common_filter", "itemclasstype", "assetcat:bd_cat1");
        row(cf, "entryentity");
        long cfId = save(cf);
        DynamicObject rule = obj("frm_recdatarule", "bizapp", "83bfebc800001aac");
        String[][] rows = { { "fa_depre_sum", "splitamount" }, { "fa_depre_sum", "totalsplitamount" }, { "fa_depre_sum", "amount" },
            { "fa_card", "splitamount" } };
        for (int i = 0; i < rows.length; i++) {
            row(rule, "entryentity", "datatype", "2", "amttype", A1, "commonfilter", cfId, "bizobj", rows[i][0], "amount_tag", rows[i][1],
                    "tasksize", i + 1);
        }
        long ruleId = save(rule);
        // Without the app parameter, row 2 (totalsplitamount) is dropped; row 1 (splitamount), row
        // 3 (amount) and card row 4 remain.
        List<String> bySplit = List.of("1 assetcat = 'bd_cat1'", "3 assetcat = 'bd_cat1'", "4 assetcat = 'bd_cat1'");
        assertEquals(bySplit, run("false", ReconciliationUtil.getDataRule(ruleId, null)));
        assertEquals(bySplit, run("true", ReconciliationUtil.getDataRule(ruleId, null)));
        // With isuse_depredetail set true for ORG, the depreciation-sum row that gets dropped
        // switches from row 2 to row 1 (splitamount).
        save("bos_appparam", "appid", "83bfebc800001aac", "viewtype", "10", "orgid", ORG, "paramkey", "isuse_depredetail",
                "paramvalue", "true");
        List<String> bySum = List.of("2 assetcat = 'bd_cat1'", "3 assetcat = 'bd_cat1'", "4 assetcat = 'bd_cat1'");
        assertEquals(bySum, run("false", ReconciliationUtil.getDataRule(ruleId, null)));
        assertEquals(bySum, run("true", ReconciliationUtil.getDataRule(ruleId, null)));

        // The direct table update does not go through any cache.
        DB.execute(DBRoute.of("frm"), "update t_frm_recdatarule_entry set ftasksize = 9 where fid = ? and ftasksize = 3",
                new Object[] { ruleId });
        // The cached route still reports size 3 after the update.
        assertEquals(bySum, run("true", ReconciliationUtil.getDataRule(ruleId, null)));
        ReconModelCacheHelper.removeRuleCache(String.valueOf(ruleId));
        // Once the cache entry is removed, the sizes sort as text to 2, 4, 9, so index 2 holds the
        // rebuilt row.
        assertEquals("9 assetcat = 'bd_cat1'", run("true", ReconciliationUtil.getDataRule(ruleId, null)).get(2));
    }
}
