/*
 * MyBatis-Plus mapper giving the basic CRUD calls over ServiceNodeEntity rows, with no queries of
 * its own.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface ServiceNodeMapper extends BaseMapper<ServiceNodeEntity> {
}
