/*
 * Exposes the GIS cluster management operations as JSON REST endpoints under the root path. Nearly
 * every handler binds request data and forwards it unchanged to one of the injected services.
 * GISManagerService does most of the work, and DBConnService, ServiceTypeService,
 * ServerMappingService and IGISService each back one or two endpoints. Results go back in three
 * ways: returned directly, wrapped with KqRespEntity.success, or passed through
 * processClusterResponse from BaseController. The controller keeps no state of its own beyond
 * these injected services.
 */
package cn.com.tallera.gismanager.controller;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServiceLiteInfo;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.KqServerVersion;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.dto.TaskDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.entity.TaskEntity;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@Api(tags = "GisManager")
@RequestMapping(value = "/", produces = "application/json")
public class GisClusterController extends BaseController {

    /**
     * Field-injected collaborators are filled in by Spring after construction, so they are only
     * usable once the bean is fully built. A controller created with new would leave them null.
     */
    @Autowired
    DBConnService dbConnService;

    @Autowired
    GISManagerService gisManagerService;

    @Autowired
    ServiceTypeService serviceTypeService;

    @Autowired
    IGISService gisService;

    @Autowired
    ServerMappingService serverMappingService;

    /**
     * The four node-list endpoints differ only in the GISManagerService query they call. Each
     * passes the service name from the path unchanged.
     */
    @GetMapping("/services/{serviceName}/nodes/started")
    @ApiOperation("查询已启动的gis服务的节点列表")
    public List<String> getStartedServiceNodes(@PathVariable("serviceName") String serviceName) {
        return gisManagerService.getStartedServiceNodes(serviceName);
    }

    @GetMapping("/services/{serviceName}/nodes/canRequested")
    @ApiOperation("查询已启动或无状态服务的gis服务的节点列表")
    public List<String> getCanRequestedServiceNodes(@PathVariable("serviceName") String serviceName) {
        return gisManagerService.getCanRequestedServiceNodes(serviceName);
    }

    @GetMapping("/services/{serviceName}/nodes/stopped")
    @ApiOperation("查询已停止的GIS服务的节点列表")
    public List<String> getStoppedServiceNodes(@PathVariable("serviceName") String serviceName) {
        return gisManagerService.getStoppedServiceNodes(serviceName);
    }

    @GetMapping("/services/{serviceName}/nodes/all")
    @ApiOperation("查询服务的所有节点列表")
    public List<String> getAllServiceNodes(@PathVariable("serviceName") String serviceName) {
        return gisManagerService.getAllServiceNodes(serviceName);
    }

    @GetMapping("/gisservers")
    @ApiOperation("查询GisServer列表")
    public List<String> getGisServers() {
        return gisManagerService.getGisServers();
    }

    /**
     * These parameters have no binding annotation, so Spring reads each from an optional request
     * parameter of the same name and passes null when it is absent. A tags value of "a,b" is
     * converted into the array {"a","b"}.
     */
    @GetMapping("/nodes/info")
    @ApiOperation("根据条件查询节点详情")
    public List<KqServiceRegInfo> getServiceRegInfo(
            @ApiParam("服务名") String serviceName, @ApiParam("服务别名") String serviceAlias,
            @ApiParam("实例id") String instanceId, @ApiParam("标签列表，以‘tag1,tag2’的形式传参") String[] tags,
            @ApiParam("节点类型：1：网关节点；2：gis-service节点") String nodeType) {
        return gisManagerService.getServiceRegInfo(serviceName, serviceAlias, instanceId, tags, nodeType);
    }

    @GetMapping("/nodes/nodexporter")
    @ApiOperation("查询node-exporter的所有实例")
    public List<KqServiceRegInfo> getNodeExporterInstances() {
        return gisManagerService.getNodeExporterInstances();
    }


    /**
     * Both filters are optional and arrive as null when omitted. servicetype may be repeated or
     * comma-separated to form the list.
     */
    @GetMapping("/services")
    @ApiOperation("查询GIS服务列表")
    public List<BaseServiceInfo> getAllServices(@RequestParam(value = "foldername", required = false) String folderName,
                                                @RequestParam(value = "servicetype", required = false) List<String> serviceType) {
        return gisManagerService.getAllServices(folderName, serviceType);
    }

    @GetMapping("/common/services")
    @ApiOperation("查询公共服务列表")
    public List<CommonServiceInfo> getAllCommonServices() {
        return gisManagerService.getCommonServices();
    }

    @GetMapping("/services/types")
    @ApiOperation("查询服务类型")
    public List<KqServiceType> serviceTypes() {
        // The call gets its target URI from a one-element array holding the NONE_URI constant of
        // the custom Feign client configuration, not from an address supplied in the request.
        return gisService.getSupportedServiceType(new URI[]{CustomFeignClientConfig.LoadBalancerFeignClientEx.NONE_URI});
    }

    @GetMapping("/services/{serviceName}/props")
    @ApiOperation("查询GIS服务属性")
    public BaseServiceInfo getServiceProps(@PathVariable("serviceName") String serviceName) {
        return serverMappingService.getServiceProps(serviceName);
    }

    /**
     * serviceType must be present or Spring rejects the request before this method runs.
     * nodeAliases is null when omitted, and how that is treated is left to the service.
     */
    @GetMapping("/services/{serviceName}/matedata")
    @ApiOperation("查询GIS服务元数据信息")
    public KqRespEntity<JSONObject> getServiceMateData(@PathVariable("serviceName") String serviceName, @RequestParam String serviceType, @RequestParam(required = false) List<String> nodeAliases) {
        return KqRespEntity.success(gisManagerService.getServiceMateData(serviceName, serviceType, nodeAliases));
    }

