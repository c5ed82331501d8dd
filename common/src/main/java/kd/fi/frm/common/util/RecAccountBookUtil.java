/*
 * Finds which enabled general-ledger account book, with its accounting org and book type, stands
 * behind a business book or business org, and the reverse: which business book or org ids are
 * linked to one account book. Each check writes its outcome into a RecAccountBookResult code:
 * noBook, moreBook, notonly or Pass. Links are read in one of two ways. The first is raw SQL on a
 * per-app link table in the "gl" database. The second is GLAccountBookService, used when
 * isNewAccountBook reports the newer book layout. getAccountBookResultFromFRM picks the way,
 * widens book ids to org ids through getBizBookOrgIds, and falls back to
 * ReconciliationUtil.getBizOrgIds when nothing is found. The appConfig and orgConfig maps are
 * shared static state, filled once at class load.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParam;

/**
 * @description 存取账簿工具类
 */
public class RecAccountBookUtil {
	private static final Log logger = LogFactory.getLog(RecAccountBookUtil.class);

	/**
	 * App number to the gl_accountbook field that holds that app's business books;
	 * getAcctBookByBizBook builds its select list and entry reads from this value, and on the old
	 * layout membership here sets appFlag.
	 */
	private static final Map<String, String> appConfig = new HashMap<>();

	/**
	 * Apps linked to account books by organisation; on the old layout an app found in either map
	 * counts as configured.
	 */
	private static final Map<String, String> orgConfig = new HashMap<>();

	static {
		appConfig.put("fa", "assetbook");
		appConfig.put("cal", "costaccount");
		appConfig.put("ar", "policybook");
		orgConfig.put("ap", "aporg");
		orgConfig.put("cas", "casorg");
	}

	/**
	 * Returns the shared map itself, so any change a caller makes is seen by every later lookup in
	 * this class.
	 */
	public static Map<String, String> getAppConfig() {
		return appConfig;
	}

	public static final Map<String, String> getOrgConfig() {
		return orgConfig;
	}

