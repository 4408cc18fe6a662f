/*
 * Deploys GIS services to a node cluster from uploaded packages, aggregation groups or GeoJSON
 * text, and starts, stops or deletes them, keeping local resource, tag and permission records in
 * step with the cluster. The public deploy validates names and routes the request. GeoJSON text
 * goes through processGeojsonStr, which uploads the data to the custody database, builds
 * MapService parameters, calls the private deploy and can then start and probe the service. The
 * private deploy fills owner fields from the user center and turns storeType into tile-storage
 * settings via storeTypeConfig. It then sends the request to the cluster and, on success, saves
 * the local records. operateService resolves the resource, checks edit permission and, for
 * deletion, also cleans local records through delete. The deploy paths read the caller's token
 * from RequestDataThreadLocalUtil, so they need per-request data set on the current thread.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.common.enums.ServiceOperationsEnums;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.BytesMultipartFile;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServiceLiteInfo;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.CRSInfo;
import cn.com.tallera.common.service.ConsulService;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.FileUtils;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.datas.servcie.DataCatalogStoreServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.service.DBConnService;
import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.service.MongodbConfigService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service.ResourceTagService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring singleton whose only fields are injected collaborators, so all per-call state travels in
 * method arguments and in the KqServiceDeployParams object that the deploy path mutates step by
 * step.
 */
