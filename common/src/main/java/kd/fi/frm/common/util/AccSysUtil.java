/*
 * Works out which accounting orgs the current user may use, and maps accounting-system views to
 * orgs and book types. The per-view maps come from joining business-unit account books with
 * accounting-system views, filtered by the main-view flag. They are stored base64-serialized in
 * the distributed cache, under one key for main views and one for statistical views.
 * getAcctOrgPkList unions the orgs of those views and keeps the ones the user's permission result
 * allows. When business units are included, it also adds each permitted org's ancestors, found in
 * bos_org_structure by the recursive getParentOrgId walk.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.cache.gl.CacheModule;
import kd.fi.frm.common.cache.gl.DistributeCache;
import kd.fi.frm.common.enums.PermissonType;

public class AccSysUtil {

    /**
     * Throws even when called through reflection, so the class can never be instantiated.
     */
    private AccSysUtil() {

        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns the permitted orgs, in set order, for either main views only or main plus
     * statistical views. When isIncludeUnit is true, the list starts with their permitted
     * ancestors, in the order getParentOrgId finds them, followed by the orgs themselves.
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean isIncludeUnit,PermissonType permType) {
        // Permissions are read for the app whose number is "iep", whatever the entityId belongs
        // to.
        String appId = AppMetadataCache.getAppInfo("iep").getId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, entityId,
                permType.getPermId());
        Set<Long> orgSet = new LinkedHashSet<>();
        // Map<viewId, Set<orgId>>
        Map<Long, Set<Long>> viewOrgMap = isIncludeUnit ? getViewOrgMap() : getMainViewOrgMap();

        // 解构并过滤无权限的组织
        // 对于包含业务单元，过滤掉无对应用户组织的视图
        for (Set<Long> orgs : viewOrgMap.values()) {
            // An org listed under several views enters the set once.
            orgSet.addAll(orgs);
        }
        // Stays empty when the user holds permission on all orgs; it is read only in the
        // restricted branches.
        List<Long> permOrgs = new ArrayList<>();
        // 有无权限的标记
        if (!permOrgRs.hasAllOrgPerm()) {
            // 有权限的组织
            permOrgs = permOrgRs.getHasPermOrgs();
            // Drops every org the user has no permission on.
            orgSet.retainAll(permOrgs);
        }
        // 以下只处理业务单元
        Set<Long> permChildOrg = new HashSet<>(orgSet);
        // permChildOrg is a snapshot of orgSet because the lambda below needs an effectively final
        // variable, and orgSet is reassigned further down.
        if (isIncludeUnit) {
            // 确定有关联组织的视图set
            Map<Long, Set<Long>> filteredViewOrgMap =
                    viewOrgMap.entrySet().stream().filter(x -> {
                        Set<Long> value = x.getValue();
                        // This mutates the org sets inside viewOrgMap. Those are HashSet copies
                        // built by getViewOrgMap or getMainViewOrgMap, not the cached map objects.
                        // Views left with no permitted org are dropped from the result.
                        value.retainAll(permChildOrg);
                        return !value.isEmpty();
                    }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // Insertion order keeps parents in the order they are found, and the set removes a
            // parent shared by several views.
            Set<Long> parentOrgs =new LinkedHashSet<>();
            // A single query loads the structure of all kept views. Each view then takes a
            // filtered copy, so the shared DataSet can be filtered again for the next view.
            try (DataSet orgStructureByViews = getOrgStructureByViews(filteredViewOrgMap.keySet())) {
                for (Map.Entry<Long, Set<Long>> entry : filteredViewOrgMap.entrySet()) {
                    List<Long> rs = new LinkedList<>();
                    Set<Long> orgs = entry.getValue();
                    orgs.retainAll(orgSet);
                    if (!orgs.isEmpty()) {
                        // 有权限的组织不可能为空, 因为前面过滤过了
                        try (DataSet viewStructure = orgStructureByViews.copy().filter("view = " + entry.getKey())) {
                            // false asks for ancestors only; the orgs themselves are added later,
                            // after the permission filter.
                            rs = getParentOrgId(viewStructure, orgs, false);
                        }
                    }
                    parentOrgs.addAll(rs);
                }
            }
            // Ancestors pass through the same permission filter, so a parent the user lacks rights
            // on is left out even though its child is kept.
            if (!permOrgRs.hasAllOrgPerm()) {
                parentOrgs.retainAll(permOrgs);
            }
            // Permitted orgs go after their ancestors; an org that is also someone's ancestor
            // keeps its earlier position.
            parentOrgs.addAll(orgSet);
            orgSet = parentOrgs;
        }
        return new ArrayList<>(orgSet);
    }

    /**
     * Returns the org, parent and view rows of every given view in one DataSet, for callers to
     * filter per view.
     */
    private static  DataSet getOrgStructureByViews(Collection<Long> views) {
        QFilter mainViewFilter = new QFilter("view", "in", views);
        return QueryServiceHelper.queryDataSet("GLUtil.getParentOrgId", "bos_org_structure", "org,parent,view",
                new QFilter[] {mainViewFilter}, null);
    }



    /**
     *
     * @return Map<视图id, Set<组织id>>
     */
    private static Map<Long, Set<Long>> getViewOrgMap() {
        // Combines main and statistical views and keeps only each view's org ids, dropping the
        // book types.
        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getViewOrgBTMap();
        Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
            Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
            viewOrgMap.put(entry.getKey(), orgSet);
        }
        return viewOrgMap;
    }

    /**
     *
     * 返回orgId、booktypeId
     * return Map<视图id, Map<组织id, booktypeId集合>>
     */
    public static Map<Long, Map<Long, List<Long>>> getViewOrgBTMap() {
        //主视图数据
        Map<Long, Map<Long, List<Long>>> mainViewOrgBTMap = getMainViewOrgBTMap();
        //统计视图数据
        Map<Long, Map<Long, List<Long>>> statViewOrgBTMap =getStatViewOrgBTMap();
        // A statistical view entry replaces a main view entry with the same view id. The map being
        // changed is freshly deserialized or freshly built, not a shared instance.
        mainViewOrgBTMap.putAll(statViewOrgBTMap);
        return mainViewOrgBTMap;
    }

    private static Map<Long, Set<Long>> getMainViewOrgMap() {
        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = getMainViewOrgBTMap();
        Map<Long, Set<Long>> viewOrgMap = new HashMap<>(viewOrgBTMap.size());
        for (Map.Entry<Long, Map<Long, List<Long>>> entry : viewOrgBTMap.entrySet()) {
            Set<Long> orgSet = new HashSet<>(entry.getValue().keySet());
            viewOrgMap.put(entry.getKey(), orgSet);
        }
        return viewOrgMap;
    }

    private static Map<Long, Map<Long, List<Long>>> getMainViewOrgBTMap() {
       return getViewOrgBTMapHelper(true);
    }

    private static Map<Long, Map<Long, List<Long>>> getStatViewOrgBTMap() {
        return getViewOrgBTMapHelper(false);
    }

    /**
     * Serves the map for one view kind from its own cache key, or builds it on a miss. Each joined
     * row appends its book type under view id, then org. For example, books of org 10 with types 1
     * and 2 in an accounting system with view 7 give {7: {10: [1, 2]}}. Repeated rows add repeated
     * book types to the list.
     */
    private static Map<Long, Map<Long, List<Long>>> getViewOrgBTMapHelper(boolean isMainView) {
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
        String str = cache.get(isMainView ? "accsys-mainvieworgbooktype-cache" : "accsys-statvieworgbooktype-cache");
        if (str != null) {
            @SuppressWarnings("unchecked")
            Map<Long, Map<Long, List<Long>>> map =
                    (Map<Long, Map<Long, List<Long>>>)SerializationUtils.deSerializeFromBase64(str);
            return map;
        }
        Map<Long, Map<Long, List<Long>>> result = new HashMap<>();

        // Only books flagged as business units take part.
        QFilter[] bookQF = new QFilter[] {new QFilter("isbizunit", "=", "1")};
        QFilter[] viewQF = new QFilter[] {new QFilter("ismainview", "=", isMainView)};
        try (DataSet bookDataSet = QueryServiceHelper.queryDataSet(AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getBook",
                "gl_accountbook", "bookstype,org,accountingsys", bookQF, null);
                DataSet viewDataSet = QueryServiceHelper.queryDataSet(
                        AccSysUtil.class.getName() + ".getMainViewOrgBTMap#getView", "bd_accountingsysviewsch",
                        "id,accountingsys", viewQF, null);) {
            // The inner join on accountingsys drops books whose system has no view of the
            // requested kind. It keeps bookstype and org from the book side and the view id from
            // the view side.
            try (DataSet finish =
                    bookDataSet.join(viewDataSet, JoinType.INNER).on("accountingsys", "accountingsys")
                            .select(new String[] {"bookstype", "org"}, new String[] {"id"}).finish()) {
                for (Row row : finish) {
                    long viewId = row.getLong("id");
                    long org = row.getLong("org");
                    long bookType = row.getLong("bookstype");
                    // The first row for a view or an org creates its inner map or list; later rows
                    // append to the existing ones.
                    if (result.containsKey(viewId)) {
                        Map<Long, List<Long>> orgBookTypeMap = result.get(viewId);
                        if (orgBookTypeMap.containsKey(org)) {
                            List<Long> bookTypeList = orgBookTypeMap.get(org);
                            bookTypeList.add(bookType);
                            orgBookTypeMap.put(org, bookTypeList);
                            result.put(viewId, orgBookTypeMap);
                        } else {
                            List<Long> bookTypeList = new ArrayList<>();
                            bookTypeList.add(bookType);
                            orgBookTypeMap.put(org, bookTypeList);
                            result.put(viewId, orgBookTypeMap);
                        }
                    } else {
                        Map<Long, List<Long>> orgBookTypeMap = new HashMap<>();
                        List<Long> bookTypes = new ArrayList<>();
                        bookTypes.add(bookType);
                        orgBookTypeMap.put(org, bookTypes);
                        result.put(viewId, orgBookTypeMap);
                    }
                }
            }
        }

        // The result is cached even when empty, so an empty map is then served from the cache
        // without querying again.
        CacheHelper.getDistributeCache(CacheModule.accSys).put(
                isMainView ? "accsys-mainvieworgbooktype-cache" : "accsys-statvieworgbooktype-cache",
                SerializationUtils.serializeToBase64(result));
        return result;
    }


    /**
     * Collects every ancestor of the given orgs found in orgDataSet; a null or empty child set
     * gives an empty list. With includeChildSelf, the children are appended after the ancestors.
     */
    public static List<Long> getParentOrgId(DataSet orgDataSet, Set<Long> childList, boolean includeChildSelf) {
        LinkedList<Long> result = new LinkedList<>();
        if(childList==null || childList.isEmpty()) { return result;}
        // includeChildSelf 为 false 时结果不包含子组织本身
        getParentOrgIdHelper(childList, result, orgDataSet);
        if (includeChildSelf) {
            result.addAll(childList);
        }
        return result;
    }




    /**
     * Handles one level of the tree per call and then recurses with the parents it found. The walk
     * stops when no row carries a non-zero parent. For example, child 5 with parent 3, and 3 with
     * parent 1, first gives [3] and then [1, 3], so higher ancestors end up in front.
     */
    private static void getParentOrgIdHelper(Set<Long> childList, LinkedList<Long> result, DataSet orgDataSet) {

        Set<Long> parentOrgId = new LinkedHashSet<>();

        // Set.toString gives "[5, 3]"; swapping the brackets turns it into "(5, 3)" for the "org
        // in" filter, and "(0)" stands in when the set is empty.
        String childStr = "(0)";
        if (!childList.isEmpty()) {
            childStr = childList.toString().replace('[', '(').replaceFirst("]", ")");
        }

        try (DataSet parentOrgSet = orgDataSet.copy().filter("org in " + childStr)) {
            for (Row row : parentOrgSet) {
                Long parent = row.getLong("parent");
                // A null or 0 parent marks a root and ends that branch.
                if (parent != null && parent != 0) {
                    parentOrgId.add(parent);
                }
            }
            if (parentOrgId.size() > 0) {
                for (Long pid : parentOrgId) {
                    if (!result.contains(pid)) {
                        // Adding at the front puts the parents found at each higher level ahead of
                        // those found earlier; an id already present keeps its place.
                        result.addFirst(pid);
                    }
                }
                getParentOrgIdHelper(parentOrgId, result, orgDataSet);
            }
        }
    }
}
