/*
 * Runs start, stop, delete, migrate and publish operations for GIS services across the cluster's
 * online nodes. Node aliases are first resolved to online node URLs. The per-node GIS client is
 * then called once for each URL, and the results are gathered into a map keyed by node URL. That
 * map is returned in a ClusterResponse together with the target URL list. Migration reads the
 * stored service record, rebuilds deploy parameters from its stored properties, and, unless it is
 * a data-source migration, downloads the service definition from the node hosting it before
 * handing off to publishService. publishService starts one asynchronous task per node, waits for
 * all of them on a latch, and then records each successful deployment in the service-info table
 * under the requesting user.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IFileService;
import cn.com.tallera.basic.gisservice.IFolderService;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.enums.KqGisServiceStateEnum;
import cn.com.tallera.common.enums.KqServiceTypeEnum;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.BytesMultipartFile;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.MapServiceInfo;
import cn.com.tallera.common.model.kqgis.dto.TileStorageInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity.ServiceFolderEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.DeleteService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.StartService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.StopService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.codec.Base64;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiFunction;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 服务操作
 */
@Component
public class OperateServiceManager {
    private static final Logger log = LoggerFactory.getLogger(OperateServiceManager.class);


    @Autowired
    KqHttpClient kqHttpClient;

    @Autowired
    StartService startService;


    @Autowired
    StopService stopService;


    @Autowired
    DeleteService deleteService;


    @Autowired
    IGISService gisService;

    @Autowired
    IFolderService folderService;

    @Autowired
    ServiceInfoService serviceInfoService;

    @Autowired
    ServiceFolderService serviceFolderService;

    @Autowired
    ServiceNodeService serviceNodeBaseService;

    @Autowired
    ServiceFolderManager folderManager;

    @Autowired
    UserCenterServiceImpl userCenterService;

    /**
     * Used only by publishService, to fetch a file that already sits on a cluster node when the
     * params carry a node file path.
     */
    @Autowired
    IFileService fileFeignService;


    /**
     * 
     * @param actionStatus 服务操作状态
     * @param serviceName 服务名
     * @param serverList 服务操作节点列表
     * @param operator 服务操作
     */
    private void action(ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus, String serviceName, List<String> serverList, BiFunction<String, String, KqGisServiceRespEntity<Boolean>> operator) {
        // Results go into a map keyed by node URL. A URL listed twice keeps only the last result
        // written.
        serverList.forEach(nodeUrl -> {
            // Nodes are handled one after another on the calling thread, so the total time is the
            // sum of the per-node calls.
            KqGisServiceRespEntity<Boolean> result = operator.apply(serviceName, nodeUrl);
            actionStatus.put(nodeUrl, result);
        });
    }


    /**
     * Narrows the aliases to online node URLs, then keeps only the nodes where the named service
     * currently has the given status.
     */
    private List<String> getValidServers(String serviceName, String status, List<String> nodeAliases) {
        List<String> nodeUrls = serviceNodeBaseService.getUrlWithOnline(nodeAliases);
        return serviceInfoService.getNodeUrlBy(serviceName, status, null, nodeUrls);
    }


