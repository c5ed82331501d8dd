/*
 * Asks the user whether to handle existing reconciliation tasks and, if they agree, opens a list
 * of those tasks. showTaskConfirm collects the task ids, stores them as JSON in the page cache
 * under EXIST_TASK_IDS, and shows a confirm box whose callback id is STOP_TASK. taskConfirm
 * receives that JSON string and the close event. On a Yes result it opens a modal, read-only list
 * limited to those ids. isUnitTest is separate and inspects the current thread's stack.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 公共确认对话框控件
 */
public class ShowConfirmUtil {

    public final static String STOP_TASK = "stopTask";
    public final static String EXIST_TASK_IDS = "existTaskIds";

    /**
     * @Description 展示任务对话框
     */
    public static void showTaskConfirm(IFormView view, IPageCache pageCache, DynamicObjectCollection existTasks) {
        // 获取所有存在的任务
        Set<Long> existTaskIds = new HashSet<>(existTasks.size());
        for (DynamicObject existTask : existTasks) {
            existTaskIds.add(existTask.getLong("id"));
        }
        // The ids are stored as a JSON string so they survive until the confirm callback, where
        // taskConfirm parses them back into a List.
        pageCache.put(EXIST_TASK_IDS, SerializationUtils.toJsonString(existTaskIds));
        String message = ResManager.loadKDString("存在未开始或进行中的对账任务，如需发起新任务，请先停止原对账任务。", "ShowConfirmUtil_0", "fi-frm-common");
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        // 按钮结果值：2 取消，6 处理
        btnNameMaps.put(2, ResManager.loadKDString("取消", "ShowConfirmUtil_1", "fi-frm-common"));
        btnNameMaps.put(6, ResManager.loadKDString("处理", "ShowConfirmUtil_2", "fi-frm-common"));
        // The callback id STOP_TASK lets the form's close handler tell this dialog apart from
        // others before it calls taskConfirm.
        view.showConfirm(message, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(STOP_TASK), btnNameMaps);
    }

    /**
     * @Description 任务对话框回调函数
     */
    public static void taskConfirm(MessageBoxClosedEvent messageBoxClosedEvent, String existTaskIds, IFormView view) {
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any result other than Yes, including cancel, leaves the view unchanged.
        if (MessageBoxResult.Yes.equals(result)) {
            // A raw List is used because the element type comes from the JSON parser.
            List existTaskIdList = SerializationUtils.fromJsonString(existTaskIds, List.class);
            // A null or empty id list opens nothing, so no form shows an unfiltered task list.
            if (existTaskIdList != null && existTaskIdList.size() > 0) {
                showTaskList(existTaskIdList, view);
            }
        }
    }


    /**
     * 展示任务列表弹窗
     *
     * @param existTaskIds 任务主键列表
     * @param view         FormView实例
     */
    private static void showTaskList(List existTaskIds, IFormView view) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("frm_task_layout");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1000");
        styleCss.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setHasRight(true);
        ListFilterParameter parameter = new ListFilterParameter();
        // The "in" filter limits the list to exactly the tasks collected in showTaskConfirm.
        parameter.setFilter(new QFilter("id", "in", existTaskIds));
        showParameter.setListFilterParameter(parameter);
        view.showForm(showParameter);
    }

    /**
     * @description 判断是否是单元测试环境，如果是，则返回true
     */
    public static boolean isUnitTest() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        // The last stack element is the outermost frame, the code that started the thread.
        String rootTrace = stackTraces[stackTraces.length - 1].toString();
        // A result of 0 from indexOf means the outermost frame's text starts with
        // "kd.bos.unittest". A match anywhere else does not count.
        return rootTrace.indexOf("kd.bos.unittest") == 0;
    }
}
