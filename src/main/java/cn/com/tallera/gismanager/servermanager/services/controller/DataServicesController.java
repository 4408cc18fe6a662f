/*
 * Exposes POST endpoints under /dataServices/{serviceName} that add, modify or delete data sources
 * and delete data sets of a named GIS service. Every handler follows the same sequence. It
 * resolves the service name to a resource record through ResourceService and rejects the call if
 * no record exists. It then asks ResourcePermissionService whether the current role may perform
 * "edit" on that resource id, and only then hands the request to DataService. The DataService
 * result goes through processClusterResponse, inherited from BaseController, before being
 * returned, so no data-service call is made unless both checks pass.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.enums.ServiceOperationsEnums;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.services.service.DataService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Objects;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@Api(tags = "DataServiceMgr")
@RequestMapping(value = "/dataServices", produces = "application/json")
public class DataServicesController extends BaseController {

    /**
     * Decides whether the current role holds a named operation on a resource id; each handler here
     * asks it about "edit".
     */
    @Autowired
    ResourcePermissionService resourcePermissionService;

    /**
     * Performs the actual data source and data set changes once a handler's lookup and permission
     * checks have passed.
     */
    @Autowired
    DataService dataService;

    /**
     * Maps a service name (including its directory part) to the resource record whose id the
     * permission check needs.
     */
    @Autowired
    ResourceService resourceService;


    @PostMapping("/{serviceName}/addDataSource")
    @ApiOperation("添加数据源")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "serviceName", required = true, value = "服务名（带目录名）"),
            @ApiImplicitParam(name = "resourceId", required = true, value = "资源id"),
            @ApiImplicitParam(name = "dataSetNameList", required = true, value = "数据集名称数组")
    })
    public KqRespEntity<String> addDataSource(
            @PathVariable("serviceName") String serviceName, DBConnDTO dbConnDTO, @RequestParam(required = false) String[] dataSetNameList) {

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 验证许可
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
        // The lookup must succeed before the permission check, because the check needs the
        // resource id; a missing record stops here with SERVICE_NOT_EXISTS instead of failing on
        // getId.
        if (Objects.isNull(kqResource)) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        // Checked against the resource's id with the fixed operation name "edit", the same
        // operation used by all four handlers in this controller.
        boolean isPermission = resourcePermissionService.check(kqResource.getId(), "edit");
        if (!isPermission) {
            // Denial is reported with the BAD_REQUEST code and a message built from the
            // operation's Chinese description (looked up from "edit") and the service name.
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("当前角色没有 %s -> %s 服务的权限！", ServiceOperationsEnums.getDescZhByDesc("edit"), serviceName));
        }

        // Reached only after both checks, so a caller without edit rights never triggers a change
        // in DataService.
        return processClusterResponse(dataService.addDataSource(serviceName, dbConnDTO, dataSetNameList));
    }

    @PostMapping("/{serviceName}/modifyDataSourceInfo")
    @ApiOperation("修改指定的数据源信息")
    public KqRespEntity<String> modifyDataSourceInfo(@PathVariable("serviceName") @ApiParam(value = "服务名(带目录名)", required = true) String serviceName,
                                                     @Valid @RequestBody KqDataServiceModifyDataSourceVO modifyDataSourceVO) {

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 验证许可
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
        if (Objects.isNull(kqResource)) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        boolean isPermission = resourcePermissionService.check(kqResource.getId(), "edit");
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("当前角色没有 %s -> %s 服务的权限！", ServiceOperationsEnums.getDescZhByDesc("edit"), serviceName));
        }

        // Same lookup-then-permission gate as addDataSource; the validated body is passed to
        // DataService as received.
        return processClusterResponse(dataService.modifyDataSourceInfo(serviceName, modifyDataSourceVO));

    }

    @PostMapping("/{serviceName}/deleteDataSource")
    @ApiOperation(value = "删除数据源")
    public KqRespEntity<String> deleteDataSource(@PathVariable("serviceName") @ApiParam(value = "服务名(带目录名)", required = true) String serviceName,
                                                 @Valid @RequestBody KqDataServiceDelDataSourceVO kqDataServiceVO) {
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 验证许可
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
        if (Objects.isNull(kqResource)) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        boolean isPermission = resourcePermissionService.check(kqResource.getId(), "edit");
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("当前角色没有 %s -> %s 服务的权限！", ServiceOperationsEnums.getDescZhByDesc("edit"), serviceName));
        }

        return processClusterResponse(dataService.deleteDataSource(serviceName, kqDataServiceVO));
    }


    @PostMapping("/{serviceName}/deleteDataSet")
    @ApiOperation("删除数据集")
    public KqRespEntity<String> deleteDataSet(@PathVariable("serviceName") @ApiParam(value = "服务名(带目录名)", required = true) String serviceName,
                                              @RequestBody KqDataServiceDelDataSetVO kqDataServiceDelDataSetVO) {
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        // 验证许可
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
        if (Objects.isNull(kqResource)) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        boolean isPermission = resourcePermissionService.check(kqResource.getId(), "edit");
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("当前角色没有 %s -> %s 服务的权限！", ServiceOperationsEnums.getDescZhByDesc("edit"), serviceName));
        }

        // The whole body object is handed to DataService, which decides which data sets it refers
        // to.
        return processClusterResponse(dataService.deleteDataSet(serviceName, kqDataServiceDelDataSetVO));
    }

}
