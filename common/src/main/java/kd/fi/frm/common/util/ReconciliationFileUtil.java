/*
 * Exports reconciliation plans, together with their data-fetch rules, the common filter settings
 * those rules use and the amount types of the plans' business apps, as UTF-8 JSON files, zips
 * them, and imports such a zip into an organization. On export, exportPlan writes base-data
 * numbers into each module row, serializes each record with getJson, writes it through saveTplFile
 * into one of three folders under the given path, packs them with zipFile and then removes the
 * folders with deleteFile. On import, uploadRule fetches the zip from the temp file cache and
 * saveZip sorts its entries by path. Inside one new transaction, saveZip imports common filters,
 * then amount types, rules and plans through importSave, which shares an old-id-to-new-id map so
 * later records can relink to earlier ones. Problems come back in the result maps: under "error"
 * on export and in the "ERROR" list on import.
 */
package kd.fi.frm.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.AssistDataType;

import org.apache.commons.io.FilenameUtils;

public class ReconciliationFileUtil {

    private static final Log log = LogFactory.getLog(ReconciliationFileUtil.class);
    /**
     * The three folder names are also matched by zipFile to cut zip entry names and by saveZip to
     * choose the entity type, so renaming one changes both export and import.
     */
    private static final String planFolder = "reconciliationPlan";
    private static final String commonFilterFolder = "commonFilterFolder";
    private static final String amountTypeFolder = "amountType";
    /**
     * Entity names passed to the platform load, query, delete and save helpers.
     */
    private static final String planBill = "ai_reconciliation_scheme";
    private static final String amountTypeBill = "frm_amount_type";
    private static final String commonFilterBill = "frm_rec_common_filter";
    private static final String ruleBill = "frm_recdatarule";

    /**
     * 导出对账方案及关联数据并打包为 zip
     * @param path
     * @param ids
     */
    public static Map<String, String> exportPlan(String path, Set<Long> ids) {
        // Holds "error" (set by saveTplFile on an IOException), "fileName" (the zip path) and
        // "success".
        Map<String, String> result = new HashMap<>();
        // 按id加载对账方案
        DynamicObject[] recPlan = BusinessDataServiceHelper.load(
                ids.toArray(), MetadataServiceHelper.getDataEntityType(planBill));

        // Business app ids of all exported plans; amount types are later exported for every app
        // collected here.
        Set<String> appIds = new HashSet<>(recPlan.length);
        Set<Long> commonfilterIds = new HashSet<>();
        for (DynamicObject plan : recPlan) {
            DynamicObjectCollection moduleEntries = plan.getDynamicObjectCollection("modularentryentity");
            DynamicObjectCollection fieldEnt = plan.getDynamicObjectCollection("fieldmapentry");
            for (DynamicObject moduleRow : moduleEntries) {
                // Per module row, maps a field key to the numbers of the records selected in that
                // field, so the import can find the same records in another data set by number
                // rather than by id.
                Map<String, List<String>> baseNumberMap = new HashMap<>();
                for (DynamicObject fieldEn : fieldEnt) {
                    String fieldKey = fieldEn.getString("fieldkey");
                    String bdtype = fieldEn.getString("datatype");
                    // Base-data fields read their ids from the row's collection named by the field
                    // key and look them up in the field's own entity; every other data type reads
                    // all assistvalue ids of the row's acctassistentry and looks them up in
                    // bos_assistantdata_detail.
                    String entityName = AssistDataType.isBaseDataType(bdtype) ? "" : "bos_assistantdata_detail";
                    Set<Object> baseids = new HashSet<>();
                    if (AssistDataType.isBaseDataType(bdtype)) {
                        DynamicObjectCollection baseColl = moduleRow.getDynamicObjectCollection(fieldKey);
                        for(DynamicObject base: baseColl){
                            baseids.add(base.get("fbasedataid_id"));
                        }
                        entityName = fieldEn.getString("entityid");
                    }else {
                        DynamicObjectCollection assistantEntry = moduleRow.getDynamicObjectCollection("acctassistentry");
                        for(DynamicObject base: assistantEntry){
                            baseids.add(base.get("assistvalue"));
                        }
                    }
                    // Skips the number query when the field has no selected ids, and a field only
                    // gets a map entry when at least one number was found.
                    if(baseids.size() > 0){
                        List<String> numbers = new ArrayList<>();
                        DynamicObjectCollection numberCol = QueryServiceHelper.query(entityName, "number", new QFilter[]{new QFilter("id", "in", baseids)});
                        for(DynamicObject numberDyn: numberCol){
                            numbers.add(numberDyn.getString("number"));
                        }
                        if(numbers.size() > 0){
                            baseNumberMap.put(fieldKey, numbers);
                        }
                    }
                }
                // An empty string is written when no field has numbers, so any earlier
                // bdinfoimport value on the row is replaced as well.
                String baseNumberMapString = "";
                if(baseNumberMap.size() > 0){
                    baseNumberMapString = SerializationUtils.toJsonString(baseNumberMap);
                }
                // Set before the plan is serialized, so the JSON carries a value such as
                // {"fa":["F01","F02"]}; on import setDynamicEntryProp turns these numbers back
                // into ids valid for the target organization.
                moduleRow.set("bdinfoimport", baseNumberMapString);
            }
            //1.对账方案
            String planStr = getJson(plan);
            // Writes path/reconciliationPlan/plan<create org number><plan number>/<plan
            // number>.json; for org "A01" and plan "P1" that is
            // reconciliationPlan/planA01P1/P1.json.
            saveTplFile(path, plan.getString("number") + ".json", planStr, result, planFolder
                    + "/plan" + plan.getDynamicObject("createorg").getString("number")
                    + plan.getString("number"));

            //2.方案下的取数规则
            String appid = plan.getString("bizapp_id");
            // The rule is the one the plan points to through reconciliactionconfig and is written
            // into the same per-plan folder.
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(plan.getLong("reconciliactionconfig.id"), ruleBill);
            String ruleString = getJson(rule);
            // Any entry whose last path segment starts with "rule" is read back by saveZip as a
            // rule, so this file name is what marks it as one.
            saveTplFile(path, "rule"+".json", ruleString, result, planFolder
                    + "/plan" + plan.getDynamicObject("createorg").getString("number")
                    +plan.getString("number"));

            appIds.add(appid);
            // Rule entries name their common filter; the set merges filters shared by several
            // rules or plans so each is exported once.
            DynamicObjectCollection ruleEntries = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : ruleEntries) {
                commonfilterIds.add(dyn.getLong("commonfilter_id"));
            }
        }
        //3.方案关联的通用设置
        DynamicObject[] commonFilters = BusinessDataServiceHelper.load(
                commonfilterIds.toArray(), MetadataServiceHelper.getDataEntityType(commonFilterBill));
        for (DynamicObject commonFilter : commonFilters) {
            String comFilStr = getJson(commonFilter);
            saveTplFile(path, commonFilter.getDynamicObject("bizobj").getString("number")
                    + commonFilter.getString("number") + ".json", comFilStr, result, commonFilterFolder);
        }

