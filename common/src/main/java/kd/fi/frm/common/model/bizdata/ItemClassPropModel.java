/*
 * Bundles the three field names an entity query needs to reach the type field of an expense or
 * income item. The no-argument constructor leaves all three null, so each must then be set by its
 * setter before use.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;

/**
 * 费用项目/收入项目 取特定的类型字段值做辅助核算时候 entQuery的查询字段，配置model
 *
 */
public class ItemClassPropModel implements Serializable {

	private static final long serialVersionUID = 9167621718015569647L;
	/**
	 * 主单据上 分录上 过滤 字段
	 */
	private String filterProp;
	/**
	 * 子单据上 分录上 被过滤 字段
	 */
	private String subFilterProp;

	/**
	 * 根据 过滤字段 和 收入费用实体 实体类型id获取 该实体的 分录单据类型
	 */
	private String entityTypeId;

	public ItemClassPropModel() {
	}

	/**
	 * All three parameters are Strings, so swapped arguments still compile. The order is
	 * main-entry filter field, then sub-entry filtered field, then entity type id.
	 */
	public ItemClassPropModel(String filterProp, String subFilterProp, String entityTypeId) {
		this.filterProp = filterProp;
		this.subFilterProp = subFilterProp;
		this.entityTypeId = entityTypeId;
	}

	public String getFilterProp() {
		return filterProp;
	}

	public void setFilterProp(String filterProp) {
		this.filterProp = filterProp;
	}

	public String getSubFilterProp() {
		return subFilterProp;
	}

	public void setSubFilterProp(String subFilterProp) {
		this.subFilterProp = subFilterProp;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}
}
