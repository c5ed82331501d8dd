/*
 * Manages reconciliation tasks in frm_task and their entry and detail tables, from creation
 * through final status. buildTask fills an unsaved task object, and addNew runs a duplicate check,
 * stamps a shared batch number and saves inside a transaction. When a publisher supplier is given,
 * addNew also caches a serialized TaskInfo per task under that batch number and starts one
 * publisher per task. updateTask then appends plan entries and rule rows, optionally queueing one
 * message per unit of work. Later calls move the header, entries and details through status codes
 * with direct SQL on the "fi" route, while isTaskOver and the cache readers consult the batch
 * cache first.
 */
package kd.fi.frm.common.task;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;

public class TaskDao {

	/**
	 * Key passed to the DataSet queries in getTaskInfo and isTaskOver.
	 */
	private final static String algoKey = TaskDao.class.getName();

	private final static Log logger = LogFactory.getLog(TaskDao.class);

	/**
	 * 创建当前的Task DO
	 * 
	 * @param orgId 业务组织
	 */
	public static DynamicObject buildTask(long orgId, String appId, ReconciliationParamModel paramModel) {

		// 获取任务元数据
		MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");

		// Captures the current user, time and instance id, then delegates; the other overload
		// takes these as parameters so a caller can reuse one metadata lookup and timestamp for
		// several tasks.
		long currUserId = RequestContext.get().getCurrUserId();
		// 获取任务创建时间
		Date now = new Date();
		// 获取实例ID
		String instanceNumber = Instance.getInstanceId();
		return buildTask(orgId, appId, paramModel, taskMetaType, currUserId, now, instanceNumber);

	}

	/**
	 * 创建当前的Task DO
	 * 
	 * @param orgId 业务组织
	 * @param taskMetaType 任务元数据
	 */
	public static DynamicObject buildTask(long orgId, String appId, ReconciliationParamModel paramModel,
			MainEntityType taskMetaType, long currUserId, Date now, String instanceNumber) {

		Long bookTypeId = paramModel.getBookTypeId();
		Long periodId = paramModel.getPeriodId();
		boolean init = paramModel.isInit();
		// The data type is stored as the string form of its enum value; API requests replace it
		// with the API value, which addNew and getExistTaskDataType treat specially.
		String dataTypeEnumValue = paramModel.getDataType().getValue() + "";

		if (paramModel.isApi()) {
			dataTypeEnumValue = DataTypeEnum.API.getValue() + "";
		}

		// 不是初始化，但没有选择期间
		if (!init && periodId.compareTo(Long.valueOf(0)) == 0) {
			throw new KDBizException(ResManager.loadKDString("非初始化对账，对账期间却为空，请重试。", "TaskDao_1", "fi-frm-common"));

		}

		// The task is only built here; nothing is saved until addNew.
		DynamicObject task = (DynamicObject) taskMetaType.createInstance();
		task.set("org_id", orgId); // 业务组织
		task.set("createorg_id", orgId);
		task.set("bizapp_id", appId); // 业务应用
		task.set("creator_id", currUserId); // 创建人
		task.set("createtime", now); // 创建时间
		task.set("init", init); // 是否初始化
		task.set("booktype_id", bookTypeId); // 核算账簿
		task.set("period_id", periodId); // 期间
		// New tasks start as NOT_START, one of the two statuses that checkExists and getExistTasks
		// treat as open.
		task.set("taskstatus", TaskStatusEnum.NOT_START.getValue()); // 任务状态
		task.set("reconresulttype", dataTypeEnumValue); // 对账类型
		task.set("suppinst", instanceNumber); // 实例名称

		return task;

	}

	/**
	 * Single-task form of the list overload; publishing happens only if mqPublisher is non-null.
	 */
	public static void addNew(DynamicObject task, Supplier<ReconciliationPublish> mqPublisher) {

		List<DynamicObject> tasks = new ArrayList<>();
		tasks.add(task);
		addNew(tasks, mqPublisher);
	}

	/**
	 * With a null publisher no cache entries are written and nothing is started, and the duplicate
	 * check ignores only API-type tasks because getExistTaskDataType(null) returns just the API
	 * value.
	 */
	public static void addNewButNotPublish(DynamicObject task) {

		List<DynamicObject> tasks = new ArrayList<>();
		tasks.add(task);
		addNew(tasks, null);
	}

