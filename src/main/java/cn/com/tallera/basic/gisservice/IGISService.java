/*
 * Declares a Feign client for the HTTP API of one GIS node. Each method maps to one endpoint below
 * the node context path, and Spring Cloud OpenFeign builds the request from the annotations. Query
 * values go through @RequestParam. Form fields go through @RequestPart, sent form-urlencoded or
 * multipart as each consumes attribute says. JSON goes through @RequestBody. Replies are decoded
 * into the shared kqgis models, fastjson JSONObject or JSONArray, Boolean, or plain String. Field
 * names are sent exactly as written in each annotation, and their case differs between endpoints
 * (serviceName, servicename), so a rename must follow what the node reads.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * GIS 节点上的服务: 列表、属性、元数据、发布、启停、缓存与几何运算. URI 参数为节点的根地址 (nodeUrl + "/kqgis"),
 * 无此参数或为 NONE_URI 时由负载均衡选节点 (见 CustomFeignClientConfig).
 */
@FeignClient(name = "gis-service", contextId = "gisService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IGISService {

    /**
     * 节点上的服务 (根目录的服务与文件夹) 及共享服务; folderName、serviceType 为空时不过滤, onlyStarted 为 true 时只列运行中的.
     */
    @GetMapping("/manager/services")
    GISServiceDTO get(@RequestParam(value = "folderName", required = false) String folderName,
                      @RequestParam(value = "serviceType", required = false) String serviceType,
                      @RequestParam("onlyStarted") boolean onlyStarted, URI uri);

    /**
     * Fetches one service's info from the node given by uri, with serviceName as a query
     * parameter. The overload below shares this path but sends an isCommonService flag instead of
     * a node address.
     */
    @GetMapping("/manager/services/info")
    BaseServiceInfo getByName(@RequestParam("serviceName") String serviceName, URI uri);

    /**
     * Same endpoint with no URI argument, so the caller does not pick the node. The boxed
     * isCommonService flag is added to the query next to the name.
     */
    @GetMapping("/manager/services/info")
    BaseServiceInfo getByName(@RequestParam("serviceName") String serviceName,
                              @RequestParam("isCommonService") Boolean isCommonService);

    /**
     * Returns the metadata of one service. There is no URI argument, so the call is not pinned to
     * a node.
     */
    @GetMapping("/manager/services/metadata")
    ServiceMetadata getMetadataByName(@RequestParam("serviceName") String serviceName);

    /**
     * 地图服务的地图元数据 (图层、范围等).
     */
    @GetMapping("/manager/services/mapmetadata")
    JSONObject getMapMetadataByName(@RequestParam("serviceName") String serviceName);

    /**
     * 共享服务的元数据.
     */
    @GetMapping("/manager/services/commonmetadata")
    List<ServiceMetadata> getCommonMetadata();

    /**
     * Lists the service types the node supports. The targets are passed as URI varargs rather than
     * as a single URI.
     */
    @GetMapping("/manager/servicetypes")
    List<KqServiceType> getSupportedServiceType(URI... uris);

    /**
     * Sends the whole KqServicePropsParams as a JSON body to the node at uri and returns the
     * node's Boolean answer.
     */
    @PostMapping("/manager/services/update")
    Boolean update(@RequestBody KqServicePropsParams props, URI uri);

    /**
     * Starts the named service. The name travels as a form field because the endpoint consumes
     * form-urlencoded data.
     */
    @PostMapping(value = "/manager/services/start", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean start(@RequestPart("serviceName") String serviceName, URI uri);

    /**
     * Stops the named service, using the same form encoding as start.
     */
    @PostMapping(value = "/manager/services/stop", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean stop(@RequestPart("serviceName") String serviceName, URI uri);

    /**
     * Deletes the named service on the node at uri. Like start and stop, it returns the node's
     * Boolean answer.
     */
    @PostMapping(value = "/manager/services/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean delete(@RequestPart("serviceName") String serviceName, URI uri);

    /**
     * 以服务文件 (kqmd)、网络分析配置与缩略图发布服务; 参数的各字段作为同名的表单项.
     */
    @PostMapping(value = "/manager/services/deploy", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    BaseServiceInfo deployService(@RequestPart("file") MultipartFile file,
                                  @RequestPart("networkconfig") MultipartFile networkconfig,
                                  @RequestPart("thumbfile") MultipartFile thumbfile,
                                  @RequestPart("params") KqServiceDeployParams params, URI uri);

    /**
     * 由数据图层发布数据服务.
     */
    @PostMapping(value = "/manager/services/createdata", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    BaseServiceInfo dynamicCreateService(@RequestPart("layers") JSONArray layers,
                                         @RequestPart("serviceType") String serviceType,
                                         @RequestPart("foldername") String foldername,
                                         @RequestPart("servicename") String servicename,
                                         @RequestPart("aliasname") String aliasname,
                                         @RequestPart("description") String description,
                                         @RequestPart("tilepath") String tilepath,
                                         @RequestPart("isDefaultTheme") Boolean isDefaultTheme,
                                         @RequestPart("owner") String owner,
                                         @RequestPart("scaleinfo") String scaleinfo,
                                         @RequestPart("thumbfile") MultipartFile thumbfile,
                                         @RequestPart("srs") String srs, URI uri);

    /**
     * 由缓存存储发布瓦片服务.
     */
    @PostMapping(value = "/manager/services/createtile", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    BaseServiceInfo dynamicCreateService(@RequestPart("servicename") String servicename,
                                         @RequestPart("foldername") String foldername,
                                         @RequestPart("serviceType") String serviceType,
                                         @RequestPart("cacheMode") String cacheMode,
                                         @RequestPart("tileStorageInfo") String tileStorageInfo,
                                         @RequestPart("storageInfo") String storageInfo,
                                         @RequestPart("cachePath") String cachePath,
                                         @RequestPart("minLevel") Integer minLevel,
                                         @RequestPart("maxLevel") Integer maxLevel,
                                         @RequestPart("tileFormat") String tileFormat,
                                         @RequestPart("epsg") String epsg,
                                         @RequestPart("wkt") String wkt, URI uri);

    /**
     * Only the service name is sent, with no image, unlike updateThumb, which uploads one.
     */
    @PostMapping(value = "/manager/services/thumb/create", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean createThumb(@RequestPart("serviceName") String serviceName, URI uri);

    /**
     * Replaces the thumbnail with an uploaded file. The request is multipart, so serviceName goes
     * as a text part next to thumbfile.
     */
    @PostMapping(value = "/manager/services/thumb/update", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    Boolean updateThumb(@RequestPart("serviceName") String serviceName,
                        @RequestPart("thumbfile") MultipartFile thumbfile, URI uri);

    /**
     * 开始生成静态瓦片; 参数 (含 type) 原样作为请求体.
     */
    @PostMapping("/manager/services/cache/start")
    String startCache(@RequestParam("serviceName") String serviceName, @RequestBody Map<String, Object> params, URI uri);

    /**
     * Stops a cache job. Here type goes as a separate form field, whereas startCache carries it
     * inside its params body.
     */
    @PostMapping(value = "/manager/services/cache/stop", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    String stopCache(@RequestPart("serviceName") String serviceName, @RequestPart("type") int type, URI uri);

    /**
     * Polls the progress of a cache job by service name and type, both sent as query parameters.
     */
    @GetMapping("/manager/services/cache/status")
    JSONObject getCacheStatus(@RequestParam("serviceName") String serviceName, @RequestParam("type") int type, URI uri);

    /**
     * Starts clearing cached tiles. Each flag selects one tile kind (raster, MVT, dynamic), and
     * the name field is spelled servicename in lower case.
     */
    @PostMapping(value = "/manager/services/cache/clear/start", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    JSONObject startClearCache(@RequestPart("servicename") String servicename,
                               @RequestPart("clearRasterTile") boolean clearRasterTile,
                               @RequestPart("clearMVTTile") boolean clearMVTTile,
                               @RequestPart("clearDynamicTile") boolean clearDynamicTile, URI... uris);

    /**
     * Stops a clear job, identified by the same servicename given to startClearCache.
     */
    @PostMapping(value = "/manager/services/cache/clear/stop", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    JSONObject stopClearCache(@RequestPart("servicename") String servicename, URI... uris);

    /**
     * 修改瓦片服务的级别、格式与空间参考.
     */
    @PostMapping(value = "/manager/services/tile/edit", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    JSONObject editService(@RequestPart("serviceName") String serviceName,
                           @RequestPart("minLevel") Integer minLevel,
                           @RequestPart("maxLevel") Integer maxLevel,
                           @RequestPart("tileFormat") String tileFormat,
                           @RequestPart("epsg") Integer epsg,
                           @RequestPart("wkt") String wkt, URI... uris);

    /**
     * 缓存存储中已有缓存的信息.
     */
    @PostMapping(value = "/manager/tilestorage/cacheinfo", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    JSONObject getCacheInfo(@RequestPart("cacheMode") String cacheMode,
                            @RequestPart("storageInfo") String storageInfo,
                            @RequestPart("cachePath") String cachePath, URI uri);

    /**
     * Tests the tile storage connection described by storageInfo and returns the node's Boolean
     * answer.
     */
    @PostMapping(value = "/manager/tilestorage/test", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean testTileDatasourceConnect(@RequestPart("storageInfo") String storageInfo, URI uri);

    /**
     * Lists the catalog names in the tile storage given by storageInfo, as a JSONArray.
     */
    @PostMapping(value = "/manager/tilestorage/catalogs", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    JSONArray getTileCatalogName(@RequestPart("storageInfo") String storageInfo, URI uri);

    /**
     * 分布式切图的任务管理: method 为对其发出的 HTTP 方法, action 为操作 (如 getWorkerList).
     */
    @GetMapping("/manager/distributecache/task")
    JSONArray getTask(@RequestParam("method") String method, @RequestParam("action") String action, URI uri);

    /**
     * Starts a distributed tiling job from a JSON body. The reply is typed Object, so its shape is
     * whatever the decoder produces.
     */
    @PostMapping("/manager/distributecache/start")
    Object startDistributeCache(@RequestBody KqDistributecacheParams params, URI uri);

    /**
     * Stops a distributed tiling job, sending servicename and tileType as form fields.
     */
    @PostMapping(value = "/manager/distributecache/stop", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Object stopDistributeCache(@RequestPart("servicename") String servicename, @RequestPart("tileType") Integer tileType, URI uri);

    /**
     * 切图进度, 为 JSON 对象的文本.
     */
    @GetMapping("/manager/distributecache/status")
    String getDistributeCacheStatus(@RequestParam("servicename") String servicename,
                                    @RequestParam(value = "tileType", required = false) Integer tileType, URI uri);

    /**
     * 几何运算 (缓冲区、相交等), 参数为请求体.
     */
    @PostMapping("/rest/services/geometry/{methodName}")
    JSONObject execGeometryMethod(@PathVariable("methodName") String methodName, @RequestBody JSONObject param, URI... uris);

    /**
     * 把要素导出为 shp 文件, 应答中的 filename 为其文件名.
     */
    @PostMapping(value = "/rest/services/shp/export", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Map<String, Object> exportShp(@RequestPart("canary") String canary, @RequestPart("data") String data,
                                  @RequestPart("geoSRS") String geoSRS, URI uri);

}
