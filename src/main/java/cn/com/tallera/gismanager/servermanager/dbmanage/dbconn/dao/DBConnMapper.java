/*
 * MyBatis-Plus mapper for database connection records: generic CRUD, which DataCategoryService
 * uses to delete a category's connections, plus findByParam, which takes a DTO as filter and
 * returns DTOs.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.entity.DBConnEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DBConnMapper extends BaseMapper<DBConnEntity> {

	List<DBConnDTO> findByParam(DBConnDTO param);
}
