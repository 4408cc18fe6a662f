/*
 * MyBatis-Plus mapper for ResourcePermissionEntity; the inherited BaseMapper supplies the CRUD
 * methods, and @Mapper registers the interface for scanning.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ResourcePermissionMapper extends BaseMapper<ResourcePermissionEntity> {
}
