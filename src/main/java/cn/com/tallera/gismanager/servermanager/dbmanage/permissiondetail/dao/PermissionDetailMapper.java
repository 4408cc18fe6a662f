/*
 * MyBatis-Plus mapper for permission detail rows that adds nothing to the methods BaseMapper
 * already provides.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.entity.PermissionDetailEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PermissionDetailMapper extends BaseMapper<PermissionDetailEntity> {
}
