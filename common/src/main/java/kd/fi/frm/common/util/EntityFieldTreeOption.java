/*
 * Mutable settings read when an entity's fields are listed as tree nodes: the entity, whether
 * entry fields are followed, the expression type that shapes node ids, an optional field class
 * filter, and whether id fields are kept. create returns a fresh instance with both flags false
 * and the other fields null, to be filled through the setters.
 */
package kd.fi.frm.common.util;

import kd.bos.entity.MainEntityType;

/**
 * 单据字段树的构建选项
 */
public class EntityFieldTreeOption {

    private MainEntityType entityType;
    /** 是否读取分录字段 */
    private boolean readEntryEntity;
    /** 表达式类型，决定节点id（变量）的写法 */
    private ExpressionType exprType;
    /** 只列出此类的字段，null 为全部 */
    private Class<?> fieldType;
    /** 是否包含 id 字段 */
    private boolean includeID;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isIncludeID() {
        return includeID;
    }

    public void setIncludeID(boolean includeID) {
        this.includeID = includeID;
    }
}