    /**
     * onlyPublish defaults to false when the parameter is missing. parentDataSetName may be null.
     */
    @GetMapping("/services/{serviceName}/data/datasetList")
    @ApiOperation("查询GIS服务的数据表")
    public KqRespEntity<List<KqDataset>> dataSetList(@PathVariable("serviceName") String serviceName, @RequestParam String datasourceName, @RequestParam(required = false) String parentDataSetName, @RequestParam(defaultValue = "false") Boolean onlyPublish) {
        return KqRespEntity.success(gisManagerService.dataSetList(serviceName, datasourceName, parentDataSetName, onlyPublish));
    }

    @PostMapping("/services/{serviceName}/data/addDataSource")
    @ApiOperation("服务新增数据源")
    public KqRespEntity<String> addDataSource(@PathVariable("serviceName") String serviceName, DBConnDTO kqDataBaseConnVO, @RequestParam(required = false) String[] dataSetNameList) {
        // DBConnDTO is bound field by field from request parameters. The service's result goes
        // through processClusterResponse rather than KqRespEntity.success, unlike the read
        // endpoints.
        return processClusterResponse(dbConnService.addDataSource(serviceName, kqDataBaseConnVO, dataSetNameList));
    }


    @GetMapping("/services/{serviceName}/info")
    @ApiOperation("查询GIS服务基本信息")
    public List<KqServiceLiteInfo> getServiceInfoInOpNodes(@PathVariable("serviceName") String serviceName) {
        return gisManagerService.getServiceLiteInfoInOpNodes(serviceName);
    }

    @GetMapping("/getKqgisServerVersion")
    @ApiOperation(value = "获取 KQGIS_Server 版本信息")
    public KqRespEntity<ClusterResponse<KqServerVersion>> getKqgisServerVersion() {
        return KqRespEntity.success(gisManagerService.getKqgisServerVersion());
    }

    @GetMapping("/services/{serviceName}/is-exist")
    @ApiOperation(value = "服务名是否已经存在")
    public boolean isServiceNameExist(@ApiParam("服务名（带目录名）") @PathVariable("serviceName") String serviceName,
                                      @ApiParam("节点别名列表") @RequestParam(required = false) List<String> nodeAliases) {
        return gisManagerService.isServiceNameExist(serviceName, nodeAliases);
    }

    @PostMapping("/services/{serviceName}/props")
    @ApiOperation("更新GIS服务属性")
    public KqRespEntity<?> updateServiceProps(@PathVariable("serviceName") String serviceName, @Valid KqServicePropsParams props) {
        // The name bound from the path overwrites any name field sent with the form data. This
        // ensures the path decides which service is updated.
        props.setName(serviceName);
        return processClusterResponse(gisManagerService.updateServiceProps(props));
    }

    @GetMapping("/getTaskManagerList")
    @ApiOperation("")
    public PageList<TaskEntity> getTaskManagerList(TaskDTO task
            , @RequestParam(defaultValue = "1") int pageNum, @RequestParam(defaultValue = "10") int pageSize) {
        // Paging values are applied after binding, so the explicit pageNum and pageSize parameters
        // win over any bound into TaskDTO. With no parameters this gives page 1 with 10 rows. The
        // setters return the DTO, which allows the chained call.
        task.setPageNum(pageNum).setPageSize(pageSize);
        return gisManagerService.getTaskManagerList(task);
    }

    @PostMapping("/task")
    @ApiOperation("")
    public boolean addTask(TaskEntity taskVO) {
        // TaskEntity is bound from request parameters, and the boolean from the service is
        // returned as the response body.
        return gisManagerService.addTask(taskVO);
    }

    @GetMapping("/servicetype")
    @ApiOperation("查询服务类型")
    @ApiImplicitParam(name = "userLang", value = "是否使用lang，有地方只想要原生的数据", dataType = "boolean", defaultValue = "true")
    public List<KqServiceType> getAllServiceType(@RequestParam(defaultValue = "true") Boolean userLang) {
        // The first argument is always null here, so the only filter the caller controls is
        // userLang, which defaults to true.
        return serviceTypeService.getServiceType(null, userLang);
    }


    //接口启动瓦片分布式
    @PostMapping("/startdistributecache")
    public KqRespEntity<JSONObject> startdistributecache(@SpringQueryMap KqDistributecacheParams param) {
        // @SpringQueryMap is read by OpenFeign, not by Spring MVC. Here the parameter object is
        // bound like any unannotated model attribute, from request parameters matched to its field
        // names.
        return KqRespEntity.success(gisManagerService.startdistributecache(param));
    }


    //接口停止瓦片分布式
    @PostMapping("/stopdistributecache")
    public KqRespEntity<JSONObject> stopdistributecache(@RequestParam String servicename, @RequestParam Integer tileType) {
        // Both servicename and tileType are required. A missing value, or a tileType that is not
        // an integer, makes Spring reject the request before the service is called.
        return KqRespEntity.success(gisManagerService.stopdistributecache(servicename,tileType));
    }


    //获取瓦片进度
    @GetMapping("/querydistributecacheprogress")
    public KqRespEntity<JSONObject> querydistributecacheprogress(@RequestParam String servicename, @RequestParam Integer tileType) {
        // The same servicename and tileType pair selects the job, and the service's JSON progress
        // object is returned wrapped in a success response.
        return KqRespEntity.success(gisManagerService.querydistributecacheprogress(servicename,tileType));
    }

    //定时任务
    @GetMapping("/tasklist")
    public KqRespEntity<?> tasklist() {
        // The response uses a wildcard type because the result is passed through from the service
        // without a declared element type.
        return KqRespEntity.success(gisManagerService.tasklist());
    }
}
