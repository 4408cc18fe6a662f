/*
 * Exposes resource-permission operations as JSON REST endpoints under /resource/permission. Each
 * handler passes its request parameters or JSON body straight to ResourcePermissionService, except
 * getServicePermission, which goes to ServerMappingService. The class keeps no state beyond the
 * two injected services. It hands its service to BaseEditController through getService, so
 * inherited behaviour works on ResourcePermissionEntity through the same service instance.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.controller;

import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.dto.ResourcePermissionDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "ResourcePermission")
@RequestMapping(value = "/resource/permission", produces = MediaType.APPLICATION_JSON_VALUE)
public class ResourcePermissionController extends BaseEditController<ResourcePermissionEntity> {

    /**
     * Field-injected by Spring; the same instance backs the handlers below and getService.
     */
    @Autowired
    ResourcePermissionService resourcePermissionService;

    @Autowired
    ServerMappingService serverMappingService;

    @Override
    public IService<ResourcePermissionEntity> getService() {
        // Returned to BaseEditController, so the base class runs its generic entity operations
        // through this service rather than a separate one.
        return resourcePermissionService;
    }

    @GetMapping("/checkServicePermission")
    @ApiOperation(value = "获取资源是否有权限")
    @ApiImplicitParams({
            // The dataType values only document the API in Swagger. Spring binds and converts the
            // parameters itself, and rejects a request missing a required @RequestParam with a 400
            // before the method runs.
            @ApiImplicitParam(name = "resourceId", value = "资源id", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "permissionName", value = "权限名称", required = true, dataType = "String"),
    })
    public Boolean checkServicePermission(@RequestParam Integer resourceId, @RequestParam String permissionName) {
        // The Boolean comes straight from the service's check for this resource id and permission
        // name. The controller adds no logic of its own.
        return resourcePermissionService.check(resourceId, permissionName);
    }

    @GetMapping("/resourcePermissionDetails")
    @ApiOperation(value = "获取资源权限详细")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "resourceId", value = "资源id", required = true, dataType = "Integer"),
    })
    public Map<String, Object> getResourcePermissionDetails(@RequestParam Integer resourceId){
        return resourcePermissionService.getDetailBy(resourceId);
    }

    @GetMapping("/username")
    @ApiOperation(value = "获取资源权限列表")
    @ApiImplicitParam(name = "userId", value = "用户id", required = true, dataType = "String")
    public String getUserNameById(@RequestParam String userId){
        return resourcePermissionService.getUserNameById(userId);
    }

    /**
     * rollbackFor = Exception.class widens Spring's default, which rolls back only on unchecked
     * exceptions and errors. With it, a checked exception thrown during the save also undoes the
     * writes.
     */
    @PostMapping("/self/data")
    @ApiOperation(value = "保存注册自管数据库resource信息")
    @Transactional(rollbackFor = Exception.class)
    public DBConnDTO saveSelfData(@RequestBody DBConnDTO dbConn) {
        // Returns whatever DBConnDTO the service hands back, not necessarily the instance that was
        // posted.
        return resourcePermissionService.save(dbConn);
    }

    @PostMapping("/custody/data")
    @ApiOperation(value = "保存注册托管数据库resource信息")
    @Transactional(rollbackFor = Exception.class)
    public DBUploadEntity saveCustodyData(@RequestBody DBUploadEntity dbUpload) {
        return resourcePermissionService.save(dbUpload);
    }

    @PutMapping("/data")
    @ApiOperation(value = "更新注册数据库resource信息")
    public Boolean updateData(@RequestParam Integer dataCategoryId,
                              @RequestParam String name,
                              @RequestParam Integer resourceId){
        return resourcePermissionService.update(dataCategoryId, name, resourceId);
    }

    /**
     * Uses the same widened rollback rule as the save handlers, so a removal that fails partway
     * with any exception is rolled back as a whole.
     */
    @DeleteMapping("/data")
    @ApiOperation(value = "删除注册数据库resource信息")
    @Transactional(rollbackFor = Exception.class)
    public Boolean deleteData(@RequestParam Integer resourceId) {
        return resourcePermissionService.removeBy(resourceId);
    }

    @ApiOperation(value = "获取资源权限列表")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "resourceId", value = "资源id", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "grantType", value = "权限类型", required = true, dataType = "String")})
    @GetMapping("/userResourcePermissions")
    public List<ResourcePermissionEntity> getUserResourcePermissionsByParam(@RequestParam Integer resourceId, @RequestParam String grantType){
        return resourcePermissionService.getBy(resourceId, grantType);
    }

    /**
     * The handler always answers true once the service call returns. A failure reaches the client
     * only as an exception thrown by the service.
     */
    @ApiOperation(value = "保存用户资源权限")
    @PutMapping("/saveUserResourcePermission")
    public Boolean saveUserResourcePermission(@RequestParam Integer resourceId, @RequestParam String serviceType){
        resourcePermissionService.save(resourceId, serviceType);
        return true;
    }

    /**
     * This overloads the handler above by Java signature, and Spring tells the two apart by path
     * alone. This one also requires cid and isRegisterNode, and like the first it always answers
     * true.
     */
    @PutMapping("/saveUserResourcePermission1")
    public Boolean saveUserResourcePermission(@RequestParam Integer resourceId, @RequestParam String serviceType, @RequestParam Integer cid, @RequestParam Boolean isRegisterNode){
        resourcePermissionService.save(resourceId, serviceType, cid, isRegisterNode);
        return true;
    }

    @PutMapping("/saveUserResourceAndPermission")
    public Boolean saveUserResourceAndPermission(@RequestBody List<ResourcePermissionDTO> list) {
        resourcePermissionService.save(list);
        return true;
    }

    @GetMapping("/getPermission")
    public List<ResourcePermissionEntity> getPermission(@RequestParam Integer resourceId){
        return resourcePermissionService.getBy(resourceId);
    }

    @GetMapping("/getUserResourcePermission")
    public PageList<ResourcePermissionDTO> get(@RequestParam Integer resourceId, @RequestParam Integer pageNum, @RequestParam Integer pageSize){
        return resourcePermissionService.getBy(resourceId, pageNum, pageSize);
    }

    @GetMapping("/checkUserViewServiceDetailPermission")
    public KqTokenCheckResult checkUserViewServiceDetailPermission(@RequestParam String serviceName){
        return resourcePermissionService.getOfView(serviceName);
    }

    @GetMapping("/getServicePermission")
    public List<JSONObject> getServicePermission(@RequestParam String param){
        // This is the only handler backed by ServerMappingService. The raw param string goes
        // through unparsed.
        return serverMappingService.getServicePermission(param);
    }

}
