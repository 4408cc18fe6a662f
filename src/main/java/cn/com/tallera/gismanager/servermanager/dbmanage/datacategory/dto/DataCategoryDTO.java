/*
 * Category tree node: the entity's columns plus a children list for nesting and parentSortNo;
 * equals and hashCode compare only these two added fields, not the inherited ones.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dto;

import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class DataCategoryDTO extends DataCategoryEntity {
	//子节点集合
	private List<DataCategoryDTO> children;
	private Integer parentSortNo;//父节点排序号
}
