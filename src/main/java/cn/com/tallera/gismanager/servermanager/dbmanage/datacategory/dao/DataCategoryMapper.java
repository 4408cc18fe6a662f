/*
 * MyBatis-Plus mapper for data categories: BaseMapper supplies generic CRUD, and the added queries
 * return DTO lists, one entity by id, and rows from a path lookup.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dto.DataCategoryDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataCategoryMapper extends BaseMapper<DataCategoryEntity> {
	List<DataCategoryDTO> findAll();
	DataCategoryEntity findDataCategoryById(int id);
	/**
	 * Each row is a column map; getCategoryTree reads an Integer under the "id" key of the first
	 * row.
	 */
	List<Map<String, Object>> treeRECURSIVE(String categoryPath);

}
