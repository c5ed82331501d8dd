/*
 * Resolves, for a bill entity number, the field path that points to the book or book-type basedata
 * of the bill's application, and remembers each bill's app number. Per-app settings come from the
 * static appConfig table filled at class load. Each lookup reads the bill metadata, picks the app
 * entry by getAppId and searches the properties depth-first with searchField. Results live in
 * three static maps shared by all callers for the life of the class. Both field lookups also fill
 * the app-number map that getBillEntityAppNumber reads.
 */
package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DapCache {

    private final static String DapConfigCacheKey = "fi-ai-dapconfigs";
    private static Log log = LogFactory.getLog(DapCache.class);

    /**
     * Keyed by application number. Only 'fa', 'cal' and 'ar' are registered, and a bill whose app
     * is absent gets null from both field lookups.
     */
    private static Map<String, AppBookConfig> appConfig = new HashMap<>();
    /**
     * Cache reads take only the map's own lock, while misses are computed and stored under the
     * DapCache.class lock. containsKey is used, so a cached null still counts as a hit.
     */
    private static volatile Map<String, String> billBookTypeFieldCache = Collections.synchronizedMap(new HashMap<>());

    private static volatile Map<String, String> billBookFieldCache = Collections.synchronizedMap(new HashMap<>());

    private static volatile Map<String, String> billEntityAppNumCache = Collections.synchronizedMap(new HashMap<>());

    static {
        appConfig.put("fa", new AppBookConfig("fa", "fa_assetbook",
                "fa_depreuse", "t_bd_assetbookentry",
                "org", "depreuse"));
        appConfig.put("cal", new AppBookConfig("cal", "cal_bd_costaccount",
                "cal_bd_costaccounttype", "t_bd_costaccountentry",
                "calorg", null));
        appConfig.put("ar", new AppBookConfig("ar", "ar_policy",
                "ar_policytype", "t_bd_policybookentry",
                "org", "policytype"));
    }

    /**
     * Keyed by application number like appConfig, but read in this class only through
     * getOrgConfig.
     */
    private static Map<String, AppBookConfig> orgConfig = new HashMap<>(2);

    static {
        orgConfig.put("ap", new AppBookConfig("ap", null,
                null, "t_bd_glrefaporgs",
                "aporg", null));
        orgConfig.put("cas", new AppBookConfig("cas", null,
                null, "t_bd_glrefcasorgs",
                "casorg", null));
    }

    /**
     * Both getters hand out the static map itself, so any change a caller makes is seen by every
     * later caller.
     */
    public static Map<String, AppBookConfig> getOrgConfig() {
        return orgConfig;
    }

    public static Map<String, AppBookConfig> getAppConfig() {
        return appConfig;
    }

    public static String getBillBookTypeField(String billType) {
        return getBillBookTypeField(billType, null);
    }

    /**
     * Returns the dotted path of the first basedata field whose base entity is the app's
     * bookTypeEntity, or null. firstEntity narrows the search to that entry, plus its parent entry
     * for a subentry, and is part of the cache key.
     */
    public static String getBillBookTypeField(String billType, EntityType firstEntity) {
        String cacheKey = billType;
        // The key is a plain concatenation; for example, bill 'billA' with entry 'entry' gives
        // 'billAentry'.
        if (firstEntity != null) {
            cacheKey += firstEntity.getName();
        }
        if (billBookTypeFieldCache.containsKey(cacheKey)) {
            return billBookTypeFieldCache.get(cacheKey);
        }
        synchronized (DapCache.class) {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(billType);
            String appNum = meta.getAppId();
            if (!billEntityAppNumCache.containsKey(billType)) {
                billEntityAppNumCache.put(billType, appNum);
            }
            // This null is returned without being cached, so a bill from an unconfigured app
            // re-reads its metadata on every call.
            if (appConfig.get(appNum) == null) {
                return null;
            }
            String bookTypeEntity = appConfig.get(appNum).bookTypeEntity;
            // Here the null is cached, so later calls for the same key return it at once through
            // containsKey.
            if (bookTypeEntity == null) {
                billBookTypeFieldCache.put(cacheKey, null);
                return null;
            }
            Set<String> selectEntitys = null;
            if (firstEntity != null) {
                selectEntitys = new HashSet<>();
                selectEntitys.add(firstEntity.getName());
                // A subentry sits inside its parent entry, so the parent's name must also pass the
                // entry filter in searchField for the search to reach it.
                if (firstEntity instanceof SubEntryType) {
                    selectEntitys.add(firstEntity.getParent().getName());
                }
            }

            String bookTypeField = searchField(meta, bookTypeEntity, null, selectEntitys);
            billBookTypeFieldCache.put(cacheKey, bookTypeField);
            return bookTypeField;
        }

    }


    public static String getBillBookField(String billType) {
        return getBillBookField(billType, null);
    }

    /**
     * Same flow as getBillBookTypeField, but matches the app's bookEntity and uses its own cache.
     */
    public static String getBillBookField(String billType, EntityType firstEntity) {
        String cacheKey = billType;
        if (firstEntity != null) {
            cacheKey += firstEntity.getName();
        }
        if (billBookFieldCache.containsKey(cacheKey)) {
            return billBookFieldCache.get(cacheKey);
        }
        synchronized (DapCache.class) {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(billType);
            String appNum = meta.getAppId();
            if (!billEntityAppNumCache.containsKey(billType)) {
                billEntityAppNumCache.put(billType, appNum);
            }
            if (appConfig.get(appNum) == null) {
                return null;
            }
            String bookEntity = appConfig.get(appNum).bookEntity;
            if (bookEntity == null) {
                billBookFieldCache.put(cacheKey, null);
                return null;
            }
            Set<String> selectEntitys = null;
            if (firstEntity != null) {
                selectEntitys = new HashSet<>();
                selectEntitys.add(firstEntity.getName());
                if (firstEntity instanceof SubEntryType) {
                    selectEntitys.add(firstEntity.getParent().getName());
                }
            }
            String bookField = searchField(meta, bookEntity, null, selectEntitys);
            billBookFieldCache.put(cacheKey, bookField);
            return bookField;
        }
    }

    /**
     * Shares billEntityAppNumCache with both field lookups, so an earlier field lookup for the
     * same bill already answers this call.
     */
    public static String getBillEntityAppNumber(String billType) {
        if (billEntityAppNumCache.containsKey(billType)) {
            return billEntityAppNumCache.get(billType);
        }
        synchronized (DapCache.class) {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(billType);
            String appNum = meta.getAppId();
            if (!billEntityAppNumCache.containsKey(billType)) {
                billEntityAppNumCache.put(billType, appNum);
            }
            return appNum;
        }
    }

    /**
     * Walks properties in declaration order and returns at the first hit. Entry properties are
     * descended into, with the prefix extended by the entry name. Other properties match when they
     * are basedata on entityNumber, compared ignoring case. Example: basedata 'book' inside entry
     * 'entry' yields 'entry.book'; on the header it yields 'book'.
     */
    private static String searchField(IDataEntityType meta, String entityNumber, String prefix, Set<String> selectEntitys) {
        String fieldName = null;
        for (IDataEntityProperty property : meta.getProperties()) {
            if (property instanceof EntryProp) {
                // The entry filter applies only to entry properties, so header-level basedata
                // fields are still matched when selectEntitys is set.
                if (selectEntitys != null && !selectEntitys.contains(property.getName())) {
                    continue;
                }
                IDataEntityType childEntity = ((EntryProp) property).getItemType();
                // Entries whose item type has a blank alias are not searched at all.
                if (StringUtils.isBlank(childEntity.getAlias())) {
                    continue;
                }
                String childPrefix = null;
                if (prefix == null) {
                    childPrefix = property.getName();
                } else {
                    childPrefix = prefix + "." + property.getName();
                }
                fieldName = searchField(childEntity, entityNumber, childPrefix, selectEntitys);
                if (fieldName != null) {
                    return fieldName;
                }
            } else {
                if (property instanceof BasedataProp) {
                    BasedataProp bdProp = (BasedataProp) property;
                    if (entityNumber.equalsIgnoreCase(bdProp.getBaseEntityId())) {
                        if (prefix != null) {
                            return prefix + "." + property.getName();
                        } else {
                            return property.getName();
                        }
                    }
                }
            }
        }
        return fieldName;
    }
}
