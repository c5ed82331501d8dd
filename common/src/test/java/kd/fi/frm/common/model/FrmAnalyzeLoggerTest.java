/*
 * Checks the text that the analyze logger produces. The first test turns on analyze mode on a
 * reconciliation parameter model, which makes its logger an FrmAnalyzeLogger. It then nests
 * begin/end sections and logs a query, a data set in the detail business row layout and a
 * serialized map. The text is compared after per-line source locations and timings are removed,
 * and is then downloaded through a form view. The second test has eight child threads join the
 * parent thread's log while the parent logs too, and counts lines to show that none are lost.
 */
package kd.fi.frm.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.util.FrmCommonUtil;
import kd.fi.frm.common.util.FrmQueryServiceHelper;

class FrmAnalyzeLoggerTest {

    /** L1 with L4: an analyze run's nested log, its queries and a detail-layout data set, downloaded as text. */
    @Test
    void analyzeRunLogIsKeptNestedAndDownloaded() throws Exception {
        ReconciliationParamModel param = new ReconciliationParamModel();
        // Before analyze mode is switched on, the model's logger gives null logs, so plain logging
        // keeps no text to return.
        assertNull(param.getFrmLogger().getLogs());
        param.setAnalyzeMode(true);
        param.setDataType(DataTypeEnum.Detail);
        // The logger is fetched only after analyze mode and the data type are set, because the
        // cast below needs the FrmAnalyzeLogger that analyze mode yields.
        FrmLogger logger = param.getFrmLogger();
        ((FrmAnalyzeLogger) logger).setPrintDataSet(true);
        DynamicObject cur = ORM.create().newDynamicObject("bd_currency");
        cur.set("number", "CNY");
        SaveServiceHelper.save(new DynamicObject[] {cur});

        logger.begin("run");
        param.log("对账");
        // Passing the logger makes the query log its parameters as JSON (entity, fields, filters,
        // and top as a string) followed by its rows, and the returned data set can still be read
        // afterwards, as the assertion on ds shows.
        DataSet ds = FrmQueryServiceHelper.queryDataSet(logger, "t", "bd_currency", "id,number",
                new QFilter[] {new QFilter("id", "=", cur.getPkValue())}, null, 5);
        logger.begin("detail");
        // The sixteen values follow the detail row meta's column order: rule, currency, eight
        // assist columns, bill entity, bill id, bill number, direction, amount and org.
        logger.logDataSet("biz", Algo.create("t").createDataSetBuilder(FRMDataSetModel.getBizRowMeta(param.getDataType()))
                .append(new Object[] {"r1", 7L, 1L, null, null, null, null, null, null, 8L, "ar_finarbill", 9L, "B-1", -1,
                    new BigDecimal("12.50"), 3L}).build());
        logger.end("detail");
        logger.begin("empty");
        logger.end("empty");
        // A map with a set key is written as two lines: the keys as an indexed JSON array ("0:
        // [1]") and the values as a JSON object keyed by the same index.
        logger.logWithSerialize("orgs", Map.of(Set.of(1L), 2L));
        logger.end("run");

        assertEquals("CNY", ds.next().getString("number"));
        String logs = logger.getLogs();
        // Each "[...FrmAnalyzeLoggerTest.java:N)] " prefix is dropped and "cost N ms" becomes
        // "cost", so the comparison depends on neither line numbers nor timing. Each open section
        // adds one tab to the lines inside it, while end writes "name: cost" one level further
        // out.
        String text = logs.replaceAll("\\[[^\\[\\]]*FrmAnalyzeLoggerTest\\.java:\\d+\\)\\] ", "").replaceAll("cost \\d+ ms", "cost");
        assertEquals("run\n\t对账\n"
                + "\t{\"entityName\":\"bd_currency\",\"selectFields\":\"id,number\",\"filters\":\"[id = " + cur.getPkValue()
                + "]\",\"top\":\"5\"}\n\tid\tnumber\n\t" + cur.getPkValue() + "\tCNY\n"
                + "\tdetail\n\t\tbiz\n"
                + "\t\trule\tcurrency\tassist1_app\tassist2_app\tassist3_app\tassist4_app\tassist5_app\tassist6_app\tassist7_app"
                + "\tassist8_app\tbillentity\tbillid\tbillno\tbizdc\tbillamount\tbillorg\n"
                + "\t\tr1\t7\t1\tnull\tnull\tnull\tnull\tnull\tnull\t8\tar_finarbill\t9\tB-1\t-1\t12.50\t3\n"
                + "\tdetail: cost\n\tempty: cost\n\torgs.keys: [\"0: [1]\"]\n\torgs.values: {\"0\":\"2\"}\n"
                + "run: cost\n", text);

        FormView view = new FormView(new FormShowParameter());
        // downloadLog opens a URL on the view, and its configKey and id parameters fetch a file
        // that must equal the unedited log text when decoded as UTF-8.
        FrmCommonUtil.downloadLog(view, "frm.log", logs);
        Map<String, String> query = new HashMap<>();
        for (String p : new URL(view.getOpenedUrls().get(0)).getQuery().split("&")) {
            query.put(p.split("=")[0], p.split("=")[1]);
        }
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        assertEquals(logs, new String(files.get(query.get("configKey"), query.get("id")).getInputStream().readAllBytes(),
                StandardCharsets.UTF_8));
    }

    /** L1: child threads that log under their parent's section at the same time as the parent lose no line. */
    @Test
    void childThreadsLogTogetherWithTheParent() throws Exception {
        FrmAnalyzeLogger logger = new FrmAnalyzeLogger();
        // The parent key is the creating thread's id as a string, and each child passes it to
        // setParentThread so that its sections land in the parent's log.
        String parent = String.valueOf(Thread.currentThread().getId());
        logger.begin("run");
        List<Thread> children = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            children.add(new Thread(() -> {
                logger.setParentThread(parent);
                for (int i = 0; i < 500; i++) {
                    logger.begin("step");
                    logger.log("line");
                    logger.end("step");
                }
            }));
        }
        children.forEach(Thread::start);
        for (int i = 0; i < 2000; i++) {
            logger.log("parent line");
        }
        for (Thread child : children) {
            child.join();
        }
        logger.end("run");
        String logs = logger.getLogs();
        // The split keeps trailing empty pieces (limit -1), so the piece count minus one is the
        // number of matches: 8 threads times 500 gives 4000. The "] " before "line" stops "parent
        // line" from being counted here.
        assertEquals(8 * 500, logs.split("\\] line\n", -1).length - 1);
        assertEquals(2000, logs.split("\\] parent line\n", -1).length - 1);
    }
}