@Service
public class UserServiceOperationServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(UserServiceOperationServiceImpl.class);

    @Autowired
    GISManagerService gisManagerService;

    @Autowired
    ResourcePermissionService resourcePermissionService;
    /**
     * Maps node aliases to server URLs and queries service properties and per-node service info
     * from the cluster.
     */
    @Autowired
    ServerMappingService serverMappingService;
    /**
     * Supplies the list of available gis nodes and the per-node status of a service, which decides
     * whether local records may be removed on delete.
     */
    @Autowired
    ConsulService consulService;

    @Autowired
    DBConnService dbConnService;

    @Autowired
    ResourceService resourceService;

    @Autowired
    DataCatalogStoreServiceImpl dataCatalogStoreService;

    @Autowired
    KqHttpClient kqHttpClient;

    @Autowired
    ResourceTagService resourceTagService;

    @Autowired
    MongodbConfigService mongodbConfigService;

    /**
     * Handles creation and deletion of aggregation service groups, which bypass the normal deploy
     * and delete paths.
     */
    @Autowired
    AggregationServiceImpl aggregationService;

    @Autowired
    UserCenterServiceImpl userCenterService;

    /**
     * Sends deploy, start, stop and delete requests to the cluster nodes; its responses are
     * normalised by BaseController.processClusterResponse.
     */
    @Autowired
    OperateServiceManager operateServiceManager;

    @Autowired
    ServiceNodeService serviceNodeService;

    /**
     * 功能简述: 对服务执行操作(启动、停止、删除)
     *
     * @param serviceName   服务名称
     * @param action        操作类型
     * @param nodeAliases   节点名单表
     * @param resourceId    资源ID
     * @param uaToken       token
     * @return KqRespEntity
     */
    public KqRespEntity<?> operateService(String serviceName, String action, List<String> nodeAliases, Integer resourceId, String uaToken) {


        // When the caller gives no resource id, it is looked up by service name; an unknown name
        // fails as a bad request before any permission or cluster call.
        if (null == resourceId) {
            ResourceEntity resource = resourceService.getByServiceName(serviceName);
            if (null == resource) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("\u540d\u79f0\u4e3a\u3010%s\u3011\u7684\u8d44\u6e90\u4e0d\u5b58\u5728\uff01", serviceName));
            }
            resourceId = resource.getId();
        }

        // The same "edit" permission is required for every action, start and stop included.
        boolean isPermission = resourcePermissionService.check(resourceId, "edit");
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("\u5f53\u524d\u89d2\u8272\u6ca1\u6709 %s -> %s \u670d\u52a1\u7684\u6743\u9650\uff01", ServiceOperationsEnums.getDescZhByDesc(action), serviceName));
        }

        KqRespEntity<?> respEntity = null;

        String[] servers = serverMappingService.getServiceUrls(nodeAliases);
        // Only a non-empty alias list that resolves to no URLs is rejected; a null or empty list
        // passes, and delete() then takes its cleanup-only branch because servers is empty.
        if (CollUtil.isNotEmpty(nodeAliases) && (null == servers || servers.length == 0)) {
            throw new KqException(KqRespCode.NODE_NOT_EXISTS);
        }

        JSONObject props = null;
        try {
            // If the cluster cannot find the service this throws a KqException, which the catch
            // block below inspects before deciding whether to rethrow.
            props = serverMappingService.queryServiceProps(serviceName, uaToken);
        } catch (KqException e) {
            //集群没查到服务并且是要删除操作，则更新临时表
            boolean isdelete = e.getMessage().contains("\u67e5\u8be2\u7ed3\u679c\u4e3a\u7a7a");
            // Local cleanup runs only when the exception message contains the fixed not-found
            // marker and the action is delete; a successful cleanup reports success, while any
            // other case rethrows the original exception.
            isdelete = isdelete && "delete".equalsIgnoreCase(action);
            if (isdelete) {
                isdelete = isdelete && delete(serviceName, servers, resourceId);
            }
            if (isdelete) {
                return KqRespEntity.SUCCESS;
            }
            throw e;
        }

        // The serviceType inside the cluster's "result" object decides whether the
        // aggregation-group delete path is taken.
        JSONObject result = props.getJSONObject("result");
        boolean isDeleteAggrServiceGroup = "delete".equalsIgnoreCase(action) && "AggrService".equals(result.getString("serviceType"));
        // Aggregation groups are deleted through aggregationService and return at once, so local
        // resource and permission records are not touched here. A null response means no valid
        // node. Any exception, whatever its cause, is reported as one fixed bad-request message.
        if (isDeleteAggrServiceGroup) {
            try {
                ClusterResponse<Boolean> response = aggregationService.deleteservicegroup(result.getString("name"), nodeAliases);
                if (null == response) {
                    return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "\u65e0\u6548\u8282\u70b9");
                }
                return BaseController.processClusterResponse(response);
            } catch (Exception e) {
                return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "\u5f53\u524d\u805a\u5408\u670d\u52a1\u4e0b\u5b58\u5728\u5b50\u670d\u52a1\uff0c\u4e0d\u80fd\u5220\u9664!");
            }
        }

        // The cluster delete runs first, and local cleanup through delete() runs only if the
        // cluster reports success, because && short-circuits. A failure in either step throws
        // SERVICE_DELETE_FAILED.
        if ("delete".equalsIgnoreCase(action)) {
            ClusterResponse<Boolean> resp = operateServiceManager.operateService(serviceName, "delete", nodeAliases);
            respEntity = BaseController.processClusterResponse(resp);
            if (respEntity.getCode().equals(KqRespEntity.SUCCESS.getCode()) && delete(serviceName, servers, resourceId)) {
                return respEntity;
            } else {
                throw new KqException(KqRespCode.SERVICE_DELETE_FAILED, serviceName);
            }
        }

        // Start and stop only forward to the cluster. An action other than start, stop or delete
        // leaves respEntity null, and null is returned.
        if ("start".equalsIgnoreCase(action)) {
            ClusterResponse<Boolean> resp = operateServiceManager.operateService(serviceName, "start", nodeAliases);
            respEntity = BaseController.processClusterResponse(resp);
        } else if ("stop".equalsIgnoreCase(action)) {
            ClusterResponse<Boolean> resp = operateServiceManager.operateService(serviceName, "stop", nodeAliases);
            respEntity = BaseController.processClusterResponse(resp);
        }

        return respEntity;

    }

    /**
     * 部署服务
     */
    @Transactional(rollbackFor = Exception.class)
    public KqRespEntity deploy(MultipartFile kqmdfile, MultipartFile networkconfig, MultipartFile thumbfile, KqServiceDeployParams params, List<String> nodeAliases, Integer dataSourceType, List<String> serviceTags, boolean autoStart) {
        // A blank folder becomes the "{root}" sentinel. Later steps compare against it to decide
        // whether the stored resource name gets a "folder." prefix.
        String foldername = params.getFoldername();
        if (StrUtil.isBlank(foldername)) {
            params.setFoldername("{root}");
        }
        // 服务名不能为空
        String serviceName = params.getServicename();
        // Without an explicit servicename, the plain name is used. Both blank makes
        // Assert.notBlank throw an IllegalArgumentException whose message is the text of a
        // PARAM_MISSING KqException.
        if (StrUtil.isBlank(serviceName)) {
            serviceName = params.getName();
        }
        Assert.notBlank(serviceName, new KqException(KqRespCode.PARAM_MISSING, "servicename", "servicename").toString());
        // 校验服务名是否唯一
        gisManagerService.isServiceNameExist(serviceName, nodeAliases);

        // dataSourceType is unboxed here, so it must not be null. The geojson branch is given the
        // resolved serviceName, with its fallback to getName().
        if (4 == dataSourceType) {
            //geojson发布服务
            return processGeojsonStr(params.getGeojsonStr(), serviceName, params.getSrs(), autoStart);
        }

        // 数据源类型为文件且文件类型为数据包
        if (kqmdfile != null && StrUtil.isNotEmpty(kqmdfile.getOriginalFilename()) && kqmdfile.getOriginalFilename().contains(".kqmdx")) {
            // A data file whose name contains ".kqmdx" forces data source type 3, whatever the
            // caller sent. The private deploy then requires either this file or a node file path.
            dataSourceType = 3;
        }
        // A network-analysis config must have ".json" in its file name; a missing file or one
        // without a name passes unchecked.
        if (networkconfig != null && StrUtil.isNotEmpty(networkconfig.getOriginalFilename()) && !networkconfig.getOriginalFilename().contains(".json")) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u7f51\u7edc\u5206\u6790\u914d\u7f6e\u6587\u4ef6\u53ea\u80fd\u4e3ajson\u683c\u5f0f\uff01");
        }

        // For aggregation groups, the case-insensitive serviceType match sets the group flag and
        // creates the group. The resource name is then built from getServicename(), e.g. folder
        // "a" and servicename "b" give "a.b". Local resource, tag and permission records are saved
        // whenever the cluster response is non-null, before that response is converted.
        if ("AggrService".equalsIgnoreCase(params.getServiceType())) {
            params.setIsAggrServiceGroup(true);
            ClusterResponse<String> addservicegroup = aggregationService.addservicegroup(params, nodeAliases, serviceTags);
            if (null == addservicegroup) {
                return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "\u65e0\u6548\u8282\u70b9");
            }
            if (!Objects.equals("{root}", params.getFoldername())) {
                serviceName = params.getFoldername() + "." + params.getServicename();
            }
            Integer resourceId = resourceService.saveEx(serviceName, params.getServiceType(), null);
            resourceTagService.save(serviceTags, resourceId, serviceName);
            //给管理员，创建者授权
            resourcePermissionService.save(resourceId, params.getServiceType());
            return BaseController.processClusterResponse(addservicegroup);
        }

        // RequestDataThreadLocalUtil.get() must hold request data for this thread; the token it
        // carries is passed to the private deploy for owner lookup.
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        return deploy(kqmdfile, networkconfig, thumbfile, params, nodeAliases, dataSourceType, serviceTags, uaToken);
    }


    /**
     * 删除服务
     */
    private boolean delete(String serviceName, String[] servers, Integer resourceId) {
        // Any exception in the cleanup is logged and turned into false, which operateService
        // treats as a failed delete.
        try {
            // In lite mode, or when no target servers were resolved, the cluster is not consulted.
            // Disabled resources and invalid tags are purged in bulk, and this resource's
            // permissions are removed.
            if (CommonUtil.isLite() || null == servers || servers.length == 0) {
                resourceService.deleteDisabled();
                // 清理权限
                resourcePermissionService.removeBy(resourceId);
                // 清理临时标签
                resourceTagService.deleteInvalid();
                return true;
            }

            // Per-node status comes from Consul; an empty list counts as success and removes
            // nothing.
            List<KqServiceLiteInfo> serviceInfoList = consulService.getServiceLiteInfoInOpNodes(serviceName);
            if (CollUtil.isEmpty(serviceInfoList)) {
                return true;
            }
            List<String> gisServerStrList = ListUtil.toList();
            // Only entries that have both a status and an address, with status exactly
            // "NotExists", are counted as nodes where the service is gone.
            for (KqServiceLiteInfo kqServiceLiteInfo : serviceInfoList) {
                String status = kqServiceLiteInfo.getStatus();
                String addr = kqServiceLiteInfo.getAddr();
                if (StrUtil.isEmpty(status) || StrUtil.isEmpty(addr)) {
                    // do nothing
                } else {
                    if ("NotExists".equals(status)) {
                        gisServerStrList.add(addr);
                    }
                }
            }
            // Records are removed only when every node reports NotExists. For example, 3 entries
            // with 2 NotExists and 1 empty status give 2 ≠ 3, so nothing is removed.
            boolean deleteFlag = (serviceInfoList.size() == gisServerStrList.size());
            if (deleteFlag) {
                // 删除资源、权限
                resourceService.removeById(resourceId);
                resourcePermissionService.removeBy(resourceId);
                resourceTagService.removeBy(resourceId);
            }
            // True is returned even when records were kept because some node still holds the
            // service.
            return true;
        } catch (Exception e) {
            log.error("\u6570\u636e\u64cd\u4f5c\u5931\u8d25: ", e);
            return false;
        }
    }

    /**
     * 处理geojson字符串发布服务
     *
     * @param geojsonStr geojson字符串
     * @return 发布结果
     */
    @SneakyThrows
    private KqRespEntity processGeojsonStr(String geojsonStr, String servicename, String srs, boolean autoStart) {

        log.info("[geojson\u53d1\u5e03\u670d\u52a1] \u6d41\u7a0b\u5f00\u59cb\uff1a{}", DateUtil.date());
        // 1、选择一个gis节点固定上传
        List<String> serverList = consulService.getGisServices(true);
        if (serverList.isEmpty()) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u65e0\u53ef\u7528gis-service\u8282\u70b9");
        }
        // The name is lowercased before the 20-character limit, the GeoJSON name comparison and
        // the duplicate lookup, so "Roads" is published and checked as "roads".
        servicename = servicename.toLowerCase();
        if (servicename.length() > 20) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u670d\u52a1\u540d\u8d85\u51fa20\u4e2a\u5b57\u7b26\uff01");
        }
        if (StrUtil.isBlank(geojsonStr)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "geojson\u5b57\u7b26\u4e32\u4e3a\u7a7a\uff01");
        }
        //根据托管库判断是否上传过,临时存放在geojson托管库中
        DBConnDTO dbConnDTO = dbConnService.getCustodyDbData();
        if (Objects.isNull(dbConnDTO)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u6258\u7ba1\u6570\u636e\u5e93\u4e0d\u5b58\u5728");
        }

        // The top-level "name" property must be present and must equal the lowercased service name
        // ignoring case. A "name" of "ROADS" matches servicename "roads".
        JSONObject geojsonObj = JSON.parseObject(geojsonStr);
        String name = geojsonObj.getString("name");
        if (StrUtil.isBlank(name)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "geojson\u5b57\u7b26\u4e32\u4e2d\u7f3a\u5c11name\u5c5e\u6027");
        }
        if (!name.equalsIgnoreCase(servicename)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "geojson\u7684name\u5c5e\u6027\u548c\u670d\u52a1\u540dservicename\u4e0d\u76f8\u540c");
        }

        ResourceEntity resource = resourceService.getByServiceName(servicename);
        if (resource != null) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u670d\u52a1\u540d\u91cd\u590d");
        }

        // 将geojson字符串写入文件，传递给gis-service
        File tempFile = transportGeojsonStr2File(geojsonStr);
        String filename = name + ".geojson";
        MultipartFile geojsonFile = new BytesMultipartFile(filename, tempFile.getPath());

        // The alias of the first listed node identifies where the upload and the later status
        // queries go.
        String nodeAlias = serviceNodeService.getAliasBy(serverList.subList(0, 1)).get(0);
        // The upload result supplies filePath, newFilename, uuid and guid, all reused for the
        // catalog record; the suffix of newFilename selects the import type for startUpload.
        Map<String, String> uploadData = dbConnService.uploadData(geojsonFile, nodeAlias, null, null, filename, "1", "0");
        String filePath = uploadData.get("filePath");
        String newFilename = uploadData.get("newFilename");
        String taskId = dbConnService.startUpload(nodeAlias, filePath, FileUtil.getSuffix(newFilename)).get("taskId");

        // 轮询上传任务状态，直到完成或出错
        boolean poll = false;
        while (true) {
            if (poll) {
                break;
            }
            Thread.sleep(100);
            KqGisServiceRespEntity<JSONObject> entity = dbConnService.queryStatus(nodeAlias, taskId);
            String resultCode = entity.getResultCode();
            if ("error".equals(resultCode)) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), entity.getMessage());
            }
            JSONObject result = entity.getResult();
            result = result.getJSONObject("mainProgress");
            Integer status = result.getInteger("status");
            if (status == 1) {
                poll = true;
            }
            if (status == -1) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server\u62a5\u9519\uff1a(queryStatus)" + result.getString("message"));
            }
        }

        // 落库
        DBConnDTO kqDataBaseUpload = new DBConnDTO();
        kqDataBaseUpload.setUuid(uploadData.get("uuid"));
        kqDataBaseUpload.setDataCategoryId(1);
        kqDataBaseUpload.setName(name);
        kqDataBaseUpload.setOrgFilename(filename);
        kqDataBaseUpload.setGuid(uploadData.get("guid"));
        kqDataBaseUpload.setFilepath(filePath);
        kqDataBaseUpload.setNewFilename(newFilename);
        dataCatalogStoreService.updateUploadData(kqDataBaseUpload);
        log.info("[geojson\u53d1\u5e03\u670d\u52a1] \u5b8c\u6210geojson\u6587\u4ef6\u4e0a\u4f20\u5165\u5e93\uff1a{}", DateUtil.date());

        // 2、发布服务
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        // storeType "filepath" makes storeTypeConfig clear tilepath, turn custom path off and copy
        // the store folder name into the cache folder name.
        KqServiceDeployParams params = new KqServiceDeployParams();
        params.setFoldername("{root}");
        params.setServiceType("MapService");
        params.setServicename(servicename.toLowerCase());
        params.setStoreType("filepath");
        params.setUaToken(uaToken);

        // The datasource points at the custody database and the dataset named after the GeoJSON.
        // It is nested as [{isGroupLayer:false, datasources:[{ConnectionInfo:{...},
        // layerName:servicename}]}] before serialising into params.layers.
        Map<String, Object> datasourceMap = new HashMap<>();
        datasourceMap.put("connecttype", dbConnDTO.getConnecttype());
        datasourceMap.put("server", dbConnDTO.getServer());
        datasourceMap.put("instance", dbConnDTO.getInstance());
        datasourceMap.put("database", dbConnDTO.getDatabase());
        datasourceMap.put("user", dbConnDTO.getUser());
        datasourceMap.put("password", dbConnDTO.getPassword());
        datasourceMap.put("dataset_name", name);

        // Dataset info must be readable from the custody database; its CRS is the fallback spatial
        // reference below.
        KqDataset dataset = dbConnService.datasetInfo(dbConnDTO, name, null);
        if (dataset == null) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u83b7\u53d6\u8981\u7d20\u8868 data \u4fe1\u606f\u5931\u8d25");
        }

        List<Map<String, Object>> datasourcesList = new ArrayList<>();
        Map<String, Object> datasourcesMap = new HashMap<>();
        datasourcesMap.put("ConnectionInfo", datasourceMap);
        datasourcesMap.put("layerName", servicename);
        datasourcesList.add(datasourcesMap);

        List<Map<String, Object>> layersList = new ArrayList<>();
        Map<String, Object> layer = new HashMap<>();
        layer.put("isGroupLayer", false);
        layer.put("datasources", datasourcesList);
        layersList.add(layer);

        CRSInfo crsInfo = dataset.getSrs();
        // A blank srs takes the dataset's prj definition; otherwise the code is prefixed, so
        // "4326" becomes "EPSG:4326".
        if (StrUtil.isBlank(srs)) {
            params.setSrs(crsInfo.getPrj());
        } else {
            params.setSrs("EPSG:" + srs);
        }
        params.setScaleinfo(getGeojsonScaleInfo());
        params.setLayers(JSONUtil.toJsonStr(layersList));

        // Calls the private deploy directly with data source type 2 and no files, nodes or tags.
        // Any non-success code is turned into an exception carrying the deploy message.
        KqRespEntity deployEntity = deploy(null, null, null, params, null, 2, null, uaToken);
        if (!KqRespEntity.SUCCESS.getCode().equals(deployEntity.getCode())) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), deployEntity.getMsg());
        }
        // 3、启动服务
        if (!autoStart) {
            return deployEntity;
        } else {
            log.info("[geojson\u53d1\u5e03\u670d\u52a1] \u670d\u52a1\u53d1\u5e03\u6210\u529f\uff1a{}", DateUtil.date());
            // The private deploy's data map holds resourceId. After a 2 s pause the service is
            // started with that id, so operateService skips its name lookup, and with null nodes.
            Map<String, Object> data = (Map<String, Object>) deployEntity.getData();
            Integer resourceId = (Integer) data.get("resourceId");
            Thread.sleep(2000);
            KqRespEntity operateEntity = operateService(servicename, "start", null, resourceId, uaToken);
            if (!KqRespEntity.SUCCESS.getCode().equals(operateEntity.getCode())) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), operateEntity.getMsg());
            }

            // 4、通过MapServer的rest接口自动探测服务是否可用
            KqRespEntity<List<KqServiceLiteInfo>> serviceinfoEntity = serverMappingService.queryServiceInfo(servicename);
            if (!KqRespEntity.SUCCESS.getCode().equals(serviceinfoEntity.getCode())) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), serviceinfoEntity.getMsg());
            }
            List<KqServiceLiteInfo> serviceinfoList = serviceinfoEntity.getData();
            serviceinfoList.removeIf(kqServiceLiteInfo -> "NotExists".equalsIgnoreCase(kqServiceLiteInfo.getStatus()));
            if (CollUtil.isEmpty(serviceinfoList)) {
                throw new KqException(KqRespCode.BAD_REQUEST, "no nodes!");
            }
            KqServiceLiteInfo kqServiceLiteInfo = serviceinfoList.get(0);
            String status = kqServiceLiteInfo.getStatus();
            // The same data map returned to the caller is mutated, gaining "status" here and
            // "serviceUrl" once the MapServer answers.
            HashMap deployMap = (HashMap) deployEntity.getData();
            deployMap.put("status", status);

            // The probe URL has the form <gateway>/<name>-proxy/kqgis/rest/services/<name>/map
            // with the token as a query parameter; the logged and returned URL omit the token.
            String gatewayUrl = CommonUtil.getGatewayUrl(true);
            String mapserverUrl = String.format("%s/%s-proxy/kqgis/rest/services/%s/map?ua_token=%s", gatewayUrl, servicename, servicename, uaToken);
            log.info("MapServer\u7684\u8bbf\u95ee\u5730\u5740\uff1a{}", String.format("%s/%s-proxy/kqgis/rest/services/%s/map", gatewayUrl, servicename, servicename));
            // Up to 30 GETs, 2 s apart, roughly 60 s. The first HTTP 200 adds serviceUrl and
            // returns; if none arrives, the deploy result is still returned, without serviceUrl.
            for (int i = 0; i < 30; i++) {
                HttpResponse response = kqHttpClient.get(mapserverUrl);
                if (response.getStatus() == 200) {
                    log.info("MapServer\u5730\u5740\u8fd4\u56de\u72b6\u6001\uff1a{}", response.getStatus());
                    log.info("[geojson\u53d1\u5e03\u670d\u52a1] \u670d\u52a1\u542f\u52a8\u6210\u529f\uff1a{}", DateUtil.date());
                    deployMap.put("serviceUrl", String.format("%s/%s-proxy/kqgis/rest/services/%s/map", gatewayUrl, servicename, servicename));
                    return deployEntity;
                }
                log.info("MapServer\u5730\u5740\u8fd4\u56de\u72b6\u6001\uff1a{}", response.getStatus());
                Thread.sleep(2000);
            }
            log.info("MapServer\u65e0\u6cd5\u8bbf\u95ee");
            return deployEntity;
        }
    }

    @SneakyThrows
    private KqRespEntity deploy(MultipartFile kqmdfile, MultipartFile networkconfig, MultipartFile thumbfile, KqServiceDeployParams params, List<String> nodeAliases, Integer dataSourceType, List<String> serviceTags, String uaToken) {
        String servicename = params.getServicename();
        // Names with a leading or trailing dot are rejected; the stored resource name joins folder
        // and service with a dot.
        if (StrUtil.isNotEmpty(servicename) && (servicename.startsWith(".") || servicename.endsWith("."))) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "\u670d\u52a1\u540d\u4e0d\u5408\u6cd5\uff01");
        }

        // The token's user info fills owner, cid and login name on params; cid is also the user
        // granted permission after a successful deploy.
        JSONObject userInfo = userCenterService.getByToken(uaToken);

        String username = userInfo.getString("cname");
        params.setOwner(username);
        params.setCid(String.valueOf(userInfo.getInteger("cid")));
        params.setOwnerLoginName(userInfo.getString("cloginName"));
        params.setUaToken(uaToken);

        // storeTypeConfig runs before the cluster call, so an unsupported store type throws before
        // anything is deployed.
        storeTypeConfig(params);

        // dataSourceType is unboxed here. Types 1 and 3 need either an uploaded file or a
        // node-side file path.
        if ((1 == dataSourceType ||
                3 == dataSourceType) &&
                null == kqmdfile && StrUtil.isBlank(params.getNodeFilePath())) {
            throw new KqException(KqRespCode.PARAM_VALUE_INVALID, "both kqmdfile and nodeFilePath are null");
        }
        ClusterResponse<?> resp = operateServiceManager.deployService(kqmdfile, networkconfig, thumbfile, params, nodeAliases, dataSourceType);
        KqRespEntity<String> result = BaseController.processClusterResponse(resp);
        // A null or non-success code returns the cluster result unchanged, and no local records
        // are written.
        if (null == result.getCode() || KqRespCode.SUCCESS.getCode() != result.getCode()) {
            return result;
        }
        log.info("\u670d\u52a1\u53d1\u5e03\u6210\u529f\uff0c\u670d\u52a1\u540d\uff1a{}", params.getServicename());
        // 保存服务与用户权限
        String serviceName = params.getServicename();
        // Outside the "{root}" folder, the resource name becomes "folder.service"; this same name
        // keys tags, permissions and Mongo settings.
        if (!Objects.equals("{root}", params.getFoldername())) {
            serviceName = params.getFoldername() + "." + params.getServicename();
        }
        Integer resourceId = resourceService.saveEx(serviceName, params.getServiceType(), null);

        resourceTagService.save(serviceTags, resourceId, serviceName);
        //给管理员，创建者授权
        resourcePermissionService.save(resourceId, params.getServiceType(), userInfo.getInteger("cid"), false);

        String storeType = params.getStoreType();
        // Both Mongo variants, matched case-insensitively, also persist their connection settings
        // under the resource name.
        if ("MongoDB".equalsIgnoreCase(storeType) || "KQMongoDB".equalsIgnoreCase(storeType)) {
            mongodbConfigService.save(storeType, serviceName, params.getUri(), params.getAuthDb(), params.getDbName(), params.getUsername(), params.getPassword());
        }
        // The single-key map {resourceId} is what processGeojsonStr reads and then extends with
        // status and serviceUrl.
        return KqRespEntity.success(MapUtil.of("resourceId", resourceId));
    }

    private void storeTypeConfig(KqServiceDeployParams params) {
        String storeType = params.getStoreType();
        // A blank store type, or one equal to the fixed local-storage label ignoring case, leaves
        // params untouched.
        if (StrUtil.isBlank(storeType) || "\u672c\u5730\u5b58\u50a8".equalsIgnoreCase(storeType)) {
            return;
        }
        String path = params.getTilepath();
        JSONObject spatialTileStorage = new JSONObject();
        // Matching here is case-sensitive, unlike the check above. Any value not listed throws
        // IllegalArgumentException, so "mongodb" in lower case fails even though the later Mongo
        // check ignores case.
        switch (storeType) {
            case "KQMySQL":
            case "KQOracle":
            case "KQDM":
            case "KQPostgreSQL":
                // The relational store types share one nested connInfo with a Base64-encoded
                // password, fixed database flags and storeVersion "2.0".
                JSONObject tileStorageInfo = new JSONObject();
                JSONObject connInfo = new JSONObject();
                connInfo.put("server", params.getUri());
                connInfo.put("instance", params.getInstance());
                connInfo.put("database", params.getDbName());
                connInfo.put("username", params.getUsername());
                connInfo.put("password", Base64.encode(params.getPassword()));
                tileStorageInfo.put("connInfo", connInfo);
                tileStorageInfo.put("folderName", params.getStoreFolderName());
                tileStorageInfo.put("isCustomPath", false);
                tileStorageInfo.put("isDb", true);
                tileStorageInfo.put("isFilePath", false);
                tileStorageInfo.put("isFolderPath", false);
                tileStorageInfo.put("isKQSDE", true);
                tileStorageInfo.put("type", storeType);
                params.setTileStorageInfo(tileStorageInfo.toString());
                params.setStoreVersion("2.0");
                break;

            case "custompath":
                params.setTilepath(params.getTilepath());
                // The custom-path flag follows whether tilepath is non-blank, and the cache path
                // type records the store type.
                params.setIsCustomPath(StrUtil.isNotBlank(params.getTilepath()));
                params.setCachepathtype(storeType);
                break;

            // KQSpatialDB and KQGeoPackage build identical file-based database settings, differing
            // only in suffix: "kqdb" versus "gpkg".
            case "KQSpatialDB":
                spatialTileStorage.put("folderName", params.getStoreFolderName());
                spatialTileStorage.put("isCustomPath", StrUtil.isNotBlank(path));
                spatialTileStorage.put("isDb", true);
                spatialTileStorage.put("isKQSDE", true);
                spatialTileStorage.put("isFolderPath", false);
                spatialTileStorage.put("isFilePath", true);
                spatialTileStorage.put("path", path);
                spatialTileStorage.put("suffix", "kqdb");
                spatialTileStorage.put("type", storeType);
                params.setTileStorageInfo(spatialTileStorage.toString());
                params.setStoreVersion("2.0");
                break;
            case "KQGeoPackage":
                spatialTileStorage.put("folderName", params.getStoreFolderName());
                spatialTileStorage.put("isCustomPath", StrUtil.isNotBlank(path));
                spatialTileStorage.put("isDb", true);
                spatialTileStorage.put("isKQSDE", true);
                spatialTileStorage.put("isFolderPath", false);
                spatialTileStorage.put("isFilePath", true);
                spatialTileStorage.put("path", path);
                spatialTileStorage.put("suffix", "gpkg");
                spatialTileStorage.put("type", storeType);
                params.setTileStorageInfo(spatialTileStorage.toString());
                params.setStoreVersion("2.0");
                break;
            case "BundleTiles":
            case "MBTiles":
                // Bundle and MB tiles are folder-based, not database stores; isCustomPath is true
                // only when a tile path was given.
                String tilePath = params.getTilepath();

                JSONObject bundleTileStorageInfo = new JSONObject();
                bundleTileStorageInfo.put("folderName", params.getStoreFolderName());
                bundleTileStorageInfo.put("isCustomPath", StrUtil.isNotBlank(tilePath));
                bundleTileStorageInfo.put("isDb", false);
                bundleTileStorageInfo.put("isFolderPath", true);
                bundleTileStorageInfo.put("isKQSDE", true);
                bundleTileStorageInfo.put("path", tilePath);
                bundleTileStorageInfo.put("type", storeType);
                params.setTileStorageInfo(bundleTileStorageInfo.toString());
                params.setStoreVersion("2.0");
                break;
            case "zxytile":
                // zxytile adds the isZXYTile marker and sets isKQSDE to false. The baidu case
                // below is the same layout without that marker.
                String zxyTilePath = params.getTilepath();

                JSONObject zxyTileStorageInfo = new JSONObject();
                zxyTileStorageInfo.put("isZXYTile", true);
                zxyTileStorageInfo.put("folderName", params.getStoreFolderName());
                zxyTileStorageInfo.put("isCustomPath", StrUtil.isNotBlank(zxyTilePath));
                zxyTileStorageInfo.put("isDb", false);
                zxyTileStorageInfo.put("isFilePath", false);
                zxyTileStorageInfo.put("isFolderPath", true);
                zxyTileStorageInfo.put("isKQSDE", false);
                zxyTileStorageInfo.put("path", zxyTilePath);
                zxyTileStorageInfo.put("type", storeType);
                params.setTileStorageInfo(zxyTileStorageInfo.toString());
                params.setStoreVersion("2.0");
                break;
            case "baidu":
                String baiduPath = params.getTilepath();

                JSONObject baiduStorageInfo = new JSONObject();
                baiduStorageInfo.put("folderName", params.getStoreFolderName());
                baiduStorageInfo.put("isCustomPath", StrUtil.isNotBlank(baiduPath));
                baiduStorageInfo.put("isDb", false);
                baiduStorageInfo.put("isFilePath", false);
                baiduStorageInfo.put("isFolderPath", true);
                baiduStorageInfo.put("isKQSDE", false);
                baiduStorageInfo.put("path", baiduPath);
                baiduStorageInfo.put("type", storeType);
                params.setTileStorageInfo(baiduStorageInfo.toString());
                params.setStoreVersion("2.0");
                break;
            case "MongoDB":
                // The connection is packed into tilepath instead of tileStorageInfo. For example,
                // uri "h:27017", authDb "admin" and dbName "t" give "mongodb: server=h:27017
                // authdb=admin dbname=t". Credentials are appended only when both username and
                // password are non-blank.
                String tilepath = String.format("mongodb: server=%s authdb=%s dbname=%s", params.getUri(),
                        params.getAuthDb(), params.getDbName());
                if (StrUtil.isNotBlank(params.getUsername()) && StrUtil.isNotBlank(params.getPassword())) {
                    tilepath = tilepath + String.format(" username=%s pwd=%s", params.getUsername(),
                            Base64.encode(params.getPassword()));
                }
                params.setTilepath(tilepath);
                params.setCachepathtype(storeType);
                params.setIsCustomPath(true);
                break;
            case "KQMongoDB":

                JSONObject mongoTileStorageInfo = new JSONObject();
                JSONObject mongoConnInfo = new JSONObject();
                mongoConnInfo.put("database", params.getDbName());
                mongoConnInfo.put("driver", "mongodb");
                mongoConnInfo.put("server", params.getUri());
                mongoConnInfo.put("username", params.getUsername());
                // A blank password is stored as given; only a non-blank one is Base64-encoded.
                String password = params.getPassword();
                if (StringUtils.isBlank(password)) {
                    mongoConnInfo.put("password", password);
                } else {
                    mongoConnInfo.put("password", Base64.encode(password));
                }
                mongoConnInfo.put("authDb", params.getAuthDb());
                mongoTileStorageInfo.put("connInfo", mongoConnInfo);
                mongoTileStorageInfo.put("folderName", params.getStoreFolderName());
                mongoTileStorageInfo.put("isCustomPath", false);
                mongoTileStorageInfo.put("isDb", true);
                mongoTileStorageInfo.put("isKQSDE", true);
                mongoTileStorageInfo.put("isFilePath", false);
                mongoTileStorageInfo.put("isFolderPath", false);
                mongoTileStorageInfo.put("type", storeType);
                params.setTileStorageInfo(mongoTileStorageInfo.toString());
                params.setStoreVersion("2.0");
                break;

            case "tmszxy":
                // tmszxy copies the store folder name into the cache folder name and sets custom
                // path from whether tilepath is non-blank.
                params.setCachefolderName(params.getStoreFolderName());
                params.setTilepath(params.getTilepath());
                params.setIsCustomPath(StrUtil.isNotBlank(params.getTilepath()));
                params.setCachepathtype("tmszxy");
                break;
            case "filepath":
                // The GeoJSON publish flow uses this branch: tilepath is cleared and custom path
                // forced off.
                params.setIsCustomPath(false);
                params.setTilepath("");
                params.setCachepathtype(storeType);
                params.setCachefolderName(params.getStoreFolderName());
                break;
            default:
                throw new IllegalArgumentException(String.format("\u5b58\u50a8\u65b9\u5f0f\u4e3a\u7a7a\u6216\u4e0d\u652f\u6301,\u5b58\u50a8\u7c7b\u578b\u4e3a[%s]", storeType));
        }
    }

    /**
     * geojson字符串转文件
     *
     * @param geojsonStr geojson字符串
     * @return 写入的文件
     */
    @SneakyThrows
    private File transportGeojsonStr2File(String geojsonStr) {
        // The file goes to the default temp directory with a generated name; it is returned to the
        // caller, and this method does not delete it.
        File tempFile = File.createTempFile("tempGeojsonFile", ".geojson");
        FileUtils.string2File(geojsonStr, tempFile.getPath());
        return tempFile;
    }

    /**
     * 获取 geojson 发布服务的 比例尺信息
     */
    private String getGeojsonScaleInfo() {
        // Builds 23 levels, ids 0 to 22, each halving the previous scale: level 0 is
        // 5.91658710909E8, level 1 about 2.958E8, and level 22 about 141.06.
        double initScale = 5.91658710909E8D;
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < 23; i++) {
            Map<String, Object> map = MapUtil.of("id", i);
            map.put("static", false);
            map.put("scale", initScale / Math.pow(2D, i));
            list.add(map);
        }

        // Serialises as
        // {"scalemode":1,"scales":[{"id":0,"static":false,"scale":5.91658710909E8},...]} for
        // params.scaleinfo.
        Map<String, Object> scaleInfo = MapUtil.of("scalemode", 1);
        scaleInfo.put("scales", list);

        return JSONUtil.toJsonStr(scaleInfo);
    }

}
