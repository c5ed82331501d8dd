/*
 * Runs a Detail reconciliation from start to end against the data file. load saves the file's
 * objects and returns the task fields. main builds the parameter model and the GL parameter from
 * those fields and adds the task with a publish message that wraps both. It then reads the detail
 * rows that the run cached under the task id, groups them by pid, prints one table line per group
 * that has bills, and prints voucher-only groups after the table. VOUCHER_NUMBERS is filled by
 * load and read when printing, so load must run first.
 */
package kd.fi.frm.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.CommonConstant;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;

/**
 * Plays the host: loads example-data.txt into the stand-in's store, creates a Detail reconciliation task as a form
 * of the module would, lets the stand-in's MQ hand it to the module's consumer, and prints the result.
 */
public class DetailReconciliationExample {
    /**
     * Maps a voucher id to its number, both as text from the data file. load fills it from each
     * gl_voucher line, and the printout uses it so that a row's vchid shows as a voucher number;
     * an id that is not in the map is shown as the id itself.
     */
    private static final Map<String, String> VOUCHER_NUMBERS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        // load saves every object of the file before it returns, so the store is filled before the
        // task is created.
        Map<String, String> task = load("example-data.txt");
        long org = Long.parseLong(task.get("org"));
        String app = task.get("app");
        // The model asks for detail data with account assist, for the single org and app named on
        // the task line.
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setOrgIds(Set.of(org));
        model.setAppIds(Set.of(app));
        model.setBookTypeId(Long.valueOf(task.get("booktype")));
        model.setPeriodId(Long.valueOf(task.get("period")));
        model.setDataType(DataTypeEnum.Detail);
        model.setAssistTypeEnum(AssistTypeEnum.Acct);
        // The GL parameter repeats the model's org, book type and period, and the app.
        RelationDataParam3 glParam = new RelationDataParam3();
        glParam.setAcctOrgID(org);
        glParam.setAcctBookTypeID(model.getBookTypeId());
        glParam.setPeriodid(model.getPeriodId());
        glParam.setAppId(app);
        // Only one account is reconciled: the account id from the task line.
        glParam.setAccountIds(Set.of(Long.valueOf(task.get("account"))));

        // The lambda wraps the same model and GL parameter set above, so the published message
        // carries exactly these values.
        DynamicObject taskObject = TaskDao.buildTask(org, app, model);
        TaskDao.addNew(taskObject, () -> {
            ReconciliationPublish publish = new ReconciliationPublish();
            publish.setParamModel(model);
            publish.setGlParam(glParam);
            return publish;
        });
        // The id is read from the task object after addNew has returned.
        long taskId = taskObject.getLong("id");
        System.out.println("Task " + taskId + ": " + TaskDao.getTaskInfo(taskId).getTaskStatus());

