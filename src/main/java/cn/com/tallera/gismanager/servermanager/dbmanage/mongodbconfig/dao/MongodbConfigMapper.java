/*
 * MyBatis-Plus mapper for MongoDB configuration entities; it inherits its CRUD methods and
 * declares nothing else.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.entity.MongodbConfigEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface MongodbConfigMapper extends BaseMapper<MongodbConfigEntity> {
}
