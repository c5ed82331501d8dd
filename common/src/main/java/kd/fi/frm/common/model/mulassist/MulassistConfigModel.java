/*
 * Serializable configuration entry holding a string assist id, a condition tag and two Long map
 * ids. Only the getters for assistId and conditionTag carry SimplePropertyAttribute, so the two
 * Long ids stay outside any property mapping that reads those annotations.
 */
package kd.fi.frm.common.model.mulassist;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 多维组辅助资料配置
 */
public class MulassistConfigModel implements Serializable {

    private static final long serialVersionUID = -4507505448775710772L;

    private String assistId;
    private String conditionTag; // 别名

    /**
     * Both map ids are boxed Long, so each stays null until it is set.
     */
    private Long assistMapMasterId;
    private Long assistMapId;

    @SimplePropertyAttribute
    public String getAssistId() {
        return assistId;
    }

    public void setAssistId(String assistId) {
        this.assistId = assistId;
    }

    @SimplePropertyAttribute
    public String getConditionTag() {
        return conditionTag;
    }

    public void setConditionTag(String conditionTag) {
        this.conditionTag = conditionTag;
    }

    public Long getAssistMapMasterId() {
        return assistMapMasterId;
    }

    public void setAssistMapMasterId(Long assistMapMasterId) {
        this.assistMapMasterId = assistMapMasterId;
    }

    public Long getAssistMapId() {
        return assistMapId;
    }

    public void setAssistMapId(Long assistMapId) {
        this.assistMapId = assistMapId;
    }
}
