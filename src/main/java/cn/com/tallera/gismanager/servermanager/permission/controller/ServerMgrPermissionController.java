/*
 * Exposes /permission endpoints for viewing and assigning access rights on resources. Paged
 * listings use pageNum and pageSize, which default to 1 and 10. Writes either parse a JSON array
 * of ResourcePermissionDTO or forward a service name, type and login name to ServerMappingService.
 * The view, anonymous and service permission lookups return the service result in a success
 * response, while the writes return the shared SUCCESS constant.
 */
package cn.com.tallera.gismanager.servermanager.permission.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.entity.PermissionDetailEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.service.PermissionDetailService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.dto.ResourcePermissionDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 权限管理
 */
@RestController
@Api(tags = "permission")
@RequestMapping(value = "/permission", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServerMgrPermissionController {

    /**
     * ServerMappingService handles the login-name save, the anonymous lookup and the service
     * permission lookup; the other two services back the paged and DTO endpoints.
     */
    @Autowired
    ServerMappingService serverMappingService;
    @Autowired
    ResourcePermissionService resourcePermissionService;
    @Autowired
    PermissionDetailService permissionDetailService;

    @GetMapping("/detail/list")
    @ApiOperation("获取权限详情列表")
    public KqRespEntity<PageList<PermissionDetailEntity>> getPermissionDetailList(@RequestParam(defaultValue = "1") int pageNum,
                                                                                  @RequestParam(defaultValue = "10") int pageSize) {
        // The MyBatis-Plus Page takes a one-based page number, so pageNum=2 with pageSize=10 asks
        // for the 11th to 20th rows. The filled page is then converted into a PageList.
        Page<PermissionDetailEntity> page = new Page<>(pageNum, pageSize);
        return KqRespEntity.success(new PageList<>(permissionDetailService.page(page)));
    }

    @PostMapping("/user-resource-permission")
    @ApiOperation("保存用户资源权限")
    @LoginCheck
    public KqRespEntity<String> saveUserResourcePermission(String userResourcePermission) {
        // The parameter must hold JSON array text. fastjson turns each element into a
        // ResourcePermissionDTO and the whole list is saved in one call; malformed text makes
        // parseArray throw before anything is saved.
        resourcePermissionService.save(JSONArray.parseArray(userResourcePermission, ResourcePermissionDTO.class));
        return KqRespEntity.SUCCESS;
    }

    @GetMapping("/user-resource-permission")
    @ApiOperation("查询权限详情")
    @LoginCheck
    public KqRespEntity<PageList<ResourcePermissionDTO>> getUserResourcePermission(@RequestParam Integer resourceId,
                                                                                   @RequestParam(defaultValue = "1") int pageNum,
                                                                                   @RequestParam(defaultValue = "10") int pageSize) {
        // resourceId is required, the paging defaults match the detail list, and the service
        // builds the PageList itself.
        return KqRespEntity.success(resourcePermissionService.getBy(resourceId, pageNum, pageSize));
    }

    @GetMapping("/view-service-detail/check")
    @ApiOperation("判断用户是否具有浏览服务详情权限")
    public KqRespEntity<KqTokenCheckResult> checkUserViewServiceDetailPermission(@RequestParam String authToken,
                                                                                 @RequestParam String serviceName) {
        return KqRespEntity.success(resourcePermissionService.getOfView(serviceName));
    }

    @PostMapping("/user-resource-permission/loginName")
    @ApiOperation("根据loginName保存用户资源权限")
    public KqRespEntity<String> saveUserResourcePermissionByLoginName(@RequestParam String serviceName,
                                                                      @RequestParam String serviceType,
                                                                      @RequestParam String loginName,
                                                                      @RequestParam(required = false) String uaToken,
                                                                      @RequestParam(required = false) List<String> serviceTags,
                                                                      @RequestParam(required = false, defaultValue = "false") boolean isRegisterNode) {
        // serviceTags and uaToken may arrive as null, and isRegisterNode is false unless the
        // caller sends it. All six values reach ServerMappingService in declaration order.
        serverMappingService.saveUserResourcePermissionByLoginName(serviceName, serviceType, loginName, uaToken, serviceTags, isRegisterNode);
        return KqRespEntity.SUCCESS;
    }

    @GetMapping("/anonymous-permission")
    @ApiOperation("获取匿名用户对此资源拥有的权限")
    public KqRespEntity<ResourcePermissionEntity> getAnonymousPermission(@RequestParam String serviceName) {
        // Returns the ResourcePermissionEntity that ServerMappingService produces for the
        // anonymous user on the named service.
        return KqRespEntity.success(serverMappingService.getAnonymousPermission(serviceName));
    }

    @PostMapping("/service-permission")
    @ApiOperation("获取服务权限")
    public KqRespEntity<List<JSONObject>> getServicePermission(@RequestParam String uaToken,
                                                               @RequestParam String serviceParam) {
        // A POST endpoint that answers a query: serviceParam is passed as the single argument, and
        // the list of JSON objects comes back as the response data.
        return KqRespEntity.success(serverMappingService.getServicePermission(serviceParam));
    }
}
