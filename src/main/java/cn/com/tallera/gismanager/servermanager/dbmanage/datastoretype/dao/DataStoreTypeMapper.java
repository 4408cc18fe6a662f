/*
 * MyBatis-Plus mapper for data store types, offering only the generic CRUD inherited from
 * BaseMapper, with no queries of its own.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.entity.DataStoreTypeEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DataStoreTypeMapper extends BaseMapper<DataStoreTypeEntity> {
}