	public static void addNew(List<DynamicObject> tasks, Supplier<ReconciliationPublish> mqPublisher) {

		// An empty list returns before any query, batch number or transaction.
		if (tasks.isEmpty()) {
			return;
		}

		Set<Long> orgIds = new HashSet<>(tasks.size());
		Set<String> appIds = new HashSet<>(tasks.size());
		Set<Long> periodIds = new HashSet<>(tasks.size());
		Set<Long> bookTypeIds = new HashSet<>(tasks.size());
		Set<Boolean> inits = new HashSet<>(tasks.size());

		for (DynamicObject task : tasks) {
			// API-type tasks add nothing to the filter sets, so their keys never take part in the
			// duplicate check.
			if ((DataTypeEnum.API.getValue() + "").equals(task.getString("reconresulttype"))) {
				continue;
			}
			orgIds.add(task.getLong("org_id"));
			appIds.add(task.getString("bizapp_id"));
			periodIds.add(task.getLong("period_id"));
			bookTypeIds.add(task.getLong("booktype_id"));
			inits.add(task.getBoolean("init"));
		}

		// Only the data type of one supplied publisher is read here; it decides which existing
		// task types are ignored by the check below.
		DataTypeEnum dataType = mqPublisher == null ? null : mqPublisher.get().getParamModel().getDataType();
		Set<String> dataTypeSet = getExistTaskDataType(dataType);

		// 检查是否存在没开始、进行中的任务
		checkExists(orgIds, appIds, periodIds, bookTypeIds, inits, dataTypeSet);

		// A millisecond timestamp shared by every task in this call; it is the cache key for the
		// TaskInfo map and is passed to each publisher.
		String batchNo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		// 任务号
		for (DynamicObject task : tasks) {
			task.set("batchno", batchNo);
		}

		// Save, cache write and publisher start run in one transaction, so a failure at any step
		// rolls back the saved tasks.
		doWithTX(() -> {
			// 获取任务ID
			SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));

			if (mqPublisher != null) {
				Map<String, String> taskCacheMap = new HashMap<>(tasks.size());

				// Each saved task gets a NOT_START, 0 percent snapshot serialized to Base64 under
				// its id string; the whole map is cached before any publisher starts, so the
				// entries already exist when start runs.
				for (DynamicObject task : tasks) {
					TaskInfo taskInfo = new TaskInfo();
					taskInfo.setAppId(task.getString("bizapp_id"));
					taskInfo.setOrgId(task.getLong("org_id"));
					taskInfo.setBatchNo(batchNo);
					// 任务id
					taskInfo.setId(task.getLong("id"));
					ReconciliationPublish publish = mqPublisher.get();
					taskInfo.setDataType(publish.getParamModel().getDataType());

					taskInfo.setTaskStatus(TaskStatusEnum.NOT_START);
					taskInfo.setPercent(0);
					taskCacheMap.put(task.getString("id"), SerializationUtils.serializeToBase64(taskInfo));

				}

				AppCacheHelper.putBatchCache(batchNo, taskCacheMap);

				// The supplier is called again for every task, and each result gets the task's id,
				// batch number and object before start.
				for (DynamicObject task : tasks) {
					ReconciliationPublish publish = mqPublisher.get();
					publish.setId(task.getString("id"));
					publish.setBatchNo(batchNo);
					publish.setTask(task);
					publish.start();

				}

			}

		});

	}

	/**
	 * Joins or opens the required transaction, marks it for rollback on any throwable and
	 * rethrows, so callers see the original exception.
	 */
	private static void doWithTX(Runnable fn) {
		try (TXHandle tx = TX.required("kd.fi.frm.frm_task")) {
			try {
				fn.run();
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static void checkExists(Set<Long> orgIds, Set<String> appIds, Set<Long> periodIds, Set<Long> bookTypeIds,
			Set<Boolean> inits, Set<String> dataTypeSet) {

		boolean exists;
		// 单元测试中，不进行相关判定
		if (ShowConfirmUtil.isUnitTest()) {
			exists = Boolean.FALSE;
		} else {
			QFilter[] filters = {
					new QFilter("org", "in", orgIds),
					new QFilter("bizapp", "in", appIds),
					new QFilter("period", "in", periodIds),
					new QFilter("booktype", "in", bookTypeIds),
					new QFilter("init", "in", inits),
					new QFilter("reconresulttype", "not in", dataTypeSet),
					new QFilter("taskstatus", "in", new String[] { TaskStatusEnum.NOT_START.getValue(),
							TaskStatusEnum.DOING.getValue() } )
			};

			exists = QueryServiceHelper.exists("frm_task", filters);
		}
		if (exists) {
			throw new KDBizException(
					ResManager.loadKDString("存在重复的未开始、进行中的对账任务，请稍后再操作。", "TaskDao_0", "fi-frm-common"));
		}
	}

	/**
	 * Returns open tasks that match the parameters. Any open task whose distributed lock is gone
	 * is written to the database as STOPPED and left out of the result.
	 */
	public static DynamicObjectCollection getExistTasks(ReconciliationParamModel paramModel) {

		Set<String> dataTypeSet = getExistTaskDataType(paramModel.getDataType());

		List<QFilter> filterList = new ArrayList<>(8);
		filterList.add(new QFilter("org", "in", paramModel.getOrgIds()));
		filterList.add(new QFilter("bizapp", "in", paramModel.getAppIds()));
		filterList.add(new QFilter("period", "=", paramModel.getPeriodId()));
		filterList.add(new QFilter("booktype", "=", paramModel.getBookTypeId()));
		filterList.add(new QFilter("init", "=", paramModel.isInit()));
		filterList.add(new QFilter("reconresulttype", "not in", dataTypeSet));
		filterList.add(new QFilter("taskstatus", "in",
				new String[] { TaskStatusEnum.NOT_START.getValue(), TaskStatusEnum.DOING.getValue() } ));

		if (ShowConfirmUtil.isUnitTest()) {
			filterList.add(new QFilter("id", "in", null));
		}

		DynamicObjectCollection taskList = QueryServiceHelper.query("frm_task", "id,createtime,begintime,taskstatus,percent", filterList.toArray(new QFilter[0]));
		Set<Long> stopIds = new HashSet<>(taskList.size());
		// The iterator's remove is used so the returned collection keeps only tasks whose lock is
		// still held under their id.
		Iterator<DynamicObject> its = taskList.iterator();
		while (its.hasNext()) {
			DynamicObject taskInfo = its.next();
			if (DLock.getLockInfo(taskInfo.getString("id")) == null) {
				stopIds.add(taskInfo.getLong("id"));
				its.remove();
			}
		}
		if (stopIds.size() > 0) {
			// 当前任务是由于停机、宕机等原因失败，需要更新为停止状态。检查到未开始、进行中的任务，但不存在还未开始、进行中的分布式锁。
			String error = ResManager.loadKDString("系统停止服务", "TaskDao_2", "fi-frm-common");

			SqlBuilder sqlBuilder = new SqlBuilder();

			sqlBuilder.append("update t_frm_task set ");
			sqlBuilder.append("ftaskstatus = ?", new Object[] { TaskStatusEnum.STOPPED.getValue() });
			sqlBuilder.append(",fendtime = ?", new Object[] { new Date() });
			sqlBuilder.append(",ferror = ?", new Object[] { error });
			sqlBuilder.append(",ferror_tag = ?", new Object[] { error });
			sqlBuilder.append(" where ");
			// All stale tasks are stopped by one update whose where clause is an in-list of their
			// ids.
			sqlBuilder.appendIn("fid", stopIds.toArray(new Long[0]));

			DB.execute(DBRoute.of("fi"), sqlBuilder);
		}

		return taskList;

	}

	/**
	 * Builds the set of types excluded from conflict checks. Detail gives {API, OnlyStatus,
	 * NotDetail}, so only other Detail tasks conflict; OnlyStatus or NotDetail gives {API,
	 * Detail}, so those two types conflict with each other; null or any other type gives {API}
	 * alone.
	 */
	public static Set<String> getExistTaskDataType(DataTypeEnum dataType) {
		Set<String> dataTypeSet = new HashSet<>(3);
		dataTypeSet.add(DataTypeEnum.API.getValue() + "");

		if (DataTypeEnum.Detail == dataType) {
			dataTypeSet.add(DataTypeEnum.OnlyStatus.getValue() + "");
			dataTypeSet.add(DataTypeEnum.NotDetail.getValue() + "");
		} else if (DataTypeEnum.OnlyStatus == dataType || DataTypeEnum.NotDetail == dataType) {
			dataTypeSet.add(DataTypeEnum.Detail.getValue() + "");
		}
		return dataTypeSet;
	}

	/**
	 * Returns null when no task has this id. reconresult is parsed as an integer index only when
	 * it is not blank (finishTask with no code stores a single space).
	 */
	public static TaskInfo getTaskInfo(Long taskId) {
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "frm_task",
				"org,bizapp,taskstatus,batchno,reconresult", new QFilter("id", "=", taskId).toArray(), null);) {

			if (!dataSet.iterator().hasNext()) {
				return null;
			}

			Row row = dataSet.iterator().next();

			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setId(taskId);
			taskInfo.setOrgId(row.getLong("org"));
			taskInfo.setAppId(row.getString("bizapp"));
			taskInfo.setTaskStatusByValue(row.getString("taskStatus"));
			taskInfo.setBatchNo(row.getString("batchno"));
			
			if (StringUtils.isNotBlank(row.getString("reconresult"))) {
				taskInfo.setCode(ReconcilationResultEnum.getOrgTypeEnumByIndex(Integer.parseInt(row.getString("reconresult"))));
			}

			return taskInfo;

		}

	}

	// status DOING
	public static void startTask(TaskInfo taskInfo, String instanceId, Date beginTime, String reconParamTag) {

		// reconParamTag must not be null. fapiparam gets at most the first 100 characters and
		// fapiparam_tag the full text, so a 150-character tag stores 100 characters in the first
		// column.
		String reconParam = reconParamTag.length() > 100 ? reconParamTag.substring(0, 100) : reconParamTag;

		String sql = "update t_frm_task set ftaskstatus=?, fconsinst=?, fbegintime=?, fapiparam=?, fapiparam_tag=? where fid=?";

		// The update does not check the current status, so it also overwrites a finished or
		// stopped task.
		DB.execute(DBRoute.of("fi"), sql, new Object[] { TaskStatusEnum.DOING.getValue(), instanceId, beginTime,
				reconParam, reconParamTag, taskInfo.getId() });
		// The in-memory TaskInfo is updated only after the database write.
		taskInfo.setConsumed(true);
		taskInfo.setTaskStatus(TaskStatusEnum.DOING);

	}

	// status FAIL
	public static void failTask(TaskInfo taskInfo) {

		// A non-null error array must hold at least two items: index 0 is the message, cut to 200
		// characters, and index 1 is the tag. A null array stores empty strings.
		String[] errorArr = taskInfo.getError();
		String error = "";
		String errorTag = "";
		if (errorArr != null) {
			error = errorArr[0] == null ? "" : errorArr[0];
			error = error.length() > 200 ? error.substring(0, 200) : error;
			errorTag = errorArr[1] == null ? "" : errorArr[1];
		}

		int index = ReconcilationResultEnum.error.getIndex();
		String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, ferror=?,ferror_tag=?,freconresult=?,fendtime=? where fid=?";
		// Failure sets percent to 100, status ERROR, the error result index and the end time,
		// whatever the previous status was.
		DB.execute(DBRoute.of("fi"), sql, new Object[] { 100, TaskStatusEnum.ERROR.getValue(), error, errorTag, index, new Date(),
				taskInfo.getId() });

		taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
	}
	
	// status FAIL
	public static void failTask(String batchNo, Long taskId) {
		// Same update as the other overload, but the TaskInfo and its errors come from the batch
		// cache; the status change is applied only to the deserialized copy and is not written
		// back to the cache.
		String taskStr = AppCacheHelper.getTaskCache(batchNo, taskId.toString());
		TaskInfo taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskStr);

		String[] errorArr = taskInfo.getError();
		String error = "";
		String errorTag = "";
		if (errorArr != null) {
			error = errorArr[0] == null ? "" : errorArr[0];
			error = error.length() > 200 ? error.substring(0, 200) : error;
			errorTag = errorArr[1] == null ? "" : errorArr[1];
		}

		int index = ReconcilationResultEnum.error.getIndex();
		String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, ferror=?,ferror_tag=?,freconresult=?,fendtime=? where fid=?";
		DB.execute(DBRoute.of("fi"), sql, new Object[] { 100, TaskStatusEnum.ERROR.getValue(), error, errorTag, index, new Date(),
				taskInfo.getId() });

		taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
	}

	// status FINISHED
	public static void finishTask(long taskId, ReconcilationResultEnum code) {
		// A null code stores a single space, which getTaskInfo reads as no result code.
		String reconResult = " ";
		if (code != null) {
			reconResult = code.getIndex() + "";
		}

		// The status guard stops this from overwriting a task already STOPPED, FINISHED or ERROR,
		// so a second finish call changes nothing and the first end time stays.
		String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, freconresult=?, fendtime=? where fid=? and ftaskstatus not in (?,?,?)";

		DB.execute(DBRoute.of("fi"), sql,
				new Object[] { 100, TaskStatusEnum.FINISHED.getValue(), reconResult, new Date(), taskId,
						TaskStatusEnum.STOPPED.getValue(), 
						TaskStatusEnum.FINISHED.getValue(),
						TaskStatusEnum.ERROR.getValue()  });

	}

	// status FINISHED
	@Deprecated
	public static void finishTask(TaskInfo taskInfo) {
		// getCode must be non-null here. Unlike the other overload there is no status guard, and
		// the error column defaults to a single space when no error array is set.
		String reconResult = taskInfo.getCode().getIndex() + "";

		String[] errorArr = taskInfo.getError();
		String error = " ";
		String errorTag = "";

		if (errorArr != null) {
			error = errorArr[0] == null ? "" : errorArr[0];
			errorTag = errorArr[1] == null ? "" : errorArr[1];
		}

		String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, freconresult=?, ferror=?,ferror_tag=?, fendtime=? where fid=?";

		DB.execute(DBRoute.of("fi"), sql, new Object[] { 100, TaskStatusEnum.FINISHED.getValue(), reconResult, error, errorTag,
				new Date(), taskInfo.getId() });

		taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);

	}

	/**
	 * A null task counts as not over.
	 */
	public static boolean isTaskOver(TaskInfo taskInfo) {

		if (taskInfo == null) {
			return false;
		}

		// 获取缓存
		String infoStr = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
		// When a cache entry exists the answer comes only from it. Besides the three end statuses,
		// an OnlyStatus task whose result is fail counts as over even while still DOING.
		if (StringUtils.isNotEmpty(infoStr)) {
			TaskInfo task = (TaskInfo) SerializationUtils.deSerializeFromBase64(infoStr);
			if (TaskStatusEnum.STOPPED == task.getTaskStatus() ||
					TaskStatusEnum.FINISHED == task.getTaskStatus() ||
					TaskStatusEnum.ERROR == task.getTaskStatus()) {
				return true;
			} else if (DataTypeEnum.OnlyStatus == task.getDataType() && ReconcilationResultEnum.fail == task.getCode()) {
				return true;
			}
			return false;
		}

		String sql = "select ftaskstatus from t_frm_task where fid = ?";
		// Falls back to the database when the cache has no entry; a missing row gives false. Only
		// the STOPPED case updates the status of the passed TaskInfo.
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql, new Object[] { taskInfo.getId() });) {
			for (Row row : ds) {
				String taskStatus = row.getString("ftaskstatus");
				if (TaskStatusEnum.STOPPED.getValue().equals(taskStatus)) {
					// 任务已停止
					taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);
					return true;
				} else if (TaskStatusEnum.FINISHED.getValue().equals(taskStatus)
						|| TaskStatusEnum.ERROR.getValue().equals(taskStatus)) {
					// 任务已结束
					return true;
				}
			}
		}

		return false;
	}

	// status Stop
	public static void stopTask(TaskInfo taskInfo) {

		// Nothing is written when the error array is null, so a stop without errors leaves the
		// task unchanged.
		String[] errorArr = taskInfo.getError();
		if (errorArr != null) {
			String error = errorArr[0] == null ? "" : errorArr[0];
			String errorTag = errorArr[1] == null ? "" : errorArr[1];
			String sql = "update t_frm_task set ftaskstatus=?,fendtime=?,ferror=?,ferror_tag=? where fid=?";

			DB.execute(DBRoute.of("fi"), sql,
					new Object[] { TaskStatusEnum.STOPPED.getValue(), new Date(), error, errorTag, taskInfo.getId() });

			taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);

		}
	}

	/**
	 * Reads the snapshot that addNew cached under the batch number and task id.
	 */
	public static TaskInfo getTaskInfoFromCache(String taskId, String batchNo) {
		return (TaskInfo) SerializationUtils.deSerializeFromBase64(AppCacheHelper.getTaskCache(batchNo, taskId));
	}

	public static void updateTaskHeader(TaskInfo taskInfo) {

		// 刷新bizAppId
		String sql = "update t_frm_task set fbizappid=?,fbooktypeid=? where fid=?";

		// Refreshes the app and book type on the header from the TaskInfo, for example after they
		// are resolved during execution.
		DB.execute(DBRoute.of("fi"), sql, new Object[] { taskInfo.getAppId(), taskInfo.getBookTypeId(), taskInfo.getId() });
	}

	public static int updateTask(long taskId, long orgId, BizReconPlanModel planModel, ReconciliationParamModel paramModel, DynamicObject dataRule) {

		// Runs in its own new transaction, independent of any caller's transaction, so the entries
		// commit or roll back on their own.
		try (// 开启事务
				TXHandle tx = TX.requiresNew()) {
			try {

				DynamicObject taskInfoObj = BusinessDataServiceHelper.loadSingle(taskId, "frm_task");
				// 创建分录
				DynamicObjectCollection planEntrys = taskInfoObj.getDynamicObjectCollection("planentry");

				// Entries are appended in the order Acct, Asstact, Assist to the same collection
				// and saved once; the result is the total number of rule rows across the three
				// types.
				int acctRow = buildTaskEntry(taskId, orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Acct);
				int asstcatRow = buildTaskEntry(taskId, orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Asstact);
				int assistRow = buildTaskEntry(taskId, orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Assist);

				SaveServiceHelper.save(new DynamicObject[] { taskInfoObj });

				return acctRow + asstcatRow + assistRow;

			} catch (Exception e) {
				// 手动标记回滚
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Adds one plan entry per plan detail of the given assist type and one rule row per data
	 * parameter, and returns the rule-row count. A detail with no parameters adds an entry but
	 * contributes 0 to the count.
	 */
	private static int buildTaskEntry(long taskId, long orgId, BizReconPlanModel planModel, DynamicObjectCollection planEntrys,
			ReconciliationParamModel paramModel, DynamicObject dataRule, AssistTypeEnum type) {

		// 解析从表的业务数据科目和辅助资料
		List<BizReconPlanDetailModel> details = ReconciliationUtil.getDetailModel(planModel, type);

		if (details.size() == 0) {
			logger.info("TaskDao : build task entry detail size = 0 !");
			return 0;
		}

		int planIdIndex = 0, totalRows = 0, index = 0;
		// Entry ids are reserved in one call, one per detail, and consumed in order through index.
		long[] taskEntryIds = DB.genLongIds("t_frm_task_entry", details.size());
		List<Map<String, Object>> mqPublishParam = new ArrayList<>(10);

		// 生成业务任务分录
		for (BizReconPlanDetailModel planDetail : details) {
			// 将业务数据方案中的所有辅助资料都赋值到ReconPlanDetailModel中
			ReconciliationUtil.planDetailAssist(planDetail, orgId);

			// 根据范围参数和方案从表的科目、辅助资料，生成需要对账的任务参数集合；每一个参数，都对应一个从表、一个业务单据；
			List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetail, dataRule, planDetail.getAmountTypeList(), paramModel, orgId,
                    planModel.getReconAmountType());

			logger.info("TaskDao : planDetailid = {}, params size = {}", planDetail.getId(), params.size());

			DynamicObject entry = planEntrys.addNew();

			// 生成分录单
			planDetail.setTaskEntryId(taskEntryIds[index++]);

			long entryId = planDetail.getTaskEntryId();
			entry.set("id", entryId);
			// 分录序号
			planIdIndex++;
			// The sequence restarts at 1 for each call, so each assist type numbers its entries
			// from 1.
			entry.set("seq", planIdIndex);
			// 分录对应的方案从表ID
			entry.set("plandetailid", planDetail.getId());
			entry.set("assisttype", type.getValue());

			// 从表科目
			DynamicObjectCollection acctColls = entry.getDynamicObjectCollection("account");
			for (Long account : planDetail.getAccountIds()) {
				DynamicObject acct = acctColls.addNew();
				acct.set("fbasedataid", account);
				acct.set("fbasedataid_id", account);
			}
			// 金额类型
			DynamicObjectCollection amtTypeColls = entry.getDynamicObjectCollection("amttypes");
			for (Long amtType : planDetail.getAmountTypeList()) {
				DynamicObject amt = amtTypeColls.addNew();
				amt.set("fbasedataid", amtType);
				amt.set("fbasedataid_id", amtType);
			}

			entry.set("entryexeced", 0);
			entry.set("entrystatus", "0");
			int entrytotalcount = 0;// 计数
			// 生成分录明细
			DynamicObjectCollection ruleEntrys = entry.getDynamicObjectCollection("ruleentry");
			// With no business data parameters the entry gets no rule rows and a count of 0. One
			// GL-only message is still queued, but it is published only when MQ is enabled.
			if (params.size() == 0) {

				Map<String, Object> pubParam = new HashMap<>(3, 1);
				pubParam.put("taskId", paramModel.getTaskInfo().getId());
				pubParam.put("reconParam", SerializationUtils.toJsonString(paramModel));
				pubParam.put("onlyGlData", true);
				pubParam.put("bizParam", null);
				pubParam.put("bizConfig", null);
				pubParam.put("reconTab", type.getValue());
				pubParam.put("bizOrgIds", paramModel.getTaskInfo().getBizOrgIds());
				pubParam.put("planDetailModel", SerializationUtils.toJsonString(planDetail));
				pubParam.put("dataRuleId", planModel.getRuleId());
                pubParam.put("reconAmountType", planModel.getReconAmountType());
				mqPublishParam.add(pubParam);

			} else {
				int ruleIdIndex = 0;
				for (BizDataParam bizDataParam : params) {
					BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
					// The entry id is written back onto the source config so the serialized
					// bizConfig in the message carries it.
					sourceConfig.setTaskEntryId(entryId);

					DynamicObject detail = ruleEntrys.addNew();
					detail.set("entryid", entryId);
					detail.set("taskid", taskId);
					ruleIdIndex++;
					detail.set("seq", ruleIdIndex);
					detail.set("detailstatus", "0");
					detail.set("ruleentryid",sourceConfig.getRuleEntryId());
					detail.set("amttype", sourceConfig.getAmountTypeID());
					detail.set("datatype", sourceConfig.getType().getValue());
					detail.set("bizobj", bizDataParam.getEntityKey());
	                // 业务数据的过滤条件的文本描述。
	                String dataFilterDesc = sourceConfig.getBillFilter().getExprDesc();
	                // Descriptions longer than 1000 characters are cut to the first 999. Example:
	                // 1500 characters become 999, while exactly 1000 stay whole.
	                if (dataFilterDesc != null && dataFilterDesc.length() > 1000) {
	                    dataFilterDesc = dataFilterDesc.substring(0, 999);
	                }
					detail.set("datafilterdesc", dataFilterDesc);
					// One message per rule row, queued only when MQ is enabled.
					if (paramModel.isEnableMq()) {
					    Map<String, Object> pubParam = new HashMap<>(3, 1);
                        pubParam.put("taskId", paramModel.getTaskInfo().getId());
                        pubParam.put("reconParam", SerializationUtils.toJsonString(paramModel));
                        pubParam.put("onlyGlData", false);
                        pubParam.put("bizParam", SerializationUtils.toJsonString(bizDataParam));
                        pubParam.put("bizConfig", SerializationUtils.toJsonString(sourceConfig));
                        pubParam.put("reconTab", type.getValue());
                        pubParam.put("bizOrgIds", paramModel.getTaskInfo().getBizOrgIds());
                        pubParam.put("planDetailModel", SerializationUtils.toJsonString(planDetail));
                        pubParam.put("dataRuleId", planModel.getRuleId());
                        pubParam.put("reconAmountType", planModel.getReconAmountType());
                        mqPublishParam.add(pubParam);
					}

					entrytotalcount++;
					totalRows++;
				}
			}
			entry.set("entrytotalcount", entrytotalcount);

		}

		// Messages go out only after every entry is built, and the publisher is closed in finally
		// even when a publish fails.
		if (paramModel.isEnableMq()) {
			MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.frm.checkaccount_queue_detail");
			try {
				for (Map<String, Object> pubParam : mqPublishParam) {
					pub.publishInDbTranscation("fi", pubParam);
				}
			} finally {
				pub.close();
			}
		}

		return totalRows;
	}

	/**
	 * 真正开始执行业务任务分录
	 */
	public static void startExecutePlanEntry(Long taskId, Long planEntryId) {

		// Moves a plan entry from '0' to '1' and records the trace id; the status guard makes
		// repeat calls do nothing. fid is matched against the task id.
		String sql = "update t_frm_task_entry set fentrybegin=? , ftraceid=? , fstatus = '1' where fid=? and fplandetailid = ? and fstatus = '0'";

		DB.execute(DBRoute.of("fi"), sql, new Object[] { new Date(), RequestContext.get().getTraceId(), taskId, planEntryId });
	}

	public static boolean finishExecutePlanEntry(Long taskId, Long planEntryId, ReconcilationResultEnum reconCode) {

		// 标记该任务分录的状态
		String status = "2";
		if (ReconcilationResultEnum.fail == reconCode) {
			status = "4";
		}

		String sql = "update t_frm_task_entry set fentryend=? , fstatus = ? where fid=? and fplandetailid = ? and fstatus = '1'";
		return DB.execute(DBRoute.of("fi"), sql, new Object[] { new Date(), status, taskId, planEntryId });
	}

	public static void failExecutePlanEntry(Long taskId, Long planEntryId, String errorTag) {

		// 标记该任务分录的状态
		String status = "3";

		// Sets '3' with no status guard, so it overrides a running or already finished entry.
		String sql = "update t_frm_task_entry set fentryend=? , fstatus = ? where fid=? and fplandetailid = ?";
		DB.execute(DBRoute.of("fi"), sql, new Object[] { new Date(), status, taskId, planEntryId });

	}

	/**
	 * Looked up by fentryid. A missing row or a terminal status ('2', '3' or '4') gives false;
	 * otherwise true once executed rows reach the total. Example: total 3, executed 3 gives true,
	 * and total 0 is already true.
	 */
	public static boolean isExecutePlanEntryFinish(Long taskEntryId) {

		String sql = "select ftotalcount,fexeced,fstatus from t_frm_task_entry where fentryid=?";

		return DB.query(DBRoute.of("fi"), sql, new Object[] { taskEntryId }, new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet resultSet) throws Exception {

				if (resultSet.next()) {
					String entryRowStatus = resultSet.getString("fstatus");
					if ("2".equals(entryRowStatus) || "3".equals(entryRowStatus) || "4".equals(entryRowStatus)) {
						return false;
					}
					int totalCount = resultSet.getInt("ftotalcount");
					int execdCount = resultSet.getInt("fexeced");
					return execdCount >= totalCount;
				}
				return false;
			}
		});
	}

	public static void startExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {

		// Marks the rule detail as running ('1') with its begin time and trace id; there is no
		// status guard.
		String sql = "update t_frm_task_detail set fdetailbegin=?, fstatus = '1' , ftraceid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";

		DB.execute(DBRoute.of("fi"), sql, new Object[] { new Date(), RequestContext.get().getTraceId(), taskId, ruleEntryId, taskEntryId });
	}

	public static void failExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {

		// Marks the rule detail as failed ('3'); the entry's executed counter is not changed,
		// unlike the finish path.
		String sql = "update t_frm_task_detail set fdetailend=?, fstatus = '3' , ftraceid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";

		DB.execute(DBRoute.of("fi"), sql, new Object[] { new Date(), RequestContext.get().getTraceId(), taskId, ruleEntryId, taskEntryId });
	}

	public static void finishExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId, int dataCount, String cacheId) {

		// 开启事务
		try (TXHandle tx = TX.requiresNew()) {
			try {
				String detailSql = "update t_frm_task_detail set fdetailend=?, fcount = ?, fstatus = '2', fdscacheid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
				DB.execute(DBRoute.of("fi"), detailSql, new Object[] { new Date(), dataCount, cacheId, taskId, ruleEntryId, taskEntryId });
				String entrySql = "update t_frm_task_entry set fexeced=fexeced+1 where fid=? and fentryid = ? ";
				DB.execute(DBRoute.of("fi"), entrySql, new Object[] { taskId, taskEntryId });

			} catch (Throwable e) {
				// 手动标记回滚
				tx.markRollback();
				throw e;
			}
		}
	}

	public static Set<String> getTaskEntryDetailCachedId(Long taskEntryId) {

		String sql = "select fdetailid, fdscacheid from t_frm_task_detail where fentryid=?";

		return DB.query(DBRoute.of("fi"), sql, new Object[] { taskEntryId }, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet resultSet) throws Exception {
				// getRow is used only as the initial capacity; entries with an empty cache id are
				// skipped.
				Set<String> cacheSet = new HashSet<>(resultSet.getRow());
				while (resultSet.next()) {
					String fdscacheid = resultSet.getString("fdscacheid");
					if (StringUtils.isEmpty(fdscacheid)) {
						continue;
					}
					cacheSet.add(fdscacheid);
				}
				return cacheSet;
			}
		});
	}

	/**
	 * True when every entry of the task is in status '2', '3' or '4'; a task with no entries gives
	 * 0 >= 0, so true.
	 */
	public static boolean isTaskAllFinish(Long id) {
		String sql = "select fstatus from t_frm_task_entry where fid = ?";

		return DB.query(DBRoute.of("fi"), sql, new Object[] { id }, new ResultSetHandler<Boolean>() {

			@Override
			public Boolean handle(ResultSet resultSet) throws Exception {

				int finishedRow = 0;
				int totalRow = 0;

				while (resultSet.next()) {
					totalRow++;
					String status = resultSet.getString("fstatus");
					if ("2".equals(status) || "3".equals(status) || "4".equals(status)) {
						finishedRow++;
					}
					continue;
				}

				return finishedRow >= totalRow;
			}
		});
	}

	public static void updateTaskReconPlan(Long taskId, long planId, long ruleId, Long glAppCfgId) {
		// A null GL app config id is stored as 0.
		long _glAppCfgId = 0;
		if (glAppCfgId != null) {
			_glAppCfgId = glAppCfgId;
		}

		String sql = "update t_frm_task set freconplanid = ?, fdataruleid = ?, fglappid = ? where fid = ?";
		DB.execute(DBRoute.of("fi"), sql, new Object[] { planId, ruleId, _glAppCfgId, taskId });
	}

}
