/*
 * Service for permission detail rows whose create, read, update and delete behaviour comes
 * entirely from MyBatis-Plus ServiceImpl; PermissionDetailController reaches it through
 * getService.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.dao.PermissionDetailMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.entity.PermissionDetailEntity;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 权限明细
 *
 */
@Service
public class PermissionDetailService extends ServiceImpl<PermissionDetailMapper,PermissionDetailEntity> {
    @Autowired
    PermissionDetailMapper permissionDetailMapper;

}
