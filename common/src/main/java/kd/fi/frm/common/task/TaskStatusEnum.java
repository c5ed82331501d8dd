/*
 * Defines the five task states, each pairing a string code from "0" to "4" with a multilingual
 * label. getValue gives the code that TaskInfo.setTaskStatusByValue matches against.
 * getDisplayName loads the label text through the language bridge.
 */
package kd.fi.frm.common.task;

import kd.fi.frm.common.enums.MultiLangEnumBridge;

/**
 * @Description 多任务运行时，任务状态定义
 */
public enum TaskStatusEnum {

    /**
     * 未开始
     * */
    NOT_START("0", new MultiLangEnumBridge( "未开始", "TaskStatusEnum_0", "fi-frm-common" )),

    /**
     * 进行中
     * */
    DOING("1", new MultiLangEnumBridge( "进行中", "TaskStatusEnum_1", "fi-frm-common" )),

    /**
     *  已终止
     * */
    STOPPED("2", new MultiLangEnumBridge( "已终止", "TaskStatusEnum_2", "fi-frm-common" )),

    /**
     *  已完成
     * */
    FINISHED("3", new MultiLangEnumBridge( "已完成", "TaskStatusEnum_3", "fi-frm-common" )),

    /**
     *  系统异常
     * */
    ERROR("4", new MultiLangEnumBridge( "系统异常", "ReconcilationResultEnum_10", "fi-frm-common" ));

    private String value;

    private MultiLangEnumBridge langBridge;

    TaskStatusEnum(String value, MultiLangEnumBridge langBridge) {
        this.value = value;
        this.langBridge = langBridge;
    }

    /**
     * The code is the persisted form of the state; keep the five codes distinct, or
     * setTaskStatusByValue would resolve them wrongly.
     */
    public String getValue(){
        return this.value;
    }

    public String getDisplayName(){
        return langBridge.loadKDString();
    }

}
