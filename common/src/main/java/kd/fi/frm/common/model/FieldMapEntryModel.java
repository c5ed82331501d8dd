package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * A dimension mapping of a common filter whose field carries a type bracket, kept until
 * ReconciliationParmUtil.dealItemClassType turns it into filters.
 */
public class FieldMapEntryModel implements Serializable {

    private static final long serialVersionUID = 7753962240935367291L;
    /** 维度实体（基础资料或辅助资料类别） */
    private String entityId;
    /** 维度数据类型 */
    private String dataType;
    /** 映射的单据字段 */
    private String fieldKey;

    public FieldMapEntryModel() {
    }

    public FieldMapEntryModel(String entityId, String dataType, String fieldKey) {
        this.entityId = entityId;
        this.dataType = dataType;
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
