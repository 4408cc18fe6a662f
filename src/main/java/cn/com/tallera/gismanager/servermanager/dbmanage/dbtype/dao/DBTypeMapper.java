/*
 * MyBatis-Plus mapper for database type rows; it adds one custom query on top of the inherited
 * CRUD methods.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity.DBTypeEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DBTypeMapper extends BaseMapper<DBTypeEntity> {

  /**
   * Filters by the fields set on the given entity; the SQL is not shown.
   */
  List<DBTypeEntity> findByParam(DBTypeEntity filter);
}
