/*
 * Finds accounting organisations for a business organisation, collects field names of an entity
 * and its entries, and wraps small metadata and system-property reads. getAcctOrgIncludeSelf
 * drives the org lookups. It gathers candidates from the accounting system and keeps those that
 * have an account book with isbizunit set. Only if none remain does it consult the org relation
 * table. Every org query runs anew on each call, and nothing is cached.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapUtil {
    public static final String BD_ACCOUNTINGSYS = "bd_accountingsys";

    public DapUtil() {
    }

    /**
     * Example: org 100, mapped in the accounting system to 200, gives candidates {200, 100}; if
     * only 200 has a qualifying account book, the result is {200}. An empty result triggers the
     * relation fallback, unless the record checked by stopBizRelation exists.
     */
    public static Set<Long> getAcctOrgIncludeSelf(long bizOrgID) {
        Set<Long> set = getAcctOrgsFromAccountingSys(bizOrgID);
        set.add(bizOrgID);
        Set<Long> newSet = filterByAcctBook(set);
        if (newSet.size() == 0 && !stopBizRelation()) {
            Set<Long> accOrgs = getAcctOrgIds(bizOrgID);
            if (accOrgs.size() > 0) {
                newSet = filterByAcctBook(accOrgs);
            }
        }

        return newSet;
    }

    /**
     * True when an ai_basedatamapping record with this fixed number exists; that record turns off
     * the relation fallback.
     */
    private static boolean stopBizRelation() {
        QFilter filter = new QFilter("number", "=", "2012@2013");
        return QueryServiceHelper.exists("ai_basedatamapping", new QFilter[]{filter});
    }

    /**
     * Keeps only orgs that own a gl_accountbook row with isbizunit true. Orgs without such a book
     * drop out, and duplicate org ids collapse in the set.
     */
    private static Set<Long> filterByAcctBook(Set<Long> set) {
        QFilter orgFilter = new QFilter("org", "in", set);
        QFilter bizUnitFilter = new QFilter("isbizunit", "=", true);
        DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{orgFilter, bizUnitFilter});
        Set<Long> newSet = new HashSet<>();
        Iterator bookIterator = coll.iterator();

        while (bookIterator.hasNext()) {
            DynamicObject book = (DynamicObject) bookIterator.next();
            newSet.add(book.getLong("org.id"));
        }

        return newSet;
    }

    /**
     * Reads bizacctorg from every accounting-system entry whose bizorg is the given org.
     */
    private static Set<Long> getAcctOrgsFromAccountingSys(long bizOrgID) {
        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter orgqf = new QFilter("bizorgentry.bizorg", "=", bizOrgID);
        DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter[]{orgqf});
        return bizColl.stream().map((e) -> e.getLong("bizacctorg")).collect(Collectors.toSet());
    }

    /**
     * Collects toorg from each org relation that starts at the given org and has totype '10';
     * returns an empty set when none match.
     */
    private static Set<Long> getAcctOrgIds(long bizOrgID) {
        Set<Long> set = new HashSet<>();
        QFilter toTypeFilter = new QFilter("typerelation.totype", "=", "10");
        QFilter fromOrgFilter = new QFilter("fromorg", "=", bizOrgID);
        DynamicObjectCollection bizOrgColl = QueryServiceHelper.query("bos_org_orgrelation", "fromorg,toorg,id", new QFilter[]{fromOrgFilter, toTypeFilter});
        if (null != bizOrgColl && bizOrgColl.size() != 0) {
            Iterator relationIterator = bizOrgColl.iterator();

            while (relationIterator.hasNext()) {
                DynamicObject relation = (DynamicObject) relationIterator.next();
                set.add(relation.getLong("toorg"));
            }

            return set;
        } else {
            return set;
        }
    }

    /**
     * Recursively gathers the names of field-handle properties on the entity and on every entry
     * and subentry into one flat set, so a name shared by header and entry appears once. The
     * nested loops end only through the return when the iterator runs out.
     */
    public static Set<String> getVchFields(IDataEntityType entityType) {
        Set<String> fields = new HashSet<>();
        Iterator propertyIterator = entityType.getProperties().iterator();

        while (true) {
            while (true) {
                while (true) {
                    if (!propertyIterator.hasNext()) {
                        return fields;
                    }

                    IDataEntityProperty property = (IDataEntityProperty) propertyIterator.next();
                    if (!(property instanceof EntryProp) && !(property instanceof SubEntryProp)) {
                        if (property instanceof IFieldHandle) {
                            fields.add(property.getName());
                        }
                    } else {
                        IDataEntityType childEntity = ((EntryProp) property).getItemType();
                        fields.addAll(getVchFields(childEntity));
                    }
                }
            }
        }
    }


    public static MainEntityType getEntityTypeByNumber(Object number) {
        MainEntityType srcMainET = null;
        if (number != null) {
            String entityNumber = number.toString();
            srcMainET = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return srcMainET;
    }

    /**
     * Reads a JVM system property and parses it. An absent property uses the default, a null
     * default gives false, and any value other than 'true' in any letter case gives false.
     */
    public static boolean getBooleanMcParam(String key, Boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(key, String.valueOf(defaultValue)));
    }
}
