/*
 * Round-trips reconciliation plans through ReconciliationFileUtil's zip package: source builds a
 * plan with its rule, common filter, amount type and account in one org, export writes it to the
 * temp folder, and upload or uploadRuleForTest reads it back into the same or another org. In new
 * mode (cover false) plan and rule come back as copies whose numbers end in #, and nothing is
 * saved when the org already has a rule for the app. Cover mode into the exporting org restores
 * records under their own ids, while cover mode into another org gives that org its own rule copy.
 * Shared filters and amount types must be deleted before a new-mode import, since an existing one
 * stops it.
 */
package kd.fi.frm.common.util;

import static kd.fi.frm.common.util.PlanData.day;
import static kd.fi.frm.common.util.PlanData.mul;
import static kd.fi.frm.common.util.PlanData.obj;
import static kd.fi.frm.common.util.PlanData.row;
import static kd.fi.frm.common.util.PlanData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

class ReconciliationFileUtilTest {
    /**
     * GROUP is the parent org in the structure rows that source writes and the creating org of the
     * account it saves.
     */
    private static final long GROUP = 790001;
    /**
     * Form ids of the four record kinds the package carries; FILTER and AMT are the shared kinds
     * that dropShared deletes.
     */
    private static final String PLAN = "frm_reconciliation_scheme", RULE = "frm_recdatarule",
            FILTER = "frm_rec_common_filter", AMT = "frm_amount_type";

    @TempDir
    Path dir;

    /**
     * A plan of org (number 79o+s) with its rule, common filter and amount type, all named after s; orgs org and
     * org + 1 see the group's account. Gives the ids of plan, rule, filter, amount type, account, amount type row,
     * account table.
     */
    private static long[] source(String s, long org) {
        // Every number ends in s, so each test's records (a, c, d, e, g) stay apart and the zip
        // entry names can be predicted from them.
        save("bos_org", "id", org, "number", "79o" + s);
        save("bos_org_structure", "org", org, "parent", GROUP);
        // The new-mode tests import into org + 1, so the target sits under the same group as the
        // source org.
        save("bos_org_structure", "org", org + 1, "parent", GROUP);
        // The app and business object are saved with string ids equal to their numbers; the rule,
        // plan, filter and amount type refer to those ids.
        SaveServiceHelper.save(new DynamicObject[] { obj("bos_devportal_bizapp", "id", "79app" + s, "number", "79app" + s),
                obj("bos_entityobject", "id", "79obj" + s, "number", "79obj" + s) });
        long table = save("bd_accounttable", "number", "79AT" + s);
        long acct = save("bd_accountview", "number", "79" + s, "accounttable", table, "createorg", GROUP);
        DynamicObject amt = obj(AMT, "number", "79amt" + s, "bizapp", "79app" + s);
        row(amt, "entryentity", "typenumber", "79t" + s, "typename", "type " + s);
        long amtId = save(amt);
        // The rule row and the plan detail point at this amount type row's id, not the amount
        // type's; the tests later load it as frm_amouttype_layout.
        long layout = amt.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        DynamicObject filter = obj(FILTER, "number", "79cf" + s, "name", "filter " + s, "bizobj", "79obj" + s, "org", org);
        // The row value b0 is what the imports check to show the filter's content was carried, and
        // what cover mode must put back.
        row(filter, "entryentity", "basedata0", "b0");
        long filterId = save(filter);
        DynamicObject rule = obj(RULE, "number", "79r" + s, "name", "rule " + s, "bizapp", "79app" + s,
                "createorg", org, "useorg", org, "org", org, "preset", true);
        row(rule, "entryentity", "bizobj", "79obj" + s, "commonfilter", filterId, "amttype", layout, "datatype", "1");
        long ruleId = save(rule);
        DynamicObject plan = obj(PLAN, "number", "79p" + s, "name", "plan " + s, "bizapp", "79app" + s, "org", org,
                "createorg", org, "useorg", org, "accounttable", table, "enable", "1", "balancebasis", "1", "reconciliactionconfig", ruleId);
        // The field map ties basedata0 to accounts, so the detail's basedata0 holds an account id
        // and is checked against src[4] after import.
        row(plan, "fieldmapentry", "fieldkey", "basedata0", "datatype", "1", "entityid", "bd_accountview");
        DynamicObject detail = row(plan, "modularentryentity", "balancedc1", "-1");
        mul(detail, "accounts", acct);
        mul(detail, "amounttype", layout);
        mul(detail, "basedata0", acct);
        row(detail, "acctassistentry", "assistfield", "a0", "assistvalue", 79L);
        return new long[] { save(plan), ruleId, filterId, amtId, acct, layout, table };
    }

