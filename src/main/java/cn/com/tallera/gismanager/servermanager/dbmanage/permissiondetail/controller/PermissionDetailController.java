/*
 * Exposes permission detail records over REST under /permission/detail by extending
 * BaseEditController and supplying, through getService, the service that the base class works
 * with.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.entity.PermissionDetailEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.service.PermissionDetailService;

import com.baomidou.mybatisplus.extension.service.IService;

import io.swagger.annotations.Api;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 权限
 *
 */

@RestController
@RequestMapping(name = "permissionDetail", value = "/permission/detail")
@Api(tags = "PermissionDetail")
public class PermissionDetailController extends BaseEditController<PermissionDetailEntity> {

    @Autowired
    PermissionDetailService permissionDetailService;

    /**
     * Hands the injected PermissionDetailService to the base controller, so its operations run
     * against permission detail rows.
     */
    @Override
    public IService<PermissionDetailEntity> getService() {
        return permissionDetailService;
    }


}