        //4.金额类别
        Set<Long> idset = new HashSet<>();
        // Exports every amount type whose business app matches one of the plans, not only those a
        // rule references.
        DynamicObjectCollection amountTypeIds = QueryServiceHelper.query(amountTypeBill,
                "id", new QFilter[]{new QFilter("bizapp", "in", appIds)});
        for (DynamicObject dyn : amountTypeIds) {
            idset.add(dyn.getLong("id"));
        }
        DynamicObject[] amountTypes = BusinessDataServiceHelper.load(idset.toArray(),
                MetadataServiceHelper.getDataEntityType(amountTypeBill));
        for (DynamicObject type : amountTypes) {
            String amountTypeStr = getJson(type);
            // Amount type files are named by app number alone; saveTplFile deletes an existing
            // file of that name before writing.
            saveTplFile(path, type.getDynamicObject("bizapp").getString("number") + ".json", amountTypeStr, result, amountTypeFolder);
        }

        // On a write error the zip is not built and the working folders stay on disk.
        if (result.get("error") != null) {
            return result;
        }
        //5.压缩文件夹
        String planZipPath = path+File.separator + planFolder;
        // The File is built from the folder part and the name part given by FilenameUtils rather
        // than from the raw string.
        File planDir = new File(FilenameUtils.getFullPath(planZipPath), FilenameUtils.getName(planZipPath));