    /** Exports the plan into the empty temp folder, which then holds only the zip. */
    private byte[] export(long planId) throws IOException {
        // exportPlan answers with a map whose error key is null on success and whose fileName key
        // holds the zip's path.
        Map<String, String> result = ReconciliationFileUtil.exportPlan(dir.toString(), Set.of(planId));
        assertNull(result.get("error"));
        // The TempDir is new for each test, so a single entry named planId.zip shows the export
        // leaves no working files behind.
        assertEquals(List.of(planId + ".zip"), List.of(dir.toFile().list()));
        return Files.readAllBytes(Path.of(result.get("fileName")));
    }

    private static Set<String> entries(byte[] zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // Entry names may carry the platform separator; turning it into '/' lets the
                // expected names be written once.
                names.add(e.getName().replace(File.separatorChar, '/'));
            }
        }
        return names;
    }

    private static Map<String, List<String>> upload(byte[] zip, long org, boolean cover) {
        // uploadRule takes a URL, so the bytes are first put into the temp file cache to get one.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("plan.zip", zip, 60);
        return ReconciliationFileUtil.uploadRule(url, org, cover);
    }

    /** Common filters and amount types are shared by all orgs and a new import stops on one that exists: drop them. */
    private static void dropShared(long[] src) {
        // Deleting by id removes only this test's records, leaving the other tests' data alone.
        DeleteServiceHelper.delete(FILTER, new QFilter("id", "=", src[2]).toArray());
        DeleteServiceHelper.delete(AMT, new QFilter("id", "=", src[3]).toArray());
    }

    private static DynamicObject planOf(long org, String app) {
        // Using org plus app finds the import's plan; asserting exactly one catches an import that
        // left two plans behind.
        QFilter f = new QFilter("useorg", "=", org).and(new QFilter("bizapp", "=", app));
        List<DynamicObject> plans = QueryServiceHelper.query(PLAN, "id", f.toArray());
        assertEquals(1, plans.size(), "plans of the org and app");
        // The query reads only the id, so the whole plan with its entries is loaded separately.
        return BusinessDataServiceHelper.loadSingle(plans.get(0).get("id"), PLAN);
    }

    private static List<Object> ids(DynamicObject row, String mulProp) {
        List<Object> ids = new ArrayList<>();
        // Multi base data rows keep the referenced id under fbasedataid_id; the list keeps their
        // order and duplicates.
        row.getDynamicObjectCollection(mulProp).forEach(r -> ids.add(r.get("fbasedataid_id")));
        return ids;
    }

    /** In new mode, the package of org a, imported into org b, gives b a plan with the same details, rule and filter. */
    @Test
    void exportThenImportIntoAnotherOrg() throws IOException {
        // b is a + 1, the second org that source puts under the group.
        long a = 790110, b = 790111;
        long[] src = source("a", a);
        byte[] zip = export(src[0]);
        // Entry names follow the records' numbers: the plan folder is plan + org number + plan
        // number, the filter file is business object number + filter number, the amount type file
        // is the app number.
        assertEquals(Set.of("reconciliationPlan/plan79oa79pa/79pa.json", "reconciliationPlan/plan79oa79pa/rule.json",
                "commonFilterFolder/79obja79cfa.json", "amountType/79appa.json"), entries(zip));
        // Without this the new-mode import would stop on the filter and amount type that already
        // exist.
        dropShared(src);

        // An empty map means no ERROR list came back.
        assertEquals(Map.of(), upload(zip, b, false));
        DynamicObject plan = planOf(b, "79appa");
        // Plan and rule numbers get a trailing #, while the filter below keeps its number 79cfa
        // under a new id.
        assertEquals("79pa#", plan.getString("number"));
        DynamicObject rule = plan.getDynamicObject("reconciliactionconfig");
        assertEquals(b, rule.getLong("useorg_id"));
        assertEquals("79ra#", rule.getString("number"));
        // The copy is not preset, although the source rule was.
        assertFalse(rule.getBoolean("preset"));
        DynamicObject ruleRow = rule.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject filter = BusinessDataServiceHelper.loadSingle(ruleRow.get("commonfilter_id"), FILTER);
        assertNotEquals(src[2], filter.getLong("id"));
        assertEquals("79cfa", filter.getString("number"));
        assertEquals("b0", filter.getDynamicObjectCollection("entryentity").get(0).getString("basedata0"));
        Object layout = ruleRow.get("amttype_id");
        // The rule row points at a new amount type row numbered like the source type, and the
        // detail's amounttype must point at that same row.
        assertEquals("79ta", BusinessDataServiceHelper.loadSingle(layout, "frm_amouttype_layout").getString("number"));
        DynamicObject detail = plan.getDynamicObjectCollection("modularentryentity").get(0);
        assertEquals("1", detail.getString("balancebasis1"));
        assertEquals("-1", detail.getString("balancedc1"));
        // Accounts are not copied: the detail still holds the source account id.
        assertEquals(List.of(src[4]), ids(detail, "accounts"));
        assertEquals(List.of(layout), ids(detail, "amounttype"));
        assertEquals(List.of(src[4]), ids(detail, "basedata0"));
        assertEquals(79L, detail.getDynamicObjectCollection("acctassistentry").get(0).getLong("assistvalue"));
    }

    /** In new mode, a rule row with no common filter is exported with its amount types and imported into another org. */
    @Test
    void ruleRowWithoutCommonFilterIsExportedAndImported() throws IOException {
        long g = 790150, b = 790151;
        long[] src = source("g", g);
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(src[1], RULE);
        // With the rule row's filter cleared, the export has no filter file to write, as the
        // expected entries show.
        rule.getDynamicObjectCollection("entryentity").get(0).set("commonfilter", null);
        SaveServiceHelper.save(new DynamicObject[] { rule });
        byte[] zip = export(src[0]);
        assertEquals(Set.of("reconciliationPlan/plan79og79pg/79pg.json", "reconciliationPlan/plan79og79pg/rule.json",
                "amountType/79appg.json"), entries(zip));
        dropShared(src);

        assertEquals(Map.of(), upload(zip, b, false));
        DynamicObject ruleRow = planOf(b, "79appg").getDynamicObject("reconciliactionconfig").getDynamicObjectCollection("entryentity").get(0);
        // The imported row keeps an empty filter instead of failing, and its amount type is still
        // copied.
        assertNull(ruleRow.get("commonfilter"));
        assertEquals("79tg", BusinessDataServiceHelper.loadSingle(ruleRow.get("amttype_id"), "frm_amouttype_layout").getString("number"));
    }

    /** In cover mode, the org's own package restores its records in place, under their ids and numbers. */
    @Test
    void coverRestoresTheRecordsInPlace() throws IOException {
        long c = 790120;
        long[] src = source("c", c);
        byte[] zip = export(src[0]);
        // Three changes after the export: the filter row value, the plan's details emptied, and a
        // second amount type row 79tz; the import should undo the first two and keep the third.
        DynamicObject filter = BusinessDataServiceHelper.loadSingle(src[2], FILTER);
        filter.getDynamicObjectCollection("entryentity").get(0).set("basedata0", "changed");
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(src[0], PLAN);
        plan.getDynamicObjectCollection("modularentryentity").clear();
        DynamicObject amt = BusinessDataServiceHelper.loadSingle(src[3], AMT);
        row(amt, "entryentity", "typenumber", "79tz");
        SaveServiceHelper.save(new DynamicObject[] { filter, plan, amt });

        // uploadRuleForTest reads the zip from a stream, skipping the cache URL, and is run in
        // cover mode for the exporting org.
        ReconciliationFileUtil.uploadRuleForTest(new ByteArrayInputStream(zip), c, true);
        plan = planOf(c, "79appc");
        // The same id and a number without # show the plan was written in place rather than
        // copied.
        assertEquals(src[0], plan.getLong("id"));
        assertEquals("79pc", plan.getString("number"));
        assertEquals(src[1], plan.getLong("reconciliactionconfig_id"));
        DynamicObject detail = plan.getDynamicObjectCollection("modularentryentity").get(0);
        assertEquals(List.of(src[4]), ids(detail, "accounts"));
        assertEquals(List.of(src[5]), ids(detail, "amounttype"));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(src[1], RULE);
        assertEquals("79rc", rule.getString("number"));
        // preset survives in cover mode, unlike in new mode.
        assertTrue(rule.getBoolean("preset"));
        DynamicObject ruleRow = rule.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(src[2], ruleRow.getLong("commonfilter_id"));
        assertEquals(src[5], ruleRow.getLong("amttype_id"));
        filter = BusinessDataServiceHelper.loadSingle(src[2], FILTER);
        assertEquals("79cfc", filter.getString("number"));
        assertEquals("b0", filter.getDynamicObjectCollection("entryentity").get(0).getString("basedata0"));
        amt = BusinessDataServiceHelper.loadSingle(src[3], AMT);
        assertEquals("79amtc", amt.getString("number"));
        List<String> types = new ArrayList<>();
        amt.getDynamicObjectCollection("entryentity").forEach(r -> types.add(r.getString("typenumber")));
        // The restored row keeps its id src[5] and comes first; the row added after the export
        // stays after it.
        assertEquals(List.of("79tc", "79tz"), types);
        assertEquals(src[5], amt.getDynamicObjectCollection("entryentity").get(0).getLong("id"));
    }

    /**
     * A plan the module runs with, exported and imported in cover mode into another org, is the plan that
     * getPlanModel finds for that org: its rule is the org's copy (the source org's rule is left as it was) and its
     * account is the org's own account of the same number.
     */
    @Test
    void importedPlanIsTheOneTheImportingOrgRunsWith() throws IOException {
        long d = 790140, b = 790145, bookType = 790146;
        long[] src = source("d", d);
        // No validity dates: getPlanModel keeps the account that the import set instead of mapping it by number.
        long acct = save("bd_accountview", "number", "79d", "accounttable", src[6], "useorg", b);
        // An enabled book of b under bookType with the source's account table gives getPlanModel a
        // book to start from.
        save("gl_accountbook", "org", b, "bookstype", bookType, "accounttable", src[6], "enable", "1");
        long period = save("bd_period", "enddate", day(2024, 6, 30));

        // Cover mode, but into b rather than the exporting org, so b gets its own rule copy
        // numbered with #.
        ReconciliationFileUtil.uploadRuleForTest(new ByteArrayInputStream(export(src[0])), b, true);
        BizReconPlanModel model = ReconciliationUtil.getPlanModel(bookType, b, "79appd", period, null);
        assertEquals(planOf(b, "79appd").getLong("id"), model.getId());
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(model.getRuleId(), RULE);
        assertEquals(b, rule.getLong("useorg_id"));
        assertEquals("79rd#", rule.getString("number"));
        // The detail's accounts hold b's account only.
        assertEquals(Set.of(acct), model.getDetail().get(0).getAccountIds());
        rule = BusinessDataServiceHelper.loadSingle(src[1], RULE);
        // The source org's rule keeps its org and number, and its plan still points at it.
        assertEquals(d, rule.getLong("useorg_id"));
        assertEquals("79rd", rule.getString("number"));
        assertEquals(src[1], planOf(d, "79appd").getLong("reconciliactionconfig_id"));
    }

    /** In new mode, a rule of the app already in the org stops the import, and what was saved before is rolled back. */
    @Test
    void newImportOverAnExistingRuleSavesNothing() throws IOException {
        long e = 790130;
        long[] src = source("e", e);
        byte[] zip = export(src[0]);
        // With the shared records gone, the only conflict left is the rule that org e already
        // holds for the app.
        dropShared(src);

        List<String> errors = upload(zip, e, false).get("ERROR");
        assertEquals(1, errors.size());
        // The single message names the app whose rule is in the way.
        assertTrue(errors.get(0).contains("79appe"), errors.get(0));
        // The filter and amount type come earlier in the import; their absence shows the whole
        // import was rolled back.
        assertFalse(QueryServiceHelper.exists(FILTER, new QFilter("number", "=", "79cfe").toArray()));
        assertFalse(QueryServiceHelper.exists(AMT, new QFilter("bizapp", "=", "79appe").toArray()));
    }
}