        // The detail rows: the rows of a group (bills and the vouchers they relate to) share pid and its totals.
        String json = AppCacheHelper.getResultCache(CommonConstant.KEY_AI_RECDETAILDATA + taskId);
        // LinkedHashMap keeps the groups in the order in which each group's first row appears in
        // the cached list.
        Map<Object, List<Map<?, ?>>> groups = new LinkedHashMap<>();
        // When nothing is cached (null), only the table headers and the voucher heading are
        // printed.
        for (Object row : json == null ? List.of() : (List<?>) SerializationUtils.fromJsonString(json, List.class)) {
            groups.computeIfAbsent(((Map<?, ?>) row).get("pid"), k -> new ArrayList<>()).add((Map<?, ?>) row);
        }
        String format = "%-16s %-16s %-10s %10s %10s %10s%n";
        System.out.printf(format, "Bill entity", "Bills", "Vouchers", "Bill amt", "GL amt", "Diff");
        List<String> alone = new ArrayList<>();
        for (List<Map<?, ?>> rows : groups.values()) {
            // The sets drop repeats and keep first-seen order. Repeats occur because the service
            // writes one row per bill per voucher line: a bill related to a voucher with two lines
            // appears twice, and a voucher shared by two bills also appears twice.
            Set<String> bills = new LinkedHashSet<>();
            Set<String> vouchers = new LinkedHashSet<>();
            for (Map<?, ?> row : rows) {
                if (row.get("billno") != null) {
                    bills.add((String) row.get("billno"));
                }
                if (row.get("vchid") != null) {
                    // getOrDefault falls back to the vchid text when the voucher number is not
                    // known.
                    vouchers.add(VOUCHER_NUMBERS.getOrDefault(row.get("vchid"), (String) row.get("vchid")));
                }
            }
            Map<?, ?> head = rows.get(0);
            // A group with no bill number holds only a voucher that no bill relates to; it is kept
            // in alone and printed after the table, with only its GL amount.
            if (bills.isEmpty()) {
                alone.add(String.format("  %-10s %10s", String.join(", ", vouchers), amount(head.get("glamt"))));
            } else {
                // The bill entity and the totals come from the group's first row; a bill group
                // with no related voucher shows a dash in the Vouchers column.
                System.out.printf(format, head.get("billentity"), String.join(", ", bills), vouchers.isEmpty() ? "-"
                        : String.join(", ", vouchers), amount(head.get("bizamt")), amount(head.get("glamt")),
                        amount(head.get("diff")));
            }
        }
        System.out.println("Vouchers that no bill relates to (GL amt):");
        alone.forEach(System.out::println);
    }

    /**
     * Parses the value through its text, so a JSON number or a string both work, and rounds half
     * up to two places; for example, 12.345 becomes 12.35.
     */
    private static BigDecimal amount(Object value) {
        return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Saves the objects of the data file into the store, each when its lines are read, and returns the fields of
     * its task line.
     */
    static Map<String, String> load(String resource) throws IOException {
        // Stays null when the file has no task line.
        Map<String, String> task = null;
        // Holds the objects open at each indent depth: index 0 is the top object being built, and
        // index n is the row added to a collection of the object at n-1.
        List<DynamicObject> levels = new ArrayList<>();
        // The data file is read from the class path as UTF-8 and closed by the try block.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(DetailReconciliationExample.class
                .getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                // The # test is made on the raw line, so an indented line that starts with # is
                // not skipped.
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                // Every two leading spaces make one level; for example, a line indented four
                // spaces is a level 2 row under the level 1 row above it.
                int level = (line.length() - line.stripLeading().length()) / 2;
                // The first word is the entity or collection name; the other words are key=value
                // pairs.
                String[] words = line.trim().split("\\s+");
                Map<String, String> fields = new LinkedHashMap<>();
                for (int i = 1; i < words.length; i++) {
                    // Each pair is split at its first =, so a value may contain = but no
                    // whitespace, because whitespace already split the words.
                    int at = words[i].indexOf('=');
                    fields.put(words[i].substring(0, at), words[i].substring(at + 1));
                }
                if (level == 0) {
                    // A new top-level line closes the previous object, which is saved with all its
                    // rows before the new line is handled.
                    saveTop(levels);
                    // The task line is a plain field map, not an object, so levels stays empty
                    // after it.
                    if ("task".equals(words[0])) {
                        task = fields;
                        continue;
                    }
                    levels.add(ORM.create().newDynamicObject(words[0]));
                } else {
                    // Dropping the entries at this depth and below closes the rows of deeper,
                    // earlier lines, so the new row goes under the nearest shallower line; for
                    // example, at level 1 only the top object stays.
                    levels.subList(level, levels.size()).clear();
                    levels.add(levels.get(level - 1).getDynamicObjectCollection(words[0]).addNew());
                }
                // dates as dates; the store turns the other values into the field's type
                fields.forEach((k, v) -> levels.get(level).set(k,
                        v.matches("\\d{4}-\\d\\d-\\d\\d") ? java.sql.Date.valueOf(v) : v));
                // Every gl_voucher line records its id and billno for the printout, at any depth.
                if ("gl_voucher".equals(words[0])) {
                    VOUCHER_NUMBERS.put(fields.get("id"), fields.get("billno"));
                }
            }
        }
        // The last top object has no later top-level line to trigger its save.
        saveTop(levels);
        return task;
    }

    /**
     * Saves the object at depth 0, whose collections hold the rows added under it, then empties
     * levels for the next top line; it does nothing when no object is open.
     */
    private static void saveTop(List<DynamicObject> levels) {
        if (!levels.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[] { levels.get(0) });
            levels.clear();
        }
    }
}
