/*
 * MyBatis-Plus mapper for resource rows, adding one deleteDisabled statement that returns its
 * affected-row count.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resource.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * 资源服务管理Mapper
 *
 */
public interface ResourceMapper extends BaseMapper<ResourceEntity> {
    int deleteDisabled();
}