	/**
	 * 根据业务账簿(业务组织),获取存取账簿(会计核算体系)集合 先获取业务账簿(业务组织)对应的会计主体(存取账簿)，再获取存取账簿下对应的业务账簿(业务组织)集合
	 */
	public static RecAccountBookResult getAcctBookFromBiz(String tableName, long bizId) {
		RecAccountBookResult result = new RecAccountBookResult();

		List<Long> acctBookIds = new ArrayList<>();

		// The join keeps only enabled account books (fenable '1') whose link rows point at bizId.
		String sql = "SELECT t1.fid AS fid from " + tableName
				+ " t1 INNER JOIN t_bd_accountbooks t2 ON t1.fid = t2.fid WHERE t1.fbasedataid = " + bizId
				+ " AND t2.fenable = '1'";

		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), sql);) {
			for (Row row : ds) {
				// Duplicate link rows for the same book are dropped, so a book linked twice still
				// counts once in the size checks below.
				if (!acctBookIds.contains(row.getLong("fid"))) {
					acctBookIds.add(row.getLong("fid"));
				}
			}
		}

		// Zero distinct books gives noBook and more than one gives moreBook; only a single book
		// goes on.
		if (acctBookIds.size() == 0) {
			result.setCode(ReconcilationResultEnum.noBook);
			return result;
		}
		if (acctBookIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
			return result;
		}

		Set<Long> relateBizIds = new HashSet<Long>(6);

		// Reads every business id tied to that book, bizId included; if another id shares the
		// book, for example {bizId, 42}, the size is 2 and the result is notonly.
		String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookIds.get(0);

		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql);) {
			for (Row row : ds) {
				relateBizIds.add(row.getLong("fbasedataid"));
			}
		}
		if (relateBizIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.notonly);
		} else {
			// The org and book type are read back through their "_id" keys; the accounting org,
			// book type and related ids are filled only on Pass.
			DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "org,bookstype",
					new QFilter("id", "=", acctBookIds.get(0)).toArray());
			result.setCode(ReconcilationResultEnum.Pass);
			result.setBizIds(relateBizIds);
			result.setAcctOrgId(acctBook.getLong("org_id"));
			result.setAcctBookTypeId(acctBook.getLong("bookstype_id"));
		}
		return result;
	}

	/**
	 * New-layout counterpart of getAcctBookFromBiz. It unions the account books found by org and
	 * by business book, so org {5} plus book {5} gives one book, while org {5} plus book {7} gives
	 * moreBook.
	 */
	public static RecAccountBookResult checkNewAcctBooksTypeId(ReconciliationParam param, String appId) {
		String appNumber = param.getAppNumber();
		Long bizBookId = param.getBizBookId();
		Long bizOrgId = param.getOrgId();
		// 获取业务组织对应的存取账簿集合
		Set<Long> accountBookIdsFromBizOrg = GLAccountBookService.queryGlAccountBook(appId, null, bizOrgId);
		// 获取业务账簿对应的存取账簿集合
		Set<Long> accountBookIdsFromBizBook = GLAccountBookService.queryGlAccountBook(appId, bizBookId, null);

		Set<Long> accountBookIds = new HashSet<Long>(16);
		// Either lookup may come back null or empty; CollectionUtils.isEmpty covers both before
		// merging.
		if (!CollectionUtils.isEmpty(accountBookIdsFromBizOrg)) {
			accountBookIds.addAll(accountBookIdsFromBizOrg);
		}
		if (!CollectionUtils.isEmpty(accountBookIdsFromBizBook)) {
			accountBookIds.addAll(accountBookIdsFromBizBook);
		}

		RecAccountBookResult result = new RecAccountBookResult();

		if (CollectionUtils.isEmpty(accountBookIds)) {
			result.setCode(ReconcilationResultEnum.noBook);
			return result;
		}

		if (accountBookIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
			return result;
		}
		// 根据存取账簿获取所有的业务账簿
		Map<String, List<Long>> accountBookMap = GLAccountBookService
				.queryAllBizAccountBook(accountBookIds.toArray(new Long[0])[0]);
		List<Long> bizIds = accountBookMap.get(appNumber);
		// No list for the app gives noBook and more than one id gives notonly; a single id, or an
		// empty list, reaches Pass.
		if (bizIds == null) {
			result.setCode(ReconcilationResultEnum.noBook);
		} else if (bizIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.notonly);
		} else {
			DynamicObject acctBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "org,bookstype",
					new QFilter("id", "=", accountBookIds.toArray(new Long[0])[0]).toArray());
			result.setCode(ReconcilationResultEnum.Pass);
			result.setBizIds(new HashSet<>(bizIds));
			result.setAcctOrgId(acctBook.getLong("org_id"));
			result.setAcctBookTypeId(acctBook.getLong("bookstype_id"));
		}
		return result;
	}

	/**
	 * 通过会计主体获取 frm配置 业务组织
	 * 
	 * @param appNumber 集成报账应用id,非必传
	 * @param tableName 应用发布的bos对象
	 * @param acctBookId 存取账簿id
	 */
	public static Set<Long> getAcctBookFromFRM(String appNumber, String tableName, long acctBookId) {
		// Two steps: read the business book ids linked to the account book, then add their orgs
		// through getBizBookOrgIds.
		Set<Long> bizBookIDs = getAcctBookIds(tableName, acctBookId);

		return getBizBookOrgIds(appNumber, bizBookIDs);
	}

	/**
	 * 通过存取账簿获取业务账簿id集合
	 * 
	 * @param tableName  存取账簿关联业务账簿的表名
	 * @param acctBookId 存取账簿id
	 */
	public static Set<Long> getAcctBookIds(String tableName, long acctBookId) {
		Set<Long> bizBookIds = new HashSet<>();
		String relateSql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), relateSql);) {
			for (Row row : ds) {
				bizBookIds.add(row.getLong("fbasedataid"));
			}
		}
		return bizBookIds;
	}

	/**
	 * Adds the org of each business book into the passed set and returns that same set, so the
	 * caller's set ends up holding both book ids and org ids.
	 */
	public static Set<Long> getBizBookOrgIds(String appNumber, Set<Long> bizOrgIds) {
		AppBookConfig appBookConfig = DapCache.getAppConfig().get(appNumber);
		// appBookConfig为null:非核算应用或者应用没有发布账簿. 直接把生成的账簿数据bizBookIds作为bizOrgIds返回.
		if (appBookConfig != null) {
			// Reads the app's book entity, using the org field named in DapCache, for every id in
			// the set.
			DynamicObjectCollection bizOrgCollection = QueryServiceHelper.query(appBookConfig.bookEntity,
					appBookConfig.bookEntityOrgField, new QFilter[] { new QFilter("id", "in", bizOrgIds) });
			for (DynamicObject bizOrg : bizOrgCollection) {
				bizOrgIds.add(bizOrg.getLong(appBookConfig.bookEntityOrgField));
			}
		}
		return bizOrgIds;
	}

	/**
	 * Loads enabled account books matching orgFilter and scans each one's business-book entries
	 * for bizBookId. A match in a book with more than one entry returns notonly at once. Each
	 * other match counts the book and adds its type to the caller's acctBookTypeIds.
	 */
	public static RecAccountBookResult getAcctBookByBizBook(String appNumber, Long bizBookId, QFilter orgFilter,
			QFilter enableFilter, Set<Long> acctBookTypeIds) {
		RecAccountBookResult result = new RecAccountBookResult();
		String acctorgSelectFields = "bookstype.id,startperiod.id," + appConfig.get(appNumber) + ".id";
		DynamicObject[] acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields,
				new QFilter[] { orgFilter, enableFilter });
		int acctBookCount = 0;
		for (DynamicObject acctBook : acctBooks) {
			DynamicObjectCollection bizBooks = (DynamicObjectCollection) acctBook.get(appConfig.get(appNumber));
			if (bizBooks != null && bizBooks.size() != 0) {
				for (DynamicObject eachBook : bizBooks) {
					if (bizBookId.longValue() == eachBook.getLong("fbasedataid_id")) {
						if (bizBooks.size() > 1) {
							result.setCode(ReconcilationResultEnum.notonly);
							return result;
						}
						acctBookCount++;
						acctBookTypeIds.add(Long.valueOf(acctBook.getLong("bookstype_id")));
					}
				}
			}
		}

		// More than one match gives moreBook and none gives noBook; exactly one leaves the code as
		// the new result holds it.
		if (acctBookCount > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
		} else if (acctBookCount == 0) {
			result.setCode(ReconcilationResultEnum.noBook);
		}
		return result;
	}

	/**
	 * Limits to books whose type has accounttype "1". It collects their type ids into the caller's
	 * set and judges on the number of distinct types, so any ids already in that set also count.
	 */
	public static RecAccountBookResult getAcctBook4Org(String tableName, Long bizOrgId, QFilter orgFilter,
			QFilter enableFilter, Set<Long> acctBookTypeIds) {
		RecAccountBookResult result = new RecAccountBookResult();
		QFilter booksTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
		String acctorgSelectFields = "id,bookstype.id,startperiod.id";
		DynamicObject[] acctBooks = BusinessDataServiceHelper.load("gl_accountbook", acctorgSelectFields,
				new QFilter[] { orgFilter, enableFilter, booksTypeFilter });
		long acctBookId = 0L;
		for (DynamicObject acctBook : acctBooks) {
			acctBookTypeIds.add(Long.valueOf(acctBook.getLong("bookstype_id")));
			// Keeps the id of the last book loaded; it is only used when exactly one type was
			// found.
			acctBookId = acctBook.getLong("id");
		}
		if (acctBookTypeIds.size() > 1) {
			result.setCode(ReconcilationResultEnum.moreBook);
		} else if (acctBookTypeIds.size() == 0) {
			result.setCode(ReconcilationResultEnum.noBook);
		} else if (tableName != null) {
			// isCorrect4Org may return null, which then becomes the result code.
			result.setCode(isCorrect4Org(tableName, acctBookId, bizOrgId));
		} else {
			result.setCode(ReconcilationResultEnum.Pass);
		}
		return result;
	}

	/**
	 * Checks the link rows of the book against bizOrgId. No rows, or only bizOrgId, gives null. A
	 * single other id gives noBook. Several ids that include bizOrgId give moreBook. Several ids
	 * without it, e.g. {9, 3} for 4, give noBook.
	 */
	private static ReconcilationResultEnum isCorrect4Org(String tableName, long acctBookId, Long bizOrgId) {
		if (tableName == null) {
			return null;
		}
		Set<Long> bizOrgIds = new HashSet<>();
		String sql = "select fbasedataid from " + tableName + " where fid = " + acctBookId;
		try (DataSet ds = DB.queryDataSet("ALGO_KEY", DBRoute.of("gl"), sql);) {
			for (Row row : ds) {
				bizOrgIds.add(row.getLong("fbasedataid"));
			}
		}
		if (bizOrgIds.size() == 0 || (bizOrgIds.size() == 1 && bizOrgIds.contains(bizOrgId))) {
			return null;
		}

		if (bizOrgIds.size() == 1 && !bizOrgIds.contains(bizOrgId)) {
			return ReconcilationResultEnum.noBook;
		}

		if (bizOrgIds.contains(bizOrgId)) {
			return ReconcilationResultEnum.moreBook;
		} else {
			return ReconcilationResultEnum.noBook;
		}
	}

	public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long orgId, Long booksTypeId,
			boolean isAPI) {
		boolean glAccountBookConfig = false;
		boolean appFlag = false;
		// On the new layout the app is configured when BookRegisterService has a registration for
		// it; on the old layout, when it is in appConfig or orgConfig.
		boolean newAccountBook = isNewAccountBook();
		if (newAccountBook) {
			BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
			if (bookRegisterInfo != null) {
				glAccountBookConfig = true;
			}
		} else {
			appFlag = appConfig.containsKey(appNumber); // 非新版核算账簿，按本地配置判断
			boolean orgFlag = orgConfig.containsKey(appNumber);
			glAccountBookConfig = appFlag || orgFlag;
		}
		RecAccountBookResult result = new RecAccountBookResult();
		Set<Long> bizBookIds = null;
		Set<Long> bizOrgIds = null;
		if (glAccountBookConfig) {
			QFilter orgFilter = new QFilter("org", "=", orgId);
			QFilter bookTypeFilter = new QFilter("bookstype", "=", booksTypeId);
			QFilter enableFilter = new QFilter("enable", "=", "1");
			// One enabled book is expected per org and book type; if none is found, the method
			// returns noBook before setting the org or book type.
			DynamicObject glAccountBook = QueryServiceHelper.queryOne("gl_accountbook", "id",
					new QFilter[] { orgFilter, bookTypeFilter, enableFilter });
			if (glAccountBook == null) {
				result.setCode(ReconcilationResultEnum.noBook);
				return result;
			}

			result.setAcctOrgId(orgId);
			result.setAcctBookTypeId(booksTypeId);
			long glAccountBookId = glAccountBook.getLong("id");

			bizBookIds = new HashSet<>(4);
			String tableName = null;
			if (newAccountBook) {
				Map<String, List<Long>> bizAccountBookMap = GLAccountBookService.queryAllBizAccountBook(glAccountBookId);
				// An empty link map stops with noBook only for non-API calls; API calls go on with
				// an empty set.
				if(bizAccountBookMap.isEmpty() && !isAPI){
					result.setCode(ReconcilationResultEnum.noBook);
					return result;
				}
				List<Long> bizIds = bizAccountBookMap.get(appNumber);
				if (!CollectionUtils.isEmpty(bizIds)) {
					bizBookIds = new HashSet<>(bizIds);
				}
			} else {
				// On the old layout appFlag picks whether the link table name comes from the app
				// or the org entry in DapCache.
				tableName = appFlag ? DapCache.getAppConfig().get(appNumber).acctBookEnryTableName
						: DapCache.getOrgConfig().get(appNumber).acctBookEnryTableName;
				bizBookIds = getAcctBookIds(tableName, glAccountBookId);
			}

			// 根据Frm配置和生成的账簿数据,补全业务组织的数据
			bizOrgIds = getBizBookOrgIds(appNumber, bizBookIds);
			if (bizOrgIds.size() > 0) {
				bizOrgIds.add(orgId);
				result.setBizIds(bizOrgIds);
			} else if (isAPI == false) {
				result.setCode(ReconcilationResultEnum.noBook);
			}
		}

		// Runs whenever no ids were set, unconfigured apps included, and asks ReconciliationUtil
		// for business orgs by accounting org and book type.
		if (result.getBizIds() == null || result.getBizIds().size() == 0) {
			Set<Long> acctOrgIds = new HashSet<>(1);
			acctOrgIds.add(orgId);

			Map<Long, Set<Long>> bizOrgMap = ReconciliationUtil.getBizOrgIds(acctOrgIds, booksTypeId);
			if (bizOrgMap == null) {
				result.setCode(ReconcilationResultEnum.noBook);
			} else {
				result.setAcctOrgId(orgId);
				result.setAcctBookTypeId(booksTypeId);

				bizOrgIds = bizOrgMap.get(orgId);
				// A missing or empty entry for orgId gives noBook.
				if (bizOrgIds == null || bizOrgIds.size() <= 0) {
					result.setCode(ReconcilationResultEnum.noBook);
				} else {
					result.setBizIds(bizOrgIds);
				}
			}
		}
		return result;
	}

	/** 判断是否为新版核算账簿（账簿实体含b_entry属性），结果放入缓存 **/
	public static boolean isNewAccountBook() {
		// The answer is cached as a string under "newGlAccountBook", so the metadata probe below
		// runs only on a cache miss.
		String newGlAccountBook = AppCacheHelper.getResultCache("newGlAccountBook");
		if (!StringUtils.isEmpty(newGlAccountBook)) {
			return Boolean.parseBoolean(newGlAccountBook);
		}
		boolean newAccountBookFlag = true;
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("gl_accountbook");
		// Any exception from looking up the b_entry property marks the old layout; that false
		// result is cached too.
		try {
			mainEntityType.getProperty("b_entry");
		} catch (Exception e) {
			logger.error("Get new gl_accountbook property failed !{}", e.getMessage());
			newAccountBookFlag = false;
		}
		AppCacheHelper.putResultCache("newGlAccountBook", newAccountBookFlag);
		return newAccountBookFlag;
	}

}