        String commonFilterZipPath = path+File.separator + commonFilterFolder;
        String amountTypeZipPath = path+File.separator + amountTypeFolder;
        // The three folders are listed for zipping only when the plan folder exists; otherwise all
        // three slots stay null.
        String[] files = new String[3];
        if(planDir.exists()){
            files[0] = planZipPath;
            files[1] = commonFilterZipPath;
            files[2] = amountTypeZipPath;
        }
        // The zip is named after the first id the set's iterator returns, for example
        // path/1001.zip; with a HashSet that is not necessarily the smallest id.
        String fileName = path + File.separator + ids.iterator().next() + ".zip";
        File zipFile = new File(FilenameUtils.getFullPath(fileName), FilenameUtils.getName(fileName));
        // Closing the ZipOutputStream in try-with-resources writes the zip's central directory; an
        // IOException is rethrown unchecked.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            zipFile(files, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (zipFile.exists()) {
            result.put("fileName", zipFile.getPath());
        }
        // The working folders are removed only after the zip has been written, since zipFile reads
        // from them.
        deleteFile(planZipPath);
        deleteFile(commonFilterZipPath);
        deleteFile(amountTypeZipPath);
        // The success message is added whether or not "fileName" was set.
        result.put("success", ResManager.loadKDString("备份成功", "ReconciliationFileUtil_0", "fi-ai-common"));
        return result;
    }

    /**
     * 序列化
     * @param dyn
     * @return
     */
    public static String getJson(DynamicObject dyn){
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dyn.getDynamicObjectType());
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(dyn, null);
    }

    /**
     * Builds a File from the path's folder and name parts and deletes it, recursively for folders.
     */
    public static void deleteFile(String deletePath){
        File file = new File(FilenameUtils.getFullPath(deletePath), FilenameUtils.getName(deletePath));
        deleteKd(file);
    }

    /**
     * A missing path is a no-op. A plain file is deleted directly; a folder is emptied depth
     * first, files directly and subfolders by recursion, and then deleted itself. The first delete
     * that fails throws a RuntimeException naming that path, leaving whatever was not yet reached
     * in place.
     */
    public static void deleteKd(File file){
        if(!file.exists()){
            return;
        }
        if(!file.isDirectory()){
            boolean delete = file.delete();
            if (!delete) {
                throw new RuntimeException(String.format(ResManager.loadKDString("删除文件出错，原文件%s无法删除", "ReconciliationFileUtil_14", "fi-ai-common"), file.getAbsolutePath()));
            }
        }else if(file.isDirectory()){
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; ++i) {
                File delfile = fileList[i];
                if(!delfile.isDirectory()){
                    boolean delete = delfile.delete();
                    if (!delete) {
                        throw new RuntimeException(String.format(ResManager.loadKDString("删除文件出错，原文件%s无法删除", "ReconciliationFileUtil_14", "fi-ai-common"), delfile.getAbsolutePath()));
                    }
                }else if(delfile.isDirectory()){
                    deleteKd(fileList[i]);
                }
            }
            boolean delete = file.delete();
            if (!delete) {
                throw new RuntimeException(String.format(ResManager.loadKDString("删除文件出错，原文件%s无法删除", "ReconciliationFileUtil_14", "fi-ai-common"), file.getAbsolutePath()));
            }
        }
    }

    /**
     * 文件导出路径
     *
     * @param exportPath
     * @param fileName
     * @param fileContext
     * @return
     */

    private static String saveTplFile(String exportPath, String fileName, String fileContext, Map<String, String> checkInMsg, String folder) {
        try {
            // For ("/tmp/out", "P1.json", "commonFilterFolder") getFullPath gives
            // "/tmp/out/commonFilterFolder/P1.json".
            String fullPath = getFullPath(exportPath, fileName, folder);
            //创建文件夹
            String[] abovePath = fullPath.split(fileName);
            File fileAbovePath = new File(FilenameUtils.getFullPath(abovePath[0]), FilenameUtils.getName(abovePath[0]));
            if (!fileAbovePath.exists()) {
                // mkdirs also creates missing parents such as the per-plan folder below
                // reconciliationPlan.
                fileAbovePath.mkdirs();
            }
            File file = new File(FilenameUtils.getFullPath(fullPath), FilenameUtils.getName(fullPath));
            // An earlier file of the same name is deleted first because createNewFile returns
            // false for an existing file, which would otherwise be reported as an invalid file.
            if (file.exists()) {
                boolean delete = file.delete();
                if (!delete) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("保存文件出错，原文件%s无法删除", "ReconciliationFileUtil_15", "fi-ai-common"), fullPath));
                }
            }
            boolean result = file.createNewFile();
            if (!result) {
                throw new RuntimeException(String.format(ResManager.loadKDString("创建文件出错，文件%s不合法", "ReconciliationFileUtil_16", "fi-ai-common"), fullPath));
            }
            // Written as UTF-8, the same charset saveZip uses when it decodes entries.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)){
                writer.write(fileContext);
            }
            return fullPath;
        } catch (IOException e) {
            log.error(e);
            checkInMsg.put("error", String.format(ResManager.loadKDString("生成文件：%1$s出错:%2$s", "ReconciliationFileUtil_6", "fi-frm-common"), fileName, e.getMessage()));
            return "";
        }
    }

    private static String getFullPath(String exportPath, String filename, String folder) {
        // The folder is concatenated into the format string and the two %s slots take the export
        // path and the file name, joined with the platform separator.
        return String.format("%s" + System.getProperty("file.separator") + folder + System.getProperty("file.separator") + "%s", exportPath, filename);
    }


    /**
     * Recurses into directories. Each file gets an entry name cut from the first known folder name
     * onward, e.g. "/tmp/out/reconciliationPlan/planA01P1/P1.json" becomes
     * "reconciliationPlan/planA01P1/P1.json". The name keeps the platform separator, which is why
     * saveZip splits on both "\" and "/". Missing paths are skipped. Exceptions here are logged,
     * not rethrown.
     */
    private static void zipFile(String[] files, ZipOutputStream out) {
        try {
            for (String fileName : files) {
                // 生成相对目录结构
                File file = new File(FilenameUtils.getFullPath(fileName), FilenameUtils.getName(fileName));
                String path = file.getAbsolutePath();
                if (!file.exists()) {
                    continue; // e.g. no common filter folder when the rules use none
                } else if (file.isDirectory()) {
                    File[] listFiles = file.listFiles();
                    String[] tempFiles = new String[listFiles.length];
                    int i = 0;
                    for (File tempFile : listFiles) {
                        tempFiles[i++] = tempFile.getAbsolutePath();
                    }
                    zipFile(tempFiles, out);
                } else {
                    int folderIndex = -1;
                    // The plan folder is checked first, so a path containing more than one folder
                    // name is cut at reconciliationPlan.
                    if(path.contains(planFolder)){
                        folderIndex = path.indexOf(planFolder);
                    }else if(path.contains(commonFilterFolder)){
                        folderIndex = path.indexOf(commonFilterFolder);
                    }else if(path.contains(amountTypeFolder)){
                        folderIndex = path.indexOf(amountTypeFolder);
                    }
                    if(folderIndex == -1){
                        // A file under none of the three folders ends this whole call, so the
                        // names after it in the same array are not zipped.
                        return;
                    }
                    path = path.substring(folderIndex);
                    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        ZipEntry entry = new ZipEntry(path);
                        // Entries are deflated and copied through a 1 KB buffer; each entry is
                        // closed before the next one is opened.
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        int n = 0;
                        byte[] buf = new byte[1024];
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        out.closeEntry();
                    }
                }
            }
        } catch (Exception e) {
            // Failures here are only logged, so exportPlan still reports success with whatever
            // entries were written.
            log.error(e);
        }
    }

    /**
     * 上传文件开始
     * @param fileUrl
     * @param orgId
     * @param isCover
     * @return
     */
    public static Map<String, List<String>> uploadRule(String fileUrl, Long orgId, boolean isCover) {
        // Errors collect under "ERROR"; with no errors the map is returned empty.
        Map<String, List<String>> result = new HashMap<>(12);

        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        TempFileCacheDownloadable.Content zipContent = null;

        try {
            // The download URL's query string is split at "&" and each pair at "=" without URL
            // decoding; configKey and id pick the zip in the temp file cache.
            String[] queryParams = new URL(fileUrl).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
            for (String s : queryParams) {
                String[] p = s.split("=");
                downloadFileParams.put(p[0], p[1]);
            }
            zipContent = downLoad.get(downloadFileParams.get("configKey"),
                    downloadFileParams.get("id"));
        } catch (MalformedURLException exp) {
            // A URL that cannot be parsed is reported as an error without reading anything.
            log.error(exp);
            putError(result, exp.getMessage());
            return result;
        }

        InputStream inStream = zipContent.getInputStream();
        // saveZip closes its ZipInputStream, which also closes this stream.
        result = saveZip(inStream, orgId, isCover);
        return result;
    }

    /**
     * The result map of saveZip is dropped, so errors from this entry point only reach the log.
     */
    public static void uploadRuleForTest(InputStream inStream, Long orgId, boolean isCover){
        saveZip(inStream, orgId, isCover);
    }

    private static Map<String, List<String>> saveZip(InputStream inStream, Long orgId, boolean isCover){
        Map<String, List<String>> result = new HashMap<>(16);
        String jsonFileSuffix = ".json";
        // Each JSON entry is read into a 5 MB buffer, decoded in chunks of that size and appended.
        int chunkSize = 5 * 1024 * 1024;
        try (ZipInputStream zipIn = new ZipInputStream(inStream)) {
            ZipEntry zipEntry = null;
            // All imports run in one new transaction; a failure while importing marks it for
            // rollback, so nothing from the zip is kept. Reading the entries happens before
            // anything is saved.
            try(TXHandle txHandle= TX.requiresNew()){
                List<String> planList = new ArrayList<>();
                List<String> ruleList = new ArrayList<>();
                List<String> amountTypeList = new ArrayList<>();
                List<String> commonFilterList = new ArrayList<>();
                // Every entry is read and sorted first, so the import order below does not depend
                // on the entry order in the zip.
                while ((zipEntry = zipIn.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    // 根据文件路径判断实体类型
                    String entityName = planBill;
                    String metaName = zipEntry.getName();
                    // 分割字符串 判断是否为取数规则
                    String[] splitWindows = metaName.split("\\\\");
                    String[] splitLinux = metaName.split("/");
                    // Folder prefixes decide amount types and common filters; for example
                    // "reconciliationPlan/planA01P1/rule.json" becomes a rule, and
                    // "reconciliationPlan/planA01P1/P1.json" stays a plan.
                    if (metaName.startsWith(amountTypeFolder)) {
                        entityName = amountTypeBill;
                    } else if (metaName.startsWith(commonFilterFolder)) {
                        entityName = commonFilterBill;
                    } else if (splitWindows[splitWindows.length - 1].startsWith("rule")
                            || splitLinux[splitLinux.length - 1].startsWith("rule")) {
                        entityName = ruleBill;
                    }

                    int readByte = 0;
                    int len = 0;
                    byte[] buf = new byte[chunkSize];
                    StringBuilder contentBuilder = new StringBuilder();
                    // 读取内容
                    // 仅解析JSON文件
                    if (metaName.endsWith(jsonFileSuffix)) {
                        while ((readByte = zipIn.read()) != -1) {
                            buf[len] = (byte) readByte;
                            if (++len == chunkSize) {
                                contentBuilder.append(new String(buf, 0, len, StandardCharsets.UTF_8));
                                len = 0;
                            }
                        }
                        if (len > 0) {
                            contentBuilder.append(new String(buf, 0, len, StandardCharsets.UTF_8));
                        }
                        String content = contentBuilder.toString();
                        if(entityName.equals(planBill)){
                            planList.add(content);
                        }else if(entityName.equals(ruleBill)){
                            ruleList.add(content);
                        }else if(entityName.equals(amountTypeBill)){
                            amountTypeList.add(content);
                        }else{
                            commonFilterList.add(content);
                        }
                    }
                }
                // Filled with the ids of common filters, rules and matched amount type entries as
                // they are saved, and read when rules and plans relink to them.
                Map<Long, Object> oldIdToNewId = new HashMap<>();
                try{
                    // Common filters and amount types come before rules, and rules before plans,
                    // so each later record finds the new ids it points to in oldIdToNewId. Only
                    // rules and plans are saved as organization templates (isBaseOrgTpl true).
                    for(String content: commonFilterList){
                        importSave(content, commonFilterBill, false, orgId, isCover, oldIdToNewId);
                    }
                    for(String content: amountTypeList){
                        importSave(content, amountTypeBill, false, orgId, isCover, oldIdToNewId);
                    }
                    for(String content: ruleList){
                        importSave(content, ruleBill, true, orgId, isCover, oldIdToNewId);
                    }
                    for(String content: planList){
                        importSave(content, planBill, true, orgId, isCover, oldIdToNewId);
                    }
                } catch (Exception importEx) {
                    // The import exception is rethrown after marking rollback so the outer catch
                    // can report it.
                    txHandle.markRollback();
                    throw importEx;
                }
            }
        } catch (Exception e) {
            log.error(e);
            // Business exceptions carry a readable message and are reported as is; any other
            // exception is reported with its full stack trace.
            if(e instanceof KDBizException){
                putError(result, e.getMessage());
            }else{
                putError(result, ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return result;
    }

    private static Map<String, List<String>> putError(Map<String, List<String>> result, String errorMsg){
        // Appends to the existing "ERROR" list, creating it on first use; it returns the same map
        // it was given.
        List<String> errors = result.get("ERROR");
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(errorMsg);
        result.put("ERROR", errors);
        return result;
    }

    private static Map<Long, Object> importSave(String content, String entityName, boolean isBaseOrgTpl, Long orgId, boolean isCover, Map<Long, Object> oldIdToNewId){
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                (DynamicObjectType) ORM.create().getDataEntityType(entityName));
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // The JSON is read back into an object of the named entity type, keeping the ids and
        // numbers of the exporting data set.
        DynamicObject dyn = (DynamicObject) jser.deserializeFromString(content, null);
        // The account table number is set only for plans and is used by setProp to find accounts
        // within that table.
        String accTypeNumber = "";
        if(entityName.equals(planBill)){
            accTypeNumber = dyn.getDynamicObject("accounttable").getString("number");
        }
        Map<String, DynamicObject> fieldMap = new HashMap<>();
        // Field settings of plans and common filters are indexed by field key so
        // setDynamicEntryProp can learn the entity and data type of each bdinfoimport key.
        if(entityName.equals(planBill) || entityName.equals(commonFilterBill)){
            DynamicObjectCollection fieldmapentry = dyn.getDynamicObjectCollection("fieldmapentry");
            for(DynamicObject field: fieldmapentry){
                fieldMap.put(field.getString("fieldkey"), field);
            }
        }

        DataEntityPropertyCollection properties = dyn.getDynamicObjectType().getProperties();
        DynamicObject newDyn = null;
        //按实体类型分别处理
        if(entityName.equals(planBill)){
            String appNumber = dyn.getDynamicObject("bizapp").getString("number");
            Object accountTableId = dyn.getDynamicObject("accounttable").getPkValue();
            QFilter createOrgF = new QFilter("createorg","=", orgId);
            QFilter bizappF = new QFilter("bizapp.number","=", appNumber);
            QFilter accountTableF = new QFilter("accounttable", "=", accountTableId);
            // For a plan, cover deletes the org's plans with the same app and account table;
            // without cover, any plan of the org for the same app, whatever its account table,
            // blocks the import.
            if (isCover) {
                DeleteServiceHelper.delete(entityName, new QFilter[]{createOrgF, bizappF, accountTableF});
            } else {
                DynamicObject existing = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{createOrgF, bizappF});
                if (existing != null) {
                    throw new KDBizException(String.format(ResManager
                            .loadKDString("当前组织存在业务系统为%s的方案，无法引入",
                                    "ReconciliationFileUtil_17", "fi-ai-common"),
                            appNumber));
                }
            }
            // With cover, setCreatePro copies the primary key, so clearing it here makes a plan
            // from another use organization get a new id.
            long useOrgId = ((DynamicObject) dyn.get("useorg")).getLong("id");
            if(useOrgId != orgId){
                dyn.set("id", null);// 使用组织与当前组织不同时清空id
            }
            newDyn = ORM.create().newDynamicObject(dyn.getDynamicObjectType());
            setCreatePro(dyn, newDyn, properties, isBaseOrgTpl, fieldMap, orgId, oldIdToNewId, accTypeNumber, appNumber, isCover);
        } else if(entityName.equals(ruleBill)){
            String appNumber = dyn.getDynamicObject("bizapp").getString("number");
            QFilter useOrgF = new QFilter("useorg","=", orgId);
            QFilter bizappF = new QFilter("bizapp.number","=", appNumber);
            // Without cover, any rule of this use organization for the same app blocks the import.
            if (isCover) {
                // Cover removes only the rule with the exported id in this org, so the copy can
                // take over that id; a rule from another use org gets a new id.
                long id = dyn.getLong("id");
                QFilter idFilter = new QFilter("id", "=", id);
                DeleteServiceHelper.delete(entityName, new QFilter[]{idFilter, useOrgF});
            } else {
                DynamicObject existing = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{useOrgF, bizappF});
                if (existing != null) {
                    throw new KDBizException(String.format(ResManager
                            .loadKDString("当前组织存在业务系统为:%s的取数规则，无法引入",
                                    "ReconciliationFileUtil_18", "fi-ai-common"),
                            appNumber));
                }
            }
            newDyn = ORM.create().newDynamicObject(dyn.getDynamicObjectType());
            setCreatePro(dyn, newDyn, properties, isBaseOrgTpl, fieldMap, orgId, oldIdToNewId, accTypeNumber, appNumber, isCover);
            if (isCover && ((DynamicObject) dyn.get("useorg")).getLong("id") != orgId) {
                newDyn.set("id", null);// 规则来自其他组织时清空id, 其id仍属于原规则
            }
            // reconassist is set to the fixed value "reconassist" on every imported rule.
            newDyn.set("reconassist", "reconassist");
        } else if(entityName.equals(amountTypeBill)){
            // Amount types are matched by app number alone, across organizations.
            String appNumber = dyn.getDynamicObject("bizapp").getString("number");
            QFilter bizappF = new QFilter("bizapp.number", "=", appNumber);
            DynamicObject existing = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{bizappF});
            if (existing != null && isCover) {
                // With cover, the existing record is loaded and merged by setCoverPro, keeping its
                // id and its existing entry rows.
                newDyn = BusinessDataServiceHelper.loadSingle(existing.get("id"), dyn.getDynamicObjectType());
                //table覆盖
                setCoverPro(dyn, newDyn, properties, isBaseOrgTpl, fieldMap, true, orgId, oldIdToNewId, appNumber);
            }else if (existing != null && !isCover) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("业务系统:%s已存在金额类别，无法引入",
                                "ReconciliationFileUtil_19", "fi-ai-common"),
                        appNumber));
            }else{
                newDyn = ORM.create().newDynamicObject(dyn.getDynamicObjectType());
                setCreatePro(dyn, newDyn, properties, isBaseOrgTpl, fieldMap, orgId, oldIdToNewId, accTypeNumber, appNumber, isCover);
            }
        } else if(entityName.equals(commonFilterBill)){
            // Common filters are matched by business object number plus name.
            String objNumber = dyn.getDynamicObject("bizobj").getString("number");
            String name = dyn.getString("name");
            QFilter objNumberF = new QFilter("bizobj.number","=", objNumber);
            QFilter nameF = new QFilter("name", "=", name);
            DynamicObject existing = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{objNumberF, nameF});
            if (existing != null && isCover) {
                // With cover, the existing filter keeps its id and header, while setCoverPro
                // replaces all its entry rows.
                newDyn = BusinessDataServiceHelper.loadSingle(existing.get("id"), dyn.getDynamicObjectType());
                setCoverPro(dyn, newDyn, properties, isBaseOrgTpl, fieldMap, false, orgId, oldIdToNewId, "");
            }else if (existing != null && !isCover) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("%1$s+%2$s:存在相同业务对象和名称的通用设置，无法引入",
                                "ReconciliationFileUtil_20", "fi-ai-common"),
                        objNumber, name));
            }else{
                newDyn = ORM.create().newDynamicObject(dyn.getDynamicObjectType());
                setCreatePro(dyn, newDyn, properties, isBaseOrgTpl, fieldMap, orgId, oldIdToNewId, accTypeNumber, "", isCover);
            }
            newDyn.set("reconassist", "reconassist");
        }else {
            // Any other entity name gets an empty new object; saveZip only passes the four names
            // handled above.
            newDyn = ORM.create().newDynamicObject(dyn.getDynamicObjectType());
        }

        //共同赋值
        DynamicObject org = ORM.create().newDynamicObject("bos_org");
        org.set("id", orgId);
        // Rules and plans are saved as belonging to the importing organization for both create org
        // and use org.
        if (isBaseOrgTpl) {
            newDyn.set("createorg", org);
            newDyn.set("useorg", org);
        }
        if(entityName.equals(planBill)){
            newDyn.set("dataruledesc", "1");
            // The rule may have been saved under a changed number, so it is linked by its new id.
            Object ruleId = oldIdToNewId.get(dyn.getLong("reconciliactionconfig_id"));
            if (ruleId != null) {
                newDyn.set("reconciliactionconfig", ruleId);
            }
            //获取子实体数据
            String planBalanceBasis = newDyn.getString("balancebasis");
            DynamicObjectCollection modularEntries = newDyn.getDynamicObjectCollection("modularentryentity");
            for(DynamicObject row: modularEntries){
                String rowBalanceBasis = row.getString("balancebasis1");
                if(StringUtils.isEmpty(rowBalanceBasis)){
                    row.set("balancebasis1", planBalanceBasis);
                }
            }
            DynamicObjectCollection assistEntries = newDyn.getDynamicObjectCollection("assistentry");
            for(DynamicObject row: assistEntries){
                String rowBalanceBasis = row.getString("balancebasis2");
                if(StringUtils.isEmpty(rowBalanceBasis)){
                    row.set("balancebasis2", planBalanceBasis);
                }
            }
            DynamicObjectCollection basedataEntries = newDyn.getDynamicObjectCollection("basedataentry");
            for(DynamicObject row: basedataEntries){
                String rowBalanceBasis = row.getString("balancebasis3");
                if(StringUtils.isEmpty(rowBalanceBasis)){
                    row.set("balancebasis3", planBalanceBasis);
                }
            }
        }else if(entityName.equals(ruleBill)){
            //取数规则赋值
            newDyn.set("amounttypedesc", "1");
        }
        // Every imported record has its org set to the importing organization.
        newDyn.set("org", org);

        // 若已存在编码,则更改后缀
        Boolean existFlag = createNewBillNo(newDyn, entityName);
        if (existFlag && "frm_recdatarule".equals(entityName)) {
            // 编码重复的取数规则设为非预置
            newDyn.set("preset", Boolean.FALSE);
        }
        // The platform save operation runs validation; a failed save throws through
        // handleOperationResult, which makes saveZip roll back the whole import.
        OperationResult executeOperate = OperationServiceHelper.executeOperate("save", entityName, new DynamicObject[]{newDyn},
				OperateOption.create());
        if (!executeOperate.isSuccess()) {
            DynamicObjectType entityType = newDyn.getDynamicObjectType();
            handleOperationResult(entityType.getDisplayName().getLocaleValue(), executeOperate);
        }
        //通用设置和取数规则需要记录一下引入前后id的关系
        if(entityName.equals(commonFilterBill) || entityName.equals(ruleBill)){
            List<Object> idObjs = executeOperate.getSuccessPkIds();
            if(idObjs != null && idObjs.size() > 0){
                oldIdToNewId.put(dyn.getLong("id"), idObjs.get(0));
            }
        }
        return oldIdToNewId;
    }

    private static Boolean createNewBillNo(DynamicObject newDyn, String entityName) {
        // Appends "#" until the number is free, e.g. if "R01" and "R01#" are taken by other records
        // it gives "R01##". Returns true when any suffix was added.
        String billno = newDyn.getString("number");
        boolean existFlag = false;
        // The record's own primary key is excluded, so a record saved under a reused id is not
        // counted as clashing with its own number.
        if(QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("number","=", billno),
                new QFilter("id", "!=", newDyn.getPkValue())})){
            existFlag = true;
            newDyn.set("number", billno+"#");
            // Recurses with the extended number until no other record has it; only the first
            // level's flag is returned, which is true whenever any suffix was added.
            createNewBillNo(newDyn, entityName);
        }
        return existFlag;
    }

    private static void handleOperationResult(String entityName, OperationResult result) {
        if (!result.isSuccess()) {
            // Collects the messages of every error or validation item of the operation.
            List<String> msg = result.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.toList());
            if (msg == null) {
                msg = new ArrayList<>(1);
            }

            // When no detail message exists, the operation's overall message is used, so the
            // thrown text is never only the entity name.
            if (msg.size() == 0) {
                msg.add(result.getMessage());
            }
            String errInfo = String.join(" ", msg);

            // The display name prefixes the joined messages, for example "<display name>:msg1
            // msg2".
            throw new KDBizException(entityName + ":" + errInfo);
        }
    }

    /**
     * 创建对象赋值
     * @param dyn
     * @param newDyn
     * @param properties
     */
    private static void setCreatePro(DynamicObject dyn, DynamicObject newDyn, DataEntityPropertyCollection properties,
                                     boolean isBaseOrgTpl, Map<String, DynamicObject> fieldMap, Long orgId, Map<Long, Object> oldIdToNewId, String accTypeNumber,
                                     String appNumber, boolean isCover){
        for (IDataEntityProperty prop : properties) {
            // The header primary key and masterid are skipped only without cover, so cover keeps
            // the exported id unless importSave clears it; multi-language locale properties are
            // skipped in both modes.
            if((!isCover) && ((dyn.getDynamicObjectType().getPrimaryKey()).equals(prop) || prop.getName().equals("masterid")) || prop instanceof DynamicLocaleProperty) {
                continue;
            } else if (prop instanceof EntryProp) {
                // 子分录
                DynamicObjectCollection entries = dyn.getDynamicObjectCollection(prop);
                DynamicObjectCollection newEntries = newDyn.getDynamicObjectCollection(prop);
                for (DynamicObject entry : entries) {
                    DataEntityPropertyCollection entryProperties = entry.getDynamicObjectType().getProperties();
                    // Entry and sub-entry primary keys are never copied, so their rows always get new ids.
                    DynamicObject newEntry = newEntries.addNew();
                    // 分录字段
                    for (IDataEntityProperty entryProp : entryProperties) {
                        if ((entry.getDynamicObjectType().getPrimaryKey()).equals(entryProp)) {
                            continue;
                        } else if(entryProp instanceof SubEntryProp){
                            //子分录逐行复制
                            SubEntryProp subEntryProp = (SubEntryProp) entryProp;
                            DataEntityPropertyCollection subProps = subEntryProp.getDynamicCollectionItemPropertyType().getProperties();
                            DynamicObjectCollection oldSubColls = entry.getDynamicObjectCollection(entryProp.getName());
                            DynamicObjectCollection newSubColls = newEntry.getDynamicObjectCollection(entryProp.getName());
                            for(DynamicObject oldRow: oldSubColls){
                                DynamicObject newRow = newSubColls.addNew();
                                for(IDataEntityProperty subProp: subProps){
                                    if (subProp.equals(subEntryProp.getDynamicCollectionItemPropertyType().getPrimaryKey())) {
                                        continue;
                                    }
                                    newRow.set(subProp.getName(), oldRow.get(subProp.getName()));
                                }
                            }
                        }else if(entryProp.getName().equals("commonfilter")
                                || entryProp.getName().equals("amttype")){
                            DynamicObject proDyn = entry.getDynamicObject(entryProp);
                            Object id = proDyn == null ? null : oldIdToNewId.get(proDyn.getLong("id"));
                            if(id != null){
                                newEntry.set(entryProp, id);
                                // Both the reference and its id property are set, so the object
                                // and its id stay consistent.
                                newEntry.set(((BasedataProp) entryProp).getRefIdProp(), id);
                            }else{
                                setProp(newEntry, entry, entryProp, orgId, accTypeNumber, appNumber);
                            }
                        }else if (entryProp instanceof DynamicLocaleProperty
                                || (isBaseOrgTpl && (entryProp.getName().startsWith("basedata") || entryProp.getName().startsWith("assistantfield")))) {
                            continue;
                        } else if(entryProp.getName().equals("bdinfoimport")){
                            setDynamicEntryProp(newEntry, entry, entryProp, fieldMap, orgId);
                        } else {
                            setProp(newEntry, entry, entryProp, orgId, accTypeNumber, appNumber);
                        }
                    }
                }
            }else{
                // Header fields, which are not entries, go through setProp, which looks base data
                // up again by number.
                setProp(newDyn, dyn, prop, orgId, accTypeNumber, appNumber);
            }
        }
    }

    /**
     * 覆盖对象赋值
     * @param dyn
     * @param newDyn
     * @param properties
     */
    private static Map<Long, Object> setCoverPro(DynamicObject dyn, DynamicObject newDyn, DataEntityPropertyCollection properties,
                                                 boolean isBaseOrgTpl, Map<String, DynamicObject> fieldMap, boolean isAmountType, Long orgId,
                                                 Map<Long, Object> oldIdToNewId, String appNumber){
        for( IDataEntityProperty prop : properties){
            // newDyn is the existing record, so its primary key, masterid and locale properties
            // are always kept.
            if((dyn.getDynamicObjectType().getPrimaryKey()).equals(prop) || prop.getName().equals("masterid") || prop instanceof DynamicLocaleProperty){
                continue;
            }else if(prop instanceof  EntryProp){
                DynamicObjectCollection entries = dyn.getDynamicObjectCollection(prop);
                DynamicObjectCollection newEntries = newDyn.getDynamicObjectCollection(prop);
                List<String> entryNumber = new ArrayList<>();
                // For amount types the existing rows are kept and their type numbers collected;
                // for other entities every existing row is removed and rebuilt from the import.
                if(isAmountType){
                    for(DynamicObject ent: newEntries){
                        entryNumber.add(ent.getString("typenumber"));
                    }
                }else{
                    newEntries.clear();
                }
                //金额类别保留已有分录, 新增不存在的
                int seq = newEntries.size();
                DataEntityPropertyCollection entryProperties = null;
                for(DynamicObject entry: entries) {
                    if(entryProperties == null){
                        entryProperties = entry.getDynamicObjectType().getProperties();
                    }
                    if(isAmountType){
                        // A row whose type number already exists only gets its English, Simplified
                        // and Traditional Chinese type name replaced, and the imported row id is
                        // mapped to the existing row id for later amount type references.
                        if(entryNumber.contains(entry.get("typenumber"))){
                            for (DynamicObject newEntry : newEntries) {
                                if (newEntry.getString("typenumber").equals(entry.getString("typenumber"))) {
                                    ILocaleString localeString = entry.getLocaleString("typename");
                                    LocaleString newLoc = TypesContainer.createInstance(LocaleString.class);
                                    newLoc.setLocaleValue_en(localeString.getLocaleValue_en());
                                    newLoc.setLocaleValue_zh_CN(localeString.getLocaleValue_zh_CN());
                                    newLoc.setLocaleValue_zh_TW(localeString.getLocaleValue_zh_TW());
                                    newEntry.set("typename", newLoc);
                                    oldIdToNewId.put(entry.getLong("id"), newEntry.get("id"));
                                }
                            }
                            continue;
                        }else{
                            // A type number not yet present is appended with only seq, type number
                            // and type name set.
                            DynamicObject createEnt = newEntries.addNew();
                            seq++;
                            createEnt.set("seq", seq);
                            createEnt.set("typenumber", entry.getString("typenumber"));
                            ILocaleString localeString = entry.getLocaleString("typename");
                            LocaleString newLoc = TypesContainer.createInstance(LocaleString.class);
                            newLoc.setLocaleValue_en(localeString.getLocaleValue_en());
                            newLoc.setLocaleValue_zh_CN(localeString.getLocaleValue_zh_CN());
                            newLoc.setLocaleValue_zh_TW(localeString.getLocaleValue_zh_TW());
                            createEnt.set("typename", entry.getLocaleString("typename"));
                            continue;
                        }
                    }
                    // Entries other than amount types are copied field by field with the same
                    // skipping rules as setCreatePro.
                    DynamicObject newEntry = newEntries.addNew();
                    for (IDataEntityProperty entryProp : entryProperties) {
                        if((entry.getDynamicObjectType().getPrimaryKey()).equals(entryProp)){
                            continue;
                        }else{
                            if (entryProp instanceof DynamicLocaleProperty
                                    || (isBaseOrgTpl && (entryProp.getName().startsWith("basedata") || entryProp.getName().startsWith("assistantfield")))) {
                                continue;
                            } else if(entryProp.getName().equals("bdinfoimport")){
                                setDynamicEntryProp(newEntry, entry, entryProp, fieldMap, orgId);
                            } else {
                                // No account table number is passed here, so account lookups in
                                // setProp get a null number.
                                setProp(newEntry, entry, entryProp, orgId, null, appNumber);
                            }
                        }
                    }
                }
            }else{
                setProp(newDyn, dyn, prop, orgId, null, appNumber);
            }
        }
        return oldIdToNewId;
    }

    private static void setDynamicEntryProp(DynamicObject newDyn, DynamicObject dyn, IDataEntityProperty prop, Map<String, DynamicObject> fieldMap, Long orgId){
        // A null or empty value means the export found no numbers for this row.
        String numberString = dyn.getString(prop);
        if(numberString == null || numberString.length() == 0){
            return;
        }
        // The value parses into field key to number list, for example {"fa":["F01","F02"]}; each
        // key must have a matching row in fieldMap.
        Map<String, List<String>> map = SerializationUtils.fromJsonString(numberString, Map.class);
        for(Map.Entry<String, List<String>> entry: map.entrySet()){
            DynamicObject field = fieldMap.get(entry.getKey());
            List<String> numberList = entry.getValue();
            String entityName = field.getString("entityid");
            String fieldKey = field.getString("fieldkey");
            String bdtype = field.getString("datatype");
            // Only base-data fields are restored: the numbers are looked up in the field's entity
            // within the base data the organization may use, and one row is added per match, so
            // numbers with no match are dropped.
            if(AssistDataType.isBaseDataType(bdtype)){
                DynamicObjectCollection idColl = QueryServiceHelper.query(entityName, "id",
                        new QFilter[]{new QFilter("number", "in", numberList), BaseDataServiceHelper.getBaseDataFilter(entityName, orgId)});
                DynamicObjectCollection mulBase = newDyn.getDynamicObjectCollection(fieldKey);
                for(DynamicObject idDyn: idColl){
                    DynamicObject base = mulBase.addNew();
                    base.set("fbasedataid_id", idDyn.get("id"));
                }
            }
        }
    }

    private static void setProp(DynamicObject newDyn, DynamicObject dyn, IDataEntityProperty prop, Long orgId, String accTypeNumber, String appNumber){
        // Multi-language text is rebuilt with English, Simplified Chinese and Traditional Chinese
        // values only.
        if(prop instanceof MuliLangTextProp){
            ILocaleString value = (ILocaleString) dyn.get(prop);
            LocaleString newLoc = TypesContainer.createInstance(LocaleString.class);
            newLoc.setLocaleValue_en(value.getLocaleValue_en());
            newLoc.setLocaleValue_zh_CN(value.getLocaleValue_zh_CN());
            newLoc.setLocaleValue_zh_TW(value.getLocaleValue_zh_TW());
            newDyn.set(prop, newLoc);
        }else if( prop instanceof MulBasedataProp){
            //多选基础资料id
            DynamicObjectCollection mulBaseRows = (DynamicObjectCollection) dyn.get(prop);
            // Each selected row is matched again by number in the target organization; accounts
            // are limited to the plan's account table and amount type layouts to the app.
            for(DynamicObject baseRow: mulBaseRows){
                DynamicObject base = baseRow.getDynamicObject("fbasedataid");
                String baseEntityName = base.getDataEntityType().getName();
                String number = base.getString("number");
                QFilter filter = null;
                if (baseEntityName.equals("bd_accountview")){
                    filter = new QFilter("accounttable.number", "=", accTypeNumber);
                }else if(baseEntityName.equals("frm_amouttype_layout")){
                    filter = new QFilter("amounttype.bizapp.number","=", appNumber);
                }
                DynamicObjectCollection dyns = QueryServiceHelper.query(baseEntityName, "id",
                        new QFilter[]{filter, new QFilter("number", "=", number), BaseDataServiceHelper.getBaseDataFilter(baseEntityName, orgId)});
                // The row's own pkid and old id are cleared, so a number with no match leaves a
                // row with no base data id.
                baseRow.set("pkid", null);
                baseRow.set("fbasedataid_id", null);
                if( dyns != null && dyns.size() > 0){
                    baseRow.set("fbasedataid_id", dyns.get(0).get("id"));
                }
            }
            // The source collection, with its rows changed in place, is what gets set on the new
            // object.
            newDyn.set(prop, mulBaseRows);
        }else if(prop instanceof BasedataProp) {
            //单基础资料
            DynamicObject baseObj = dyn.getDynamicObject(prop);
            // An empty single base-data field leaves the new field untouched.
            if(baseObj == null){
                return;
            }
            //科目按科目表过滤, 金额类别布局按业务系统过滤
            QFilter filter = null;
            if (baseObj.getDataEntityType().getName().equals("bd_accountview")){
                filter = new QFilter("accounttable.number", "=", accTypeNumber);
            }else if(baseObj.getDataEntityType().getName().equals("frm_amouttype_layout")){
                filter = new QFilter("amounttype.bizapp.number","=", appNumber);
            }
            String number = baseObj.getString("number");
            DynamicObjectCollection basedata = QueryServiceHelper.query(baseObj.getDataEntityType().getName(), "id",
                    new QFilter[]{filter, new QFilter("number", "=", number), BaseDataServiceHelper.getBaseDataFilter(baseObj.getDataEntityType().getName(), orgId)});
            // The first match is used for both the reference and its id property; with no match
            // the new field stays unset.
            if( basedata != null && basedata.size() > 0){
                newDyn.set(prop, basedata.get(0).get("id"));
                newDyn.set(((BasedataProp) prop).getRefIdProp(), basedata.get(0).get("id"));
            }
        }else{
            // Id properties such as bizapp_id are skipped because the base-data branches set them
            // together with their reference.
            if(prop.getName().endsWith("_id")){
                return;
            }
            // Any other value is set as read from the imported object, without conversion.
            newDyn.set(prop, dyn.get(prop));
        }
    }
}
