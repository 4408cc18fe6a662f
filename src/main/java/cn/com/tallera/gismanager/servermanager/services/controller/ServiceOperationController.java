/*
 * Drives the lifecycle of published services under /services: start, stop, a combined
 * start/stop/delete action, publishing, and migration between nodes. Each lifecycle or publish
 * call sends the work to one of two back ends: BigDataOperationServiceImpl for big-data services
 * and UserServiceOperationServiceImpl for the rest. The type that decides comes from a different
 * place per endpoint: the stored ResourceEntity in enable and disable, the serviceType request
 * parameter in the action endpoint, and the big-data deploy parameters in createService. The
 * user-service operateService calls also receive the UA token, read per request from
 * RequestDataThreadLocalUtil. Migration checks node aliases through ServerMappingService, then
 * hands off to OperateServiceManager. Every endpoint carries LoginCheck and SneakyThrows.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.anno.constraint.KqOptions;
import cn.com.tallera.common.config.swagger.anno.GisServiceType;
import cn.com.tallera.common.config.swagger.anno.GisServiceTypes;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqBigDataServiceDeployParams;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.AggrServiceDto;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.DataFlowServiceDto;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.GeoCodingServiceDto;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.GeoJsonServiceDto;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.GisServiceDto;
import cn.com.tallera.gismanager.servermanager.services.dto.createService.MapServiceDto;
import cn.com.tallera.gismanager.servermanager.services.service.BigDataOperationServiceImpl;
import cn.com.tallera.gismanager.servermanager.services.service.OperateServiceManager;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;
import cn.com.tallera.gismanager.servermanager.services.service.UserServiceOperationServiceImpl;
import cn.hutool.core.collection.CollUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.validation.Valid;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Validated
@RestController
@Api(tags = { "ServerManager" })
@RequestMapping(value = "/services", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServiceOperationController extends BaseController {

    // Used only by transportService, after the node aliases have been checked.
    @Autowired
    OperateServiceManager operateServiceManager;

    @Autowired
    UserServiceOperationServiceImpl userServiceOperationService;

    @Autowired
    BigDataOperationServiceImpl bigDataOperationService;

    // Resolves node aliases to server URLs; transportService uses the result only to decide
    // whether the given aliases exist.
    @Autowired
    ServerMappingService serverMappingService;

    // Looked up by service name in enable and disable to get the stored service type and resource
    // id.
    @Autowired
    ResourceService resourceService;

    // SneakyThrows lets checked exceptions from the back ends escape without a throws clause.
    // Starting goes through the stored resource, so an unknown name fails before any back end is
    // called.
    @SneakyThrows
    @LoginCheck
    @PostMapping("/enable")
    @ApiOperation(value = "启动")
    public KqRespEntity<?> enable(@RequestParam("serviceName")
                                  @ApiParam(value = "服务名（带目录名）") String serviceName) {
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        ResourceEntity resource = resourceService.getByServiceName(serviceName);
        if (resource == null) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        // The stored type picks the back end: a big-data resource is started with
        // operateBigDataService(serviceName, "start") and gets no token or id; any other resource
        // goes to the user-service back end.
        boolean isbigdataService = ServiceType.isBigDataService(resource.getServiceType());
        if (isbigdataService) {
            return bigDataOperationService.operateBigDataService(serviceName, "start");
        }else {
            // Passes null for the node alias list, together with the resource's own id and the
            // caller's token.
            return userServiceOperationService.operateService(serviceName, "start", null, resource.getId(), uaToken);
        }
    }

    // Same flow as enable with the action "stop": resource lookup, SERVICE_NOT_EXISTS for an
    // unknown name, then routing on the stored type.
    @SneakyThrows
    @LoginCheck
    @PostMapping("/disable")
    @ApiOperation(value = "停止")
    public KqRespEntity<?> disable(@RequestParam("serviceName")
                                   @ApiParam(value = "服务名（带目录名）") String serviceName) {
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        ResourceEntity resource = resourceService.getByServiceName(serviceName);
        if (resource == null) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        boolean isbigdataService = ServiceType.isBigDataService(resource.getServiceType());
        if (isbigdataService) {
            return bigDataOperationService.operateBigDataService(serviceName, "stop");
        }else {
            return userServiceOperationService.operateService(serviceName, "stop", null, resource.getId(), uaToken);
        }
    }

    // Unlike enable and disable, this does no resource lookup. KqOptions limits action to start,
    // stop or delete, and the back end is chosen from the caller's serviceType. nodeAliases and
    // resourceId are optional and forwarded as given, possibly null.
    @SneakyThrows
    @LoginCheck
    @PostMapping("/ops/{action}")
    @ApiOperation(value = "启动/停止/删除服务")
    public KqRespEntity<?> operateService(@RequestParam("serviceName")
                                          @ApiParam(value = "服务名（带目录名）") String serviceName,
                                          @ApiParam(value = "操作类型", allowableValues = "start, stop, delete")
                                          @KqOptions(field="action", options = {"start", "stop", "delete"})
                                          @PathVariable("action") String action,
                                          @ApiParam(value = "节点别名列表")
                                          @RequestParam(required = false) List<String> nodeAliases,
                                          @RequestParam(required = false) Integer resourceId,
                                          @ApiParam(value = "大数据服务的类型")
                                          @RequestParam(name = "serviceType", required = false) String serviceType) {
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        // When the caller's serviceType is classed as big data, only the name and action reach the
        // back end; node aliases, resource id and token are dropped.
        if (ServiceType.isBigDataService(serviceType)) {
            return bigDataOperationService.operateBigDataService(serviceName, action);
        }
        return userServiceOperationService.operateService(serviceName, action, nodeAliases, resourceId, uaToken);
    }

    // Multipart publish endpoint. Deploy fields bind into KqServiceDeployParams and
    // KqBigDataServiceDeployParams and are checked by Valid. All file parts are optional at
    // binding, dataSourceType defaults to 1 and autoStart defaults to false.
    @SneakyThrows
    @PostMapping(value="/createservice", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces="application/json;charset=UTF-8")
    @ApiOperation(value = "发布服务")
    @LoginCheck
    @GisServiceTypes(name="发布服务", value = {@GisServiceType(name = "发布地图服务", value = "MapService", dataTypeClass= MapServiceDto.class),
            @GisServiceType(name = "发布聚合服务", value = "MapService", dataTypeClass= AggrServiceDto.class),
            @GisServiceType(name = "发布服务(支持类型详见描述)", value = "支持DataService(数据服务),RealSpaceService(三维服务),NetworkService(网络分析服务),PlottingService(动态标绘服务),SpatialAnalysisService(空间分析服务),ImageService(影像服务),TileService(瓦片服务),WebPrintService(网络打印服务)", dataTypeClass= GisServiceDto.class),
            @GisServiceType(name = "发布geoJson动态数据源服务", value = "geoJson动态数据源服务", dataTypeClass= GeoJsonServiceDto.class),
            @GisServiceType(name = "发布大数据流服务", value = "dataflow", dataTypeClass= DataFlowServiceDto.class),
            @GisServiceType(name = "发布大数据地理编码服务", value = "geocoding", dataTypeClass= GeoCodingServiceDto.class)})
    public KqRespEntity createService( @ApiParam(name = "file", value = "工程文件", required = true)
                                       @RequestPart(required = false, name = "file") MultipartFile kqmdfile,
                                       @ApiParam(value = "网络配置文件")
                                       @RequestPart(required = false, name = "networkconfig") MultipartFile networkconfig,
                                       @ApiParam(value = "缩略图")
                                       @RequestPart(required = false)  MultipartFile thumbfile,
                                       @Valid KqServiceDeployParams params,
                                       @ApiParam(value = "节点别名列表")
                                       @RequestParam(required = false) List<String> nodeAliases,
                                       @RequestParam(defaultValue = "1") Integer dataSourceType,
                                       @RequestParam(required = false, defaultValue = "false") boolean autoStart,
                                       @ApiParam(value = "服务标签")
                                       @RequestParam(required = false) List<String> serviceTags,
                                       @ApiParam(value = "大数据服务发布相关参数")
                                       @Valid KqBigDataServiceDeployParams kqBigDataServiceParams
    ) {
        // Only the exact lowercase strings "dataflow" and "geocoding" select the big-data deploy;
        // a null or differently cased type such as "DataFlow" falls through to the user-service
        // deploy. The big-data path uses just the name, alias, description, thumbnail, big-data
        // params and tags. It ignores the project file, network config, node aliases, data source
        // type and autoStart.
        if ("dataflow".equals(kqBigDataServiceParams.getServiceType()) || "geocoding".equals(kqBigDataServiceParams.getServiceType())) {
            return  bigDataOperationService.deployBigDataService(params.getServicename(), params.getAliasname(), params.getDescription(), thumbfile, kqBigDataServiceParams, serviceTags);
        } else {
            // The user-service deploy gets every upload and option except the big-data parameters.
            return userServiceOperationService.deploy(kqmdfile, networkconfig, thumbfile, params, nodeAliases, dataSourceType, serviceTags, autoStart);
        }
    }

    // Aliases are optional and dataSourceType defaults to 1; OperateServiceManager receives the
    // aliases, not the resolved URLs.
    @SneakyThrows
	@PostMapping("/createservice/name")
	@ApiOperation(value = "服务迁移")
    @LoginCheck
    public KqRespEntity<?> transportService(@RequestParam String serviceName,
                                        @ApiParam(value = "节点列表")
	                                    @RequestParam(required = false) List<String> nodeAliases,
                                        @RequestParam(defaultValue = "1") Integer dataSourceType) {
        String[] servers = serverMappingService.getServiceUrls(nodeAliases);
        // The check fires only when aliases were supplied and none resolved. For ["n1"] resolving
        // to an empty array, the call fails with NODE_NOT_EXISTS; a null or empty alias list skips
        // the check.
        if (CollUtil.isNotEmpty(nodeAliases) && (servers == null || servers.length == 0)) {
            throw new KqException(KqRespCode.NODE_NOT_EXISTS);
        }
        // The manager's result goes through the same processClusterResponse handling as the folder
        // and thumbnail endpoints.
        return processClusterResponse(operateServiceManager.transportService(serviceName, nodeAliases, dataSourceType));
    }

}
