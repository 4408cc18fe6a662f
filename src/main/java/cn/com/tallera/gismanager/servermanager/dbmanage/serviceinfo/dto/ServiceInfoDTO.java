/*
 * Extends the service record with a list of its resource permissions, the row type returned by
 * ServiceInfoMapper.queryWithPermission.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto;

import cn.com.tallera.common.anno.ServiceInfo;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 服务信息包装类
 *
 */
@ServiceInfo
@Data
@EqualsAndHashCode(callSuper = false)
public class ServiceInfoDTO extends ServiceInfoEntity {

    List<ResourcePermissionEntity> resourcePermissions;

    public ServiceInfoDTO setResourcePermissions(List<ResourcePermissionEntity> resourcePermissions) {
        this.resourcePermissions = resourcePermissions;
        return this;
    }
}
