/*
 * Exposes the JSON endpoints under /services for listing, querying, saving and checking GIS
 * services, cluster nodes and data sources. Most handlers bind request parameters, pass them to
 * one of the injected services and wrap the result in a KqRespEntity. That wrapping is done with
 * success(...), the shared SUCCESS constant, or the inherited processClusterResponse for calls
 * that return a cluster response. Handlers that need the caller's token read it from
 * RequestDataThreadLocalUtil, so that per-request data must already be filled when they run.
 * Beyond delegation, the controller itself builds and probes a MongoDB connection, assembles the
 * gateway version map and checks node aliases before a name lookup.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.config.multiport.UpdatePorts;
import cn.com.tallera.common.config.multiport.WebServerMultiportObservabilityController;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.KqServerVersion;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.services.service.BigDataServiceImpl;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@Api(tags = "ServerManager")
@RequestMapping(value = "/services", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServerMappingController extends BaseController {

    @Autowired
    DBConnService           dbConnService;
    @Autowired
    ServerMappingService    serverMappingService;
    @Autowired
    ResourceService         resourceService;
    @Autowired
    GISManagerService       gisManagerService;
    @Autowired
    BigDataServiceImpl      bigDataService;
    @Autowired
    ServiceInfoService      serviceInfoService;
    @Autowired
    ServiceTypeService      serviceTypeService;

    /**
     * Used only by getVersion to read the gateway's multi-port configuration.
     */
    @Autowired
    WebServerMultiportObservabilityController multiportService;
    
    /**
     * folderName and serviceType are required. Paging defaults to page 1 of 10, sorted by
     * lastModifyTime descending. serviceName defaults to an empty string rather than null, and
     * serviceTags may be absent.
     */
    @GetMapping("/listByUserFolder")
    @ApiOperation(value = "获取用户服务列表", notes = "包含登录用户和匿名用户（游客）两种逻辑的处理")
    public KqRespEntity<JSONObject> listByUserFolder(
            @RequestParam(required = false) String folderType,
            @RequestParam String folderName,
            @RequestParam List<String> serviceType,
            @RequestParam(required = false, defaultValue = "1") Integer pageNum,
            @RequestParam(required = false, defaultValue = "10") Integer pageSize,
            @RequestParam(required = false, defaultValue = "lastModifyTime") String orderParam,
            @RequestParam(required = false, defaultValue = "desc") String orderType,
            @RequestParam(required = false, defaultValue = "") String serviceName,
            @ApiParam("服务标签") @RequestParam(required = false) List<String> serviceTags) {
        JSONObject rs = serverMappingService.listByUserFolder(folderType,folderName,serviceType,pageNum,pageSize,orderParam,orderType,serviceName,serviceTags);
        return KqRespEntity.success(rs);
    }
    
    /**
     * When folderName is omitted, the literal string "{root}" is passed to the service.
     */
    @GetMapping("/selectTags")
    @ApiOperation("查询标签")
    public KqRespEntity<List<JSONObject>> selectTags(
            @RequestParam(required = false, defaultValue = "{root}") String folderName){
        return KqRespEntity.success(serverMappingService.selectTags(folderName)); 
    }
    
    
    
    
    /**
     * No token parameter is bound here. serviceName stays null when absent, unlike
     * listByUserFolder, where it defaults to an empty string.
     */
    @GetMapping("/listByToken")
    @ApiOperation(value = "根据token获取服务列表（提供给portal后端调用）")
    public KqRespEntity<List<BaseServiceInfo>> listByToken(
            @RequestParam(required = false, defaultValue = "lastModifyTime") String orderParam,
            @RequestParam(required = false, defaultValue = "desc") String orderType,
            @RequestParam(required = false) String serviceName) {
        List<BaseServiceInfo> list = serverMappingService.listByToken(orderParam,orderType,serviceName);
        return KqRespEntity.success(list);
    }
    
    @GetMapping("/mapservices")
    @ApiOperation(value = "获取二维地图服务列表（提供给portal前端调用）")
    @LoginCheck
    public KqRespEntity<JSONArray> getMapServices() {
        JSONArray list = serverMappingService.getMapServices();
        return KqRespEntity.success(list);
    }
    
    

    /**
     * The method runs in a Spring transaction, so an unchecked exception from saveServiceinfo
     * rolls back its database writes before the error reaches the client. props is bound from
     * request parameters as a form object.
     */
    @Transactional
    @ApiOperation(value = "设置地图服务信息和保存服务配置(无需启停，如聚合服务)")
    @RequestMapping(value = "/saveServiceinfo", method = { RequestMethod.PUT, RequestMethod.POST })
    public KqRespEntity<String> saveServiceInfo(@RequestParam @ApiParam("服务名（带目录名）") String SERVER_NAME,
            KqServicePropsParams props, 
            @RequestParam(defaultValue="false")  @ApiParam("是否大数据设置服务信息") Boolean isBigData) {
        serverMappingService.saveServiceinfo(SERVER_NAME, props,isBigData);
        return KqRespEntity.SUCCESS;
    }
    
    
    @Transactional
    @ApiOperation(value = "地图、数据服务等有启停的编辑保存")
    @RequestMapping(value = "/updateServiceInfo", method = { RequestMethod.PUT, RequestMethod.POST })
    public KqRespEntity<String> updateServiceInfo(@RequestParam @ApiParam("服务名（带目录名）") String SERVER_NAME,
            @RequestParam Integer resourceId, KqServicePropsParams props, 
            @RequestParam(defaultValue="false")  @ApiParam("是否大数据设置服务信息") Boolean isBigData) {
        // get() must return the data stored for this request; a missing entry fails here before
        // the service is called.
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        serverMappingService.updateServiceInfo(SERVER_NAME, props,uaToken,resourceId,isBigData);
        return KqRespEntity.SUCCESS;
    }



    @GetMapping("/consul/gisservers")
    @ApiOperation(value = "查询GisServer列表")
    public KqRespEntity<List<String>> getServerList() {
        return KqRespEntity.success(gisManagerService.getGisServers());
    }

    @GetMapping("/queryserviceinfo")
    @ApiOperation(value = "查询服务属性信息")
    public KqRespEntity<JSONObject> queryServiceProps(
            @RequestParam("servicename") String serviceName, 
            @RequestParam(required=false,defaultValue="false") Boolean isBigData,
            @RequestParam(required = false, name = "serviceType") String serviceType) {
        // The token is read on both paths but used only by the non-big-data lookup. The big-data
        // branch also ignores serviceType.
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        if (isBigData) {
            return KqRespEntity.success(serverMappingService.queryBigDataServiceProps(serviceName));
        }
        return KqRespEntity.success(serverMappingService.queryServiceInfo(serviceName,uaToken,serviceType));
    }

    @GetMapping("/dataSetList")
    @ApiOperation(value = "查询服务数据集信息")
    public KqRespEntity<List<KqDataset>> datasetList(@RequestParam String serviceName, @RequestParam String datasourceName,
            @RequestParam(required = false) String parentDataSetName, @RequestParam(defaultValue = "false") Boolean onlyPublish) {
        // parentDataSetName may be null, and onlyPublish defaults to false; all four values go to
        // the service unchanged.
        return KqRespEntity.success(gisManagerService.dataSetList(serviceName, datasourceName, parentDataSetName,onlyPublish));
    }
    
    @PostMapping("/addDataSource")
    @ApiOperation(value = "添加数据源")
    public KqRespEntity<String> addDataSource(@RequestParam String serviceName, DBConnDTO dbConnDTO, @RequestParam(required = false) String[] dataSetNameList) {
        // dataSetNameList is optional and may reach the service as null.
        return processClusterResponse(dbConnService.addDataSource(serviceName, dbConnDTO, dataSetNameList));
    }
    
    @GetMapping("/mongodb/connect-test")
    @ApiOperation(value="测试mongodb连接")
    public KqRespEntity testMongodbConnection(
            @ApiParam(" 连接uri，格式：'ip:port' ") @RequestParam String uri,
            @ApiParam("授权数据库") @RequestParam(required = false,defaultValue="admin") String authDb,
            @ApiParam("数据库名称") @RequestParam String dbName,
            @ApiParam("用户名") String username,@ApiParam("密码") String password) {
        // uriStr starts empty and is replaced only by one of the two format branches below.
        String uriStr = "";
        // The uri must carry a port, for example "host:27017"; a bare host is rejected with
        // BAD_REQUEST before any connection attempt.
        if (!uri.contains(":")){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"mongodb连接地址需要带上端口号！");
        } else {
            if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)){
                uriStr = String.format("mongodb://%s:%s@%s/%s?authSource=%s", username,password,uri,dbName,authDb);
            }
            if (StringUtils.isBlank(username) && StringUtils.isBlank(password)){
                uriStr = String.format("mongodb://%s/%s?authSource=%s",uri,dbName,authDb);
            }
        }
        try {
            // Socket, wait, connect and server-selection timeouts are each 5000 ms, so an
            // unreachable server fails in about five seconds instead of waiting for the driver
            // defaults.
            MongoClientOptions.Builder options = MongoClientOptions.builder().socketTimeout(5000).maxWaitTime(5000).connectTimeout(5000).serverSelectionTimeout(5000);
            MongoClientURI mongoClientURI = new MongoClientURI(uriStr,options);
            // try-with-resources closes the client whether the probe succeeds or throws.
            try (MongoClient mongoClient = new MongoClient(mongoClientURI)) {
                // The driver connects lazily; calling iterator() sends the listDatabases command,
                // which forces a real round trip and authentication.
                mongoClient.listDatabaseNames().iterator();
            }
        } catch (Exception e){
            // Any failure, including a malformed URI string, is reported as this single
            // BAD_REQUEST message.
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"Cannot connect mongodb!");
        }
        return KqRespEntity.SUCCESS;
    }
    
 
    @Deprecated
    @GetMapping("/es/enabled")
    @ApiOperation(value = "获取es的启停状态")
    public KqRespEntity<Map<String, Object>> getEsEnabled() {
        return KqRespEntity.success(serverMappingService.getEsEnabled());
    }
    
    
    @PostMapping("/setserviceinfo")
    @ApiOperation(value = "保存服务配置")
    public KqRespEntity<String> saveServiceConfig(@RequestParam("servicename") String serviceName, KqServicePropsParams props) {
        // The servicename request parameter overrides any name bound into props.
        props.setName(serviceName);
        return processClusterResponse(gisManagerService.updateServiceProps(props));
    }

    @GetMapping("/nodes/info")
    @ApiOperation(value = "根据条件查询集群节点")
    @LoginCheck
    public KqRespEntity getConsulServiceByParam(@ApiParam("服务名") String serviceName, @ApiParam("服务别名") String serviceAlias,
            @ApiParam("实例id") String instanceId, @ApiParam("标签列表，以‘tag1,tag2’的形式传参") String[] tags,
            @ApiParam("节点类型：1：网关节点；2：gis-service节点；3：大数据节点") String nodeType) {
        // All five filters are optional and are passed to the service unchanged; tags arrives as
        // an array bound from a comma-separated value.
        return KqRespEntity.success(serverMappingService.getServiceRegInfo(serviceName, serviceAlias, instanceId, tags, nodeType));
    }

    @GetMapping("/nodes/nodexporter")
    @ApiOperation(value = "获取node-exporter服务中的所有实例")
    public KqRespEntity getNodeExporterInstances() {
        return KqRespEntity.success(gisManagerService.getNodeExporterInstances());
    }


    @PostMapping("/hits")
    @ApiOperation(value = "保存服务点击次数")
    public KqRespEntity<Map<String,Object>> setServiceHits(@ApiParam("服务名") @RequestParam String serviceName) {
        // num is the hit count returned by the service for this name.
        Integer num = serviceInfoService.updateServiceHits(serviceName);
        // The response looks like {"serviceHits": num, "serviceName": serviceName}. hutool's
        // MapUtil.of builds a mutable HashMap, so the second put is allowed.
        Map<String,Object> resultMap = MapUtil.of("serviceHits",num);
        resultMap.put("serviceName",serviceName);
        return KqRespEntity.success(resultMap);

    }

    @GetMapping("/details/nodes")
    @ApiOperation(value = "获取服务所属节点详细信息")
    public KqRespEntity getServiceOpNodes(@RequestParam String serviceName) {
        // The single-argument queryServiceInfo already returns a KqRespEntity, which is passed
        // back without further wrapping.
        return serverMappingService.queryServiceInfo(serviceName);
    }
    
    @GetMapping("/servicename/is-exist")
    @ApiOperation(value="服务名是否已经存在")
    public KqRespEntity isServiceNameExist(@ApiParam("服务名（带目录名）") @RequestParam String serviceName,
            @ApiParam("节点列表") @RequestParam(required = false) List<String> nodeAliases,
            @ApiParam("是否是大数据服务") @RequestParam(required = false,defaultValue="false") Boolean isBigData) {
        // The big-data check ignores nodeAliases.
        if (isBigData){
            return KqRespEntity.success(bigDataService.bigDataServiceIsExist(serviceName));
        } else {
            // When nodeAliases is given but resolves to no URLs, the request fails with
            // NODE_NOT_EXISTS. When nodeAliases is null or empty, this check is skipped and the
            // name lookup still runs.
            String[] servers = serverMappingService.getServiceUrls(nodeAliases);
            if (CollUtil.isNotEmpty(nodeAliases) && (servers == null || servers.length == 0)) {
                throw new KqException(KqRespCode.NODE_NOT_EXISTS);
            }
            return KqRespEntity.success(gisManagerService.isServiceNameExist(serviceName, nodeAliases));
        }
    }

    @GetMapping("/version")
    @ApiOperation(value = "获取网关版本类型")
    public KqRespEntity<Map<String, Object>> getVersion() {
        // Starts a mutable map that the following puts extend.
        Map<String, Object> map = MapUtil.of("serverType", "lite");
        //获取当前网关服务的多宿主端口
        KqRespEntity<?> resp = multiportService.listPorts();
        // The cast assumes listPorts carries an UpdatePorts as its data.
        UpdatePorts ports = (UpdatePorts) resp.getData();
        // Inner ports are joined with commas, so ports 8080 and 8081 become "8080,8081".
        map.put("multiwebports", ArrayUtil.join(ports.getInnerPorts(), ","));
        map.put("versionType", serverMappingService.getVersionType());
        return KqRespEntity.success(map);
    }

    @GetMapping("/kqgis_server/version")
    @ApiOperation(value = "获取 KQGIS_Server 版本信息")
    public KqRespEntity<ClusterResponse<KqServerVersion>> getKqgisServerVersion() {
        return KqRespEntity.success(gisManagerService.getKqgisServerVersion());
    }

    @GetMapping("/service-url")
    @ApiOperation(value = "获取服务url")
    public KqRespEntity<Map<String, String>> getServiceUrl(String serviceType) {
        // serviceType has no @RequestParam, so Spring binds it as an optional parameter that is
        // null when absent.
        return KqRespEntity.success(serverMappingService.getServiceUrl(serviceType));
    }


    @GetMapping("/isGisServiceExistInSelfDb")
    @ApiOperation(value = "服务名是否存在于本地数据库")
    public KqRespEntity<Boolean> isGisServiceExistInSelfDb(@ApiParam("服务名") @RequestParam String serviceName) {
        ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
        // The result is true exactly when a resource row exists for the name.
        return KqRespEntity.success(Objects.nonNull(kqResource));
    }
    
    @GetMapping("/all-servicetype")
    @ApiOperation(value="获取所有服务类型")
    public KqRespEntity<List<KqServiceType>> getAllServiceType(){
        // null is the only argument passed; which types come back is decided by
        // ServiceTypeService.
        return KqRespEntity.success(serviceTypeService.getServiceType(null));
    }
    
    @GetMapping("/getServicesByFilter")
    @ApiOperation(value="根据过滤条件获取服务列表")
    public KqRespEntity getServicesByFilter(
            @RequestParam String serviceType,
            String keyWord,
            @RequestParam(required = false, defaultValue = "1") Integer pageNum,
            @RequestParam(required = false, defaultValue = "10") Integer pageSize,
            @RequestParam(required = false, defaultValue = "lastModifyTime") String orderParam,
            @RequestParam(required = false, defaultValue = "desc") String orderType,
            @RequestParam(required = false) String serviceTag) {
        // The service takes serviceTag before the paging and sort arguments, an order that differs
        // from this method's parameter list.
        Map<String,JSONObject> map = serverMappingService.getServicesByFilter(serviceType,keyWord,serviceTag,pageNum,pageSize,orderParam,orderType);
        return KqRespEntity.success(map);
    }
    
    @GetMapping("/checkDataServicePermission")
    @ApiOperation(value="检查数据源是否可以用来发服务")
    public KqRespEntity<String> checkDataServicePermission (@RequestParam Integer resourceId){
        // Any return value is ignored and SUCCESS is always sent, so a refusal can reach the
        // client only as an exception from this call.
        serverMappingService.checkDataServicePermission(resourceId);
        return KqRespEntity.SUCCESS;
    }
}