    /**
     * The action string picks the status a node must have: "start" and "delete" target nodes where
     * the service is Stopped, and "stop" targets Running nodes. Any other action raises
     * PARAM_VALUE_INVALID before any node is called.
     */
    public ClusterResponse<Boolean> operateService(String serviceName, String action, List<String> nodeAliases) {
        try {
            ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();


            List<String> serverList;
            switch (action) {
                case "start":
                    serverList = getValidServers(serviceName, KqGisServiceStateEnum.Stopped.getStatus(), nodeAliases);
                    action(actionStatus, serviceName, serverList, startService);
                    break;
                case "stop":
                    serverList = getValidServers(serviceName, KqGisServiceStateEnum.Running.getStatus(), nodeAliases);
                    action(actionStatus, serviceName, serverList, stopService);
                    break;
                case "delete":
                    serverList = getValidServers(serviceName, KqGisServiceStateEnum.Stopped.getStatus(), nodeAliases);
                    action(actionStatus, serviceName, serverList, deleteService);
                    break;
                default:
                    throw new KqException(KqRespCode.PARAM_VALUE_INVALID, String.format("action=%s", action));

            }

            log.info("### stop operateService by [ {} ] for [ {} ], the result is [ {} ]",
                    action, serviceName, actionStatus);

            // The list holds only the filtered node URLs, so a node whose service was not in the
            // required state appears in neither the list nor the map.
            return new ClusterResponse<>(serverList, actionStatus);
        }
        catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * 迁移服务接口
     *
     * @param serviceName
     * @param dataSourceType
     * @param nodeAliases
     * @return
     */
    public ClusterResponse<?> transportService(String serviceName, List<String> nodeAliases, Integer dataSourceType) {
        // ===1.获取可用节点
        if (CollUtil.isEmpty(nodeAliases)) {
            // A null or empty alias list is rejected before any lookup, with the same error used
            // when none of the aliases is online.
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        List<String> validServerList = serviceNodeBaseService.getUrlWithOnline(nodeAliases);
        if (CollectionUtil.isEmpty(validServerList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }

        // =====2 查找服务
        this.checkServiceName(serviceName, validServerList);
        // The source record is searched across every online node, not just the targets, and the
        // first match is used.
        ServiceInfoEntity serviceInfo = this.getServiceInfo(serviceName);
        if (serviceInfo == null) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        // =====3 传入服务和可用节点的主机地址(单节点或集群)
        ClusterResponse<?> resp = null;
        String owner = serviceInfo.getOwner();
        // A dataSourceType of 2 sends no files and takes the dynamic-create branch of
        // publishService. Any other value downloads the service's definition file from its current
        // node and deploys it.
        if (2 == dataSourceType) {
            resp = transportDataSourceService(validServerList, dataSourceType, serviceName, owner, serviceInfo);
        } else {
            resp = transport(validServerList, dataSourceType, serviceName, owner, serviceInfo);
        }
        return resp;
    }

    /**
     * Queries records for this name on the nodes returned by getUrlWithOnline(null) and returns
     * the first one, or null when there are none.
     */
    public ServiceInfoEntity getServiceInfo(String serviceName) {
        List<String> serverUrlList = serviceNodeBaseService.getUrlWithOnline(null);
        ServiceInfoParam param = new ServiceInfoParam()
                .setServiceName(serviceName)
                .setNodeUrl(serverUrlList);
        List<ServiceInfoEntity> list = serviceInfoService.getBy(param);
        if (CollectionUtil.isNotEmpty(list)) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /***
     * 校验服务名的唯一性
     *
     * @param serviceName
     * @param nodeUrls
     */
    private void checkServiceName(String serviceName, List<String> nodeUrls) {
        // Zero or one existing record passes. Two or more raise SERVICE_NAME_DUP, so a service
        // that already exists once on these nodes is still allowed.
        long count = serviceInfoService.count(serviceName, nodeUrls);
        if (count > 1) {
            throw new KqException(KqRespCode.SERVICE_NAME_DUP, serviceName);
        }
    }

    /**
     * 文件迁移
     * @return
     */
    private ClusterResponse<?> transportDataSourceService(List<String> validServerList,
                                                          int dataSourceType,
                                                          String serviceName,
                                                          String owner,
                                                          ServiceInfoEntity serviceInfo) {

        String folderName = null;
        // The name is lowercased before splitting, so "Roads.City" gives the folder "roads". A
        // name without a dot leaves the folder null, and it then becomes "{root}".
        String name = serviceInfo.getName().toLowerCase();
        if (StringUtils.isNotEmpty(name) && name.contains(".")) {
            folderName = name.split("\\.")[0];
        }
        if (StringUtils.isEmpty(folderName)) {
            folderName = "{root}";
        }

        KqServiceDeployParams deployParams = updateDeployParams(serviceInfo, serviceName, owner, folderName);

        //返回的是ClusterResponse
        return publishService(null,null,null,deployParams, validServerList, dataSourceType);
    }


    /**
     * 发布的矢量 地图 地形 数据 三维场景 三维白膜
     *
     * @return
     */
    private ClusterResponse<?> transport(List<String> validServerList, int dataSourceType, String serviceName, String owner, ServiceInfoEntity serviceInfo) {
        try {
            String folderName = null;
            String remoteFileUrl = null;
            String remoteConfigFileUrl = null;
            String serviceType = serviceInfo.getServiceType();
            String name = serviceInfo.getName();
            String host = serviceInfo.getNodeUrl();
            // Here only the folder part is lowercased, and every dot in the path becomes a slash:
            // "Roads.City" gives the folder "roads" and the remote path "Roads/City".
            if (StringUtils.isNotEmpty(name) && name.contains(".")) {
                folderName = name.split("\\.")[0].toLowerCase();
                name = name.replace(".", "/");
            }
            //判断下载地址
            boolean flag = StringUtils.isNotEmpty(host) && StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(serviceType);
            if (flag) {
                String suffix;
                // The file suffix depends on the service type, and unlisted types fall back to
                // ".config". For example, a MapService named "a.b" on host H gives H + context +
                // "/kqmd/a/b.kqmdx", plus a ".json" config URL. DataService and
                // SpatialAnalysisService share ".kqdata".
                if ("MapService".equals(serviceType)) {
                    suffix = ".kqmdx";
                    remoteConfigFileUrl = host + GlobalConstants.GIS_SERVER_CONTEXT_PATH + "/kqmd/" + name+ ".json";
                } else if ("DataService".equals(serviceType)) {
                    suffix = ".kqdata";
                } else if ("3DService".equals(serviceType)) {
                    suffix = ".kq3d";
                } else if ("RealSpaceService".equals(serviceType)) {
                    suffix = ".kqrealspace";
                } else if ("NetworkService".equals(serviceType)) {
                    suffix = ".network";
                } else if ("PlottingService".equals(serviceType)) {
                    suffix = ".kqplotting";
                } else if ("SpatialAnalysisService".equals(serviceType)) {
                    suffix = ".kqdata";
                } else if ("ImageService".equals(serviceType)) {
                    suffix = ".kqimage";
                } else {
                    suffix = ".config";
                }
                remoteFileUrl = host + GlobalConstants.GIS_SERVER_CONTEXT_PATH + "/kqmd/" + name + suffix;

            }

            if (StringUtils.isEmpty(remoteFileUrl)) {
                throw new KqException(KqRespCode.SERVICE_KQMD_GET_FAILED, serviceName);
            }

            //先下载远程的kqmd文件
            File file = FileUtil.file(remoteFileUrl);
            String filepath = CommonUtil.toNativePath(CommonUtil.currentDir(getClass()), file.getName());
            kqHttpClient.downloadFile(remoteFileUrl, filepath);
            File configFile = null;
            String configFilepath = null;
            //如果是地图服务，则需要下载服务的配置文件
            if ("MapService".equals(serviceType)) {
                configFile = FileUtil.file(remoteConfigFileUrl);
                configFilepath = CommonUtil.toNativePath(CommonUtil.currentDir(getClass()), configFile.getName());
                kqHttpClient.downloadFile(remoteConfigFileUrl, configFilepath);
            }
            if (StringUtils.isEmpty(folderName)) {
                folderName = "{root}";
            }
            //更新参数
            KqServiceDeployParams deployParams = updateDeployParams(serviceInfo, serviceName, owner, folderName);

            // The multipart field names "file" and "networkconfig" are what is handed to
            // publishService as the definition and config parts.
            MultipartFile kqmdfile = new BytesMultipartFile("file", filepath);
            MultipartFile networkconfigfile = new BytesMultipartFile("networkconfig", configFilepath);
            return publishService(kqmdfile, networkconfigfile, null, deployParams, validServerList,dataSourceType);

        }
        catch (Throwable ex) {
            throw ex;
        }
    }

    @SneakyThrows
    public ClusterResponse<?> publishService(MultipartFile kqmdfile, MultipartFile networkconfigfile,
                                             MultipartFile thumbfile, KqServiceDeployParams params, List<String> validServerList,int dataSourceType) {
        try {
            // 2 校验 服务名的唯一性
            String serviceName = params.fullServiceName();
            params.setName(null);
            checkServiceName(serviceName, validServerList);
            // ===3 传入服务和可用节点的主机地址(单节点或集群)
            ConcurrentHashMap<String, KqGisServiceRespEntity<Object>> deployStatus = new ConcurrentHashMap<>();
            // One count per target node. Each task counts down after storing its result, and await
            // blocks until every task has done so. With an empty list the count is zero, so await
            // returns at once.
            CountDownLatch latch = new CountDownLatch(validServerList.size()); //等待所有节点完成

            // There are three branches. A dataSourceType of 2 uses dynamicCreateService with the
            // layer JSON. A tile service with a non-blank cache mode uses the tile variant of
            // dynamicCreateService. Everything else goes through deployService with the uploaded
            // files.
            if (2 == dataSourceType) {  //发布数据服务
                for (String server : validServerList) {
                    ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                        // In this branch the folder name and owner are URL-encoded as UTF-8. The
                        // tile branch below passes the folder name unencoded.
                        deployStatus.put(server, CommonUtil.call(() -> gisService.dynamicCreateService(JSONArray.parseArray(params.getLayers()), params.getServiceType(),
                                URLEncoder.encode(params.getFoldername(), "utf-8"), params.getServicename(), params.getAliasname(), params.getDescription(),
                                params.getTilepath(), params.getIsDefaultTheme(), URLEncoder.encode(params.getOwner(), "utf-8")
                                , params.getScaleinfo(), thumbfile, params.getSrs(), CommonUtil.getGISServerUri(server))));
                        latch.countDown();
                    }));
                }
                latch.await();
            } else if (KqServiceTypeEnum.TILE_SERVICE.getDesc().equalsIgnoreCase(params.getServiceType())
                    && StringUtils.isNotBlank(params.getCacheMode())) { //发布切片服务
                for (String nodeUrl : validServerList) {
                    ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                        log.info("###params: {}", params);
                        URI uri = CommonUtil.getGISServerUri(nodeUrl);
                        deployStatus.put(nodeUrl, CommonUtil.call(() -> gisService.dynamicCreateService(params.getServicename(), params.getFoldername(),
                                params.getServiceType(), params.getCacheMode(), params.getTileStorageInfo(),
                                params.getStorageInfo(), params.getCachePath(), params.getMinLevel(), params.getMaxLevel(),
                                params.getTileFormat(), params.getEpsg(), params.getWkt(), uri)));
                        latch.countDown();
                    }));
                }
                latch.await();
            } else {
                // When a node file path is given, the file is downloaded from the node named by
                // nodeFileAlias, or from the first URL returned for an empty alias list. That
                // download replaces any uploaded kqmdfile. Otherwise the inline config text is
                // trimmed and Base64-encoded.
                if (StringUtils.isNotBlank(params.getNodeFilePath())) {
                    List<String> fileUrls = serviceNodeBaseService.getUrlWithOnline(StringUtils.isNotBlank(params.getNodeFileAlias()) ? ListUtil.toList(params.getNodeFileAlias()) : ListUtil.list(false));
                    if (CollectionUtil.isEmpty(fileUrls)) {
                        throw new KqException(KqRespCode.BAD_REQUEST, "文件所在节点不存在");
                    }
                    File download = fileFeignService.download(params.getNodeFilePath(), CommonUtil.getGISServerUri(fileUrls.get(0)));
                    kqmdfile = new BytesMultipartFile(download.getName(), download.getPath());
                } else {
                    // base64编码
                    String configfile = params.getConfigfile();
                    if (StringUtils.isNotBlank(configfile)) {
                        params.setConfigfile(Base64.encode(configfile.trim()));
                    }
                }
                // Uploaded parts are wrapped in BytesMultipartFile before the tasks start. The
                // same instances are then shared by every node task.
                if (kqmdfile != null && !(kqmdfile instanceof BytesMultipartFile)) {
                    kqmdfile = new BytesMultipartFile(kqmdfile);
                }
                // The lambdas need an effectively final variable, because kqmdfile is reassigned
                // above.
                MultipartFile finalKqmdfile = kqmdfile;
                MultipartFile configFile = networkconfigfile == null ? null : new BytesMultipartFile(networkconfigfile);
                MultipartFile thumbFile = thumbfile == null ? null : new BytesMultipartFile(thumbfile);
                for (String nodeUrl : validServerList) {
                    ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                        URI uri = CommonUtil.getGISServerUri(nodeUrl);
                        deployStatus.put(nodeUrl, CommonUtil.call(() -> gisService.deployService(finalKqmdfile, configFile, thumbFile, params, uri)));
                        latch.countDown();
                    }));
                }
                latch.await();
            }

            //调用接口成功后，记录到服务信息表
            KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
            String uaToken = kqThreadData.getUaToken();
            JSONObject userInfo = userCenterService.getByToken(uaToken);
            String ownerLoginName = userInfo.getString("cloginName");
            String folderName = params.getFoldername();
            for (String nodeUrl : deployStatus.keySet()) {
                KqGisServiceRespEntity<?> response = deployStatus.get(nodeUrl);
                // A result is recorded only when its code is "success" and it carries a
                // BaseServiceInfo. Failed nodes still appear in the returned map but are not
                // saved.
                if ("success".equals(response.getResultCode()) && response.getResult() instanceof BaseServiceInfo) {
                    BaseServiceInfo serviceInfo = (BaseServiceInfo) response.getResult();
                    // The folder is looked up by name, and the first entity's id is used. If no
                    // folder with that name exists, get(0) throws, and the records for the
                    // remaining nodes are not saved.
                    List<ServiceFolderEntity> folderEntities = serviceFolderService.getBy(folderName, null, null, null);
                    ServiceInfoEntity entity = new ServiceInfoEntity();
                    entity.setName(serviceInfo.getName());
                    entity.setAlias(serviceInfo.getAlias());
                    entity.setNodeUrl(nodeUrl);
                    entity.setFolderId(folderEntities.get(0).getId());
                    entity.setServiceStatus(serviceInfo.getStatus());
                    entity.setServiceType(serviceInfo.getServiceType().getValue());
                    entity.setDescription(serviceInfo.getDescription());
                    entity.setOwner(ownerLoginName);
                    entity.setCid(userInfo.getInteger("cid"));
                    // New records are saved disabled, and their start type falls back to "manual"
                    // when none is given.
                    entity.setEnabled(false).setStartType(params.getStartType() != null ? params.getStartType() : "manual");
                    // The node's full service description is fetched again and stored as the JSON
                    // property, which updateDeployParams later parses for migration.
                    BaseServiceInfo info = gisService.getByName(serviceInfo.getName(), CommonUtil.getGISServerUri(nodeUrl));
                    serviceInfoService.save(entity.setProperty(JSON.toJSONString(info)));
                }
            }
            // The response carries a copy of the status map together with the full target list,
            // including nodes that failed.
            ConcurrentHashMap<String, KqGisServiceRespEntity<Object>> status = new ConcurrentHashMap<>(deployStatus);
            return new ClusterResponse<>(validServerList, status);
        }
        catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Resolves the aliases to online URLs and delegates to publishService. If no alias is online,
     * it fails with NODE_NOT_AVAILABLE before anything is uploaded.
     */
    public ClusterResponse<?> deployService(MultipartFile kqmdfile, MultipartFile networkconfig,
                                            MultipartFile thumbfile, KqServiceDeployParams params, List<String> nodeAliases, Integer dataSourceType) {
        try {
            // 1. 获取可用节点
            List<String> validServerList = serviceNodeBaseService.getUrlWithOnline(nodeAliases);
            if (CollectionUtil.isEmpty(validServerList)) {
                throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
            }
            return publishService(kqmdfile, networkconfig, thumbfile, params, validServerList,dataSourceType);
        }
        catch (Throwable ex) {
            throw ex;
        }
    }

    private KqServiceDeployParams updateDeployParams(ServiceInfoEntity serviceInfo, String serviceName, String owner, String folderName) {
        // The stored property JSON is parsed and cast to MapServiceInfo whatever the service type,
        // because the cache fields are read from it.
        MapServiceInfo serviceProps = (MapServiceInfo)BaseServiceInfo.parse(serviceInfo.getProperty());
        String cachePath = "";
        // For tile storage version "2.0", the path is taken only when the storage is a folder
        // path. For other versions, it is taken only when the cache path type is "filepath". In
        // every other case the cache path stays "".
        if ("2.0".equals(serviceProps.getTileStorageVersion())) {
            TileStorageInfo tileStorage = serviceProps.getTileStorageInfo();
            if (tileStorage.isFolderPath()) {
                cachePath = tileStorage.getPath();
            }
        } else {
            if ("filepath".equals(serviceProps.getCachePathType())) {
                cachePath = serviceProps.getCachePath();
            }
        }
        // 服务参数对象
        KqServiceDeployParams deployParams = new KqServiceDeployParams(serviceName, serviceInfo.getAlias(), owner,
                serviceInfo.getDescription(), serviceInfo.getServiceType(), folderName, cachePath, serviceProps.isDefaultTheme());
        //如果是二级目录，则需要拼接，根目录{root}
        if (!"{root}".equalsIgnoreCase(folderName)) {
            deployParams.setServicename(serviceName.split("\\.")[1]);
        }
        // Marks the params as a migration, not a fresh deployment.
        deployParams.setIsTransportService(true);
        return deployParams;
    }

}
