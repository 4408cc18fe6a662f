/*
 * Coordinates GIS services across the cluster's GIS server nodes by combining three sources:
 * per-node service and node records in the database (ServiceInfoService, ServiceNodeService),
 * calls to individual nodes through the Feign clients (IGISService, IDataService, IOtherService),
 * and instance registrations read from Consul. Most node-scoped methods start from the list of
 * online node URLs. They either fan out one call per node and gather the per-node outcomes into a
 * ClusterResponse, or they pick the first suitable node and send a single request there. In lite
 * mode, registration lookups add a synthetic gateway entry and the locally registered GIS node to
 * whatever Consul returns. Task records are filtered and created directly through TaskService with
 * MyBatis-Plus query wrappers.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.basic.gisservice.IDataService;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.gisservice.IOtherService;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.enums.KqGisServiceStateEnum;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqServiceLiteInfo;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.EntitySingleServiceInfo;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.KqServerVersion;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.dto.TaskDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.entity.TaskEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.service.TaskService;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.util.CanarySupport;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ecwid.consul.v1.agent.model.Service;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GISManagerService {
    private static final Logger log = LoggerFactory.getLogger(GISManagerService.class);

    @Autowired
    TaskService taskService;
    
    @Autowired
    KqConsulClient kqConsulClient;
    
    @Autowired
    IGISService gisService;
    
    @Autowired
    IDataService dataService;
    
    @Autowired
    IOtherService otherService;
    
    /**
     * Database record of which service lives on which node URL, with its status and serialized
     * properties; the lookups and queries below read it, and updates write back into it.
     */
    @Autowired
    ServiceInfoService infoBaseService;
    
    /**
     * Database record of GIS nodes; getUrlWithOnline supplies the online node URLs that most
     * methods use to restrict their work.
     */
    @Autowired
    ServiceNodeService nodeBaseService;
    
    /**
     * 获取服务名为serviceName，在线的服务节点
     * 
     * @param serviceName
     * @return
     */
    public List<String> getStartedServiceNodes(String serviceName) {
        // The result is restricted to nodes that are currently online, because getNodeUrlBy passes
        // the online URL list along with the Running status.
        return getNodeUrlBy(serviceName, KqGisServiceStateEnum.Running.getStatus());
    }
    
    /**
     * 获取服务名为serviceName，未启动的服务节点
     * 
     * @param serviceName
     * @return
     */
    public List<String> getStoppedServiceNodes(String serviceName) {
        // updateServiceProps uses this list to choose its targets, so nodes whose copy is running
        // or has no state are left untouched there.
        return getNodeUrlBy(serviceName, KqGisServiceStateEnum.Stopped.getStatus());
    }
    
    /**
     * 可发起请求的服务
     * @param serviceName
     * @return
     */
    public List<String> getCanRequestedServiceNodes(String serviceName) {
        // Running nodes come first and NoState nodes are appended after them. For example, running
        // [A] and no-state [B] give [A, B], so getServiceNodeUri picks A. addAll modifies the list
        // returned by the first lookup.
        List<String> startedNodes = getNodeUrlBy(serviceName, KqGisServiceStateEnum.Running.getStatus());
        List<String> noStateNodes = getNodeUrlBy(serviceName, KqGisServiceStateEnum.NoState.getStatus());
        startedNodes.addAll(noStateNodes);
        return startedNodes;
    }

    public List<String> getAllServiceNodes(String serviceName) {
        // Passes a null status to getNodeUrlBy; getServiceNodeUri falls back to this list when no
        // requestable node is found.
        return getNodeUrlBy(serviceName, null);
    }

    /**
     * 持有该服务的一个节点: 可发起请求的节点优先; 记录中没有该服务时由负载均衡选择
     * @param serviceName
     * @return
     */
    public URI getServiceNodeUri(String serviceName) {
        // Fallback chain: requestable nodes first, then any node that holds a record. If both
        // lists are empty, NONE_URI is returned instead of a concrete node URI.
        List<String> nodes = getCanRequestedServiceNodes(serviceName);
        if (CollUtil.isEmpty(nodes)) {
            nodes = getAllServiceNodes(serviceName);
        }
        return CollUtil.isEmpty(nodes) ? CustomFeignClientConfig.LoadBalancerFeignClientEx.NONE_URI : CommonUtil.getGISServerUri(nodes.get(0));
    }

    private List<String> getNodeUrlBy(String serviceName, String status) {
        // A null alias filter is passed here, the same call getGisServers makes; the resulting
        // online URLs become the last argument so that offline nodes are excluded.
        List<String> onlineNodeUrls = nodeBaseService.getUrlWithOnline(null);
        return infoBaseService.getNodeUrlBy(serviceName, status, null, onlineNodeUrls);
    }

    /**
     * Non-aggregated services are updated node by node, but only on stopped nodes. Each node is
     * called, then its current view of the service is read back and stored in the database record.
     * The returned ClusterResponse maps each targeted node URL to its update result. If there are
     * no stopped nodes, both the node list and the result map are empty.
     */
    public ClusterResponse<Boolean> updateServiceProps(KqServicePropsParams props) {
        try {
            String serviceName = props.getName();
            // 只更新已停止节点上的服务
            List<String> stoppedServiceNodes = getStoppedServiceNodes(serviceName);
            // The first record found decides the service type; if no record exists at all, the
            // request fails with BAD_REQUEST before any node is contacted.
            ServiceInfoEntity serviceInfo = infoBaseService.getBy(serviceName).stream().findFirst().orElse(null);
            if (serviceInfo == null) {
                throw new KqException(KqRespCode.BAD_REQUEST, "service not found");
            }
            // Aggregated services are handled entirely in the database by updateAggrService,
            // without calling any node.
            if ("AggrService".equals(serviceInfo.getServiceType())) {
                return updateAggrService(serviceName, props);
            }
            ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> deployStatus
                    = new ConcurrentHashMap<>();
            for (String server: stoppedServiceNodes) {
                URI uri = CommonUtil.getGISServerUri(server);
                // A non-blank message in the result is treated as error text and prefixed with the
                // update-failed code. For example, a message "x" becomes "update error[<code>]:
                // x".
                KqGisServiceRespEntity<Boolean> result = CommonUtil.call(
                        () -> gisService.update(props, uri)
                );
                if (StrUtil.isNotBlank(result.getMessage())) {
                    result.setMessage(StrUtil.format(
                            "update error[{}]: {}",
                            KqRespCode.SERVICE_UPDATE_FAILED.getCode(),
                            result.getMessage()));
                }
                ServiceInfoEntity entity = infoBaseService.getBy(serviceName, server);
                // The service is read back from the same node whether or not the update reported
                // an error, so the stored property JSON and status always reflect what the node
                // now holds.
                BaseServiceInfo resp = gisService.getByName(serviceName, uri);
                entity.setProperty(JSON.toJSONString(resp));
                entity.setServiceStatus(resp.getStatus());
                entity.setAlias(props.getAliasname());
                entity.setDescription(props.getDescription());
                entity.setModifyTime(null);
                infoBaseService.updateById(entity);
                deployStatus.put(server, result);
            }

            // Pairs the list of targeted nodes with their per-node results.
            return new ClusterResponse<>(stoppedServiceNodes, deployStatus);
        } finally {
        }
        
    }
    
    /**
     * Any exception rolls back the rows already updated in this transaction when the method is
     * entered through the Spring proxy. A failed updateById therefore undoes the earlier nodes'
     * changes.
     */
    @Transactional(rollbackFor = Exception.class)
    public ClusterResponse<Boolean> updateAggrService(String serviceGroup, KqServicePropsParams props) {
        try {
            // No online-node list is passed here, so every node that holds a record for the group
            // is updated, including offline ones.
            List<String> nodeUrlList = infoBaseService.getNodeUrlBy(serviceGroup, null, null, null);
            ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus
                    = new ConcurrentHashMap<>(nodeUrlList.size());
            for (String nodeUrl : nodeUrlList) {
                // 将json转换成AggrServiceInfo
                ServiceInfoEntity serviceInfo = infoBaseService.getBy(serviceGroup, nodeUrl);
                BaseServiceInfo baseService = BaseServiceInfo.parse(serviceInfo.getProperty());
                // The stored property JSON must parse to an AggrServiceInfo; any other subtype
                // fails this cast with ClassCastException.
                AggrServiceInfo aggrService = (AggrServiceInfo) baseService;
                aggrService.setAlias(props.getAliasname());
                aggrService.setDescription(props.getDescription());
                // 更新服务
                serviceInfo.setServiceTag(props.getServiceTags());
                serviceInfo.setProperty(JSONObject.toJSONString(aggrService));
                if (!infoBaseService.updateById(serviceInfo)) {
                    throw new KqException(KqRespCode.BAD_REQUEST, "更新服务信息失败");
                }
                actionStatus.put(nodeUrl, KqGisServiceRespEntity.success(true));
            }
            return new ClusterResponse<>(nodeUrlList, actionStatus);
        } finally {
        }
    }
    
    /**
     * 获取所有共享服务
     * @return
     */
    public List<CommonServiceInfo> getCommonServices() {
        // Reads only the first page of up to 1000 CommonService records; any records beyond that
        // are not returned.
        List<String> serviceTypes = ListUtil.toList("CommonService");
        ServiceInfoParam param = new ServiceInfoParam().setServiceType(serviceTypes).setSize(1000);
        List<BaseServiceInfo> list = infoBaseService.query(param).getRecords();
        List<CommonServiceInfo> commons = ListUtil.toList();
        if (CollUtil.isNotEmpty(list)) {
            list.forEach(l -> {
                // The cast relies on the query returning CommonServiceInfo instances for this
                // service type.
                commons.add((CommonServiceInfo) l);
            });
        }
        return commons;
    }

    public List<BaseServiceInfo> getAllServices(String folderName, List<String> serviceTypes) {
        ServiceInfoParam param = new ServiceInfoParam()
            .setFolderName(folderName)
            .setServiceType(serviceTypes)
            .setNodeUrl(nodeBaseService.getUrlWithOnline(null));
        // Only services on online nodes are returned, because the online URL list is set as the
        // node filter.
        return infoBaseService.getKqServiceBy(param);
    }
    
    public List<ServiceInfoDTO> queryService(String folderName, List<String> serviceTypes, String serviceName, List<String> serviceTags,
            String orderField, String orderType, List<String> serverUrls) {
        // An empty or null server list is replaced by all online nodes, so the query never runs
        // without a node restriction.
        if (CollUtil.isEmpty(serverUrls)) {
            serverUrls = nodeBaseService.getUrlWithOnline(null);
        }
        ServiceInfoParam param = new ServiceInfoParam()
                .setFolderName(folderName)
                .setServiceType(serviceTypes)
                .setServiceName(serviceName)
                .setNodeUrl(serverUrls)
                .setServiceTag(serviceTags)
                .setSortBy(orderField + " " + orderType);
        return infoBaseService.queryWithPermission(param);
    }

    public IPage<ServiceInfoDTO> queryPageService(String serviceType, String serviceName, String serviceTag,
            String orderField, String orderType, Integer pageNum, Integer pageSize) {
        // A blank type or tag becomes null rather than a one-element list; unlike the other
        // overload, no node URL filter is set here.
        List<String> serviceTypes = StrUtil.isBlank(serviceType) ? null : ListUtil.toList(serviceType);
        List<String> serviceTags = StrUtil.isBlank(serviceTag) ? null : ListUtil.toList(serviceTag);
        ServiceInfoParam param = new ServiceInfoParam()
                .setServiceType(serviceTypes)
                .setServiceName(serviceName)
                .setServiceTag(serviceTags)
                .setSortBy(orderField + " " + orderType)
                .setIndex(pageNum).setSize(pageSize);
        return infoBaseService.queryPageWithPermission(param);
    }
    
    public IPage<ServiceInfoDTO> queryPageService(String folderName, List<String> serviceTypes, String serviceName, List<String> serviceTags,
            String orderField, String orderType, Integer pageNum, Integer pageSize, List<String> serverUrls) {
        // Same defaulting as queryService: with no server URLs given, the results are limited to
        // online nodes.
        if (CollUtil.isEmpty(serverUrls)) {
            serverUrls = nodeBaseService.getUrlWithOnline(null);
        }
        ServiceInfoParam param = new ServiceInfoParam()
                .setFolderName(folderName)
                .setServiceType(serviceTypes)
                .setServiceName(serviceName)
                .setNodeUrl(serverUrls)
                .setServiceTag(serviceTags)
                .setSortBy(orderField + " " + orderType)
                .setIndex(pageNum).setSize(pageSize);
        return infoBaseService.queryPageWithPermission(param);
    }
    
    /**
     * 服务名是否重复
     * @param serviceName
     * @return
     */
    public boolean isServiceNameExist(String serviceName, List<String> nodeAliases) {
        // Only records on online nodes matching the given aliases are counted, so a name used only
        // on offline nodes reports as not existing.
        List<String> serverNodeList = nodeBaseService.getUrlWithOnline(nodeAliases);
        return infoBaseService.count(serviceName, serverNodeList) > 0;
    }

    public List<KqServiceRegInfo> getNodeExporterInstances() {
        List<Service> services = kqConsulClient.queryByName("node-exporter");
        if (CollUtil.isEmpty(services)) {
            // Returns a new empty list when Consul has no node-exporter instances.
            return ListUtil.list(false);
        }
        List<KqServiceRegInfo> regInfos = parseServices(services);
        if (CollUtil.isEmpty(regInfos)) {
            return regInfos;
        }
        // parentId, instanceId and url are cleared on each returned entry.
        for (KqServiceRegInfo info : regInfos) {
            info.setParentId(null);
            info.setInstanceId(null);
            info.setIpAddress(info.getIpAddress());
            info.setUrl(null);
        }
        return regInfos;
    }

    public List<KqServiceRegInfo> parseServices(List<Service> services) {
        // With standAlone false, health is looked up in Consul for each instance and gateways are
        // filtered against the inner gateway URL.
        return parseServices(services, false);
    }

    /**
     * Converts Consul registrations to KqServiceRegInfo in input order and classifies them by
     * whether the instance id contains "api-gateway" or "gis-service". Gateway entries can be
     * dropped, and gis-service entries get a parent gateway id plus default cache path templates.
     * The parent comes from the last gateway kept earlier in the list, so the order of the input
     * matters.
     */
    public List<KqServiceRegInfo> parseServices(List<Service> services, boolean standAlone) {
        List<KqServiceRegInfo> list = ListUtil.toList();
        // Holds the id of the last gateway kept so far; it stays null until a gateway entry
        // appears before a gis-service entry.
        String gatewayNodeId = null;
        for (Service service: services) {
            KqServiceRegInfo info = new KqServiceRegInfo();
            info.setInstanceId(service.getId());
            info.setServiceName(service.getService());
            info.setIpAddress(service.getAddress());
            info.setPort(service.getPort());
            info.setTags(service.getTags());
            if (standAlone) {
                // In standalone mode Consul is not queried for health and every instance is marked
                // as passing.
                info.setHealth("passing");
            } else {
                info.setHealth(kqConsulClient.getInstanceHealthStatus(service.getId()));
            }
            Map<String, String> meta = service.getMeta();
            if (meta != null) {
                info.setServiceAlias(meta.get("service_alias"));
                // The gateway alias override applies only when meta is present; without meta the
                // alias is not set at all.
                if (service.getId().contains("api-gateway")) {
                    info.setServiceAlias("gateway");
                }
            }
            if (service.getId().contains("api-gateway")) {
                if (standAlone) {
                    info.setType(GlobalConstants.NODE_TYPE_API_GATEWAY);
                    gatewayNodeId = service.getId();
                } else {
                    String gwRegUrl = CommonUtil.getGatewayUrlByInner(true);
                    String ipAddr = info.getIpAddress();
                    if (!gwRegUrl.contains(ipAddr)) {
                        log.info("gateway regurl = {}, [SKIPPED {}] ", gwRegUrl, ipAddr);
                        continue;
                    }
                    info.setType(GlobalConstants.NODE_TYPE_API_GATEWAY);
                    gatewayNodeId = service.getId();
                }
            } else if (service.getId().contains("gis-service")) {
                info.setType(GlobalConstants.NODE_TYPE_GIS_SERVICE);
                if (StrUtil.isNotEmpty(gatewayNodeId)) {
                    info.setParentId(gatewayNodeId);
                } else {
                    // When no gateway has been seen yet in this list, the parent is the first
                    // "api-gateway" instance Consul returns, or null if it returns none.
                    List<Service> ss = kqConsulClient.queryByName("api-gateway", true);
                    info.setParentId(CollUtil.isEmpty(ss) ? null : ss.get(0).getId());
                }
                Map<String, Object> defaultCachePath = new HashMap<>();
                // Picks the separator that is not native to the platform so that the path ends up
                // using only the native one. On Windows, for example, '/' is the one replaced, so
                // "C:/srv/data/cache" becomes "C:\srv\data\cache".
                char separator = File.separatorChar == '/' ? '\\' : '/';
                // The root is the kq.service.srvspath property with "/data/cache" appended, made
                // absolute.
                String cachePath = FileUtil.getAbsolutePath(CommonUtil.getProperty("kq.service.srvspath") + "/data/cache");
                defaultCachePath.put("rootPath",  cachePath.replace(separator, File.separatorChar));
                // These entries start with the native separator and are meant to be appended to
                // rootPath; the brace placeholders are left unfilled here.
                defaultCachePath.put("hasFolderPath", File.separator + "{cacheFolderName}");
                defaultCachePath.put("defaultFolder", File.separator + "{ServiceName}_{yyyyMMddhhmmss}");
                defaultCachePath.put("KQSpatialDBPath", File.separator + "{ServiceName}_{yyyyMMddhhmmss}.kqdb");
                defaultCachePath.put("KQSpatialDBFolderNamePath", File.separator + "{cacheFolderName}.kqdb");
                info.setDefaultCachePath(defaultCachePath);
            }
            // The URL is built from IP and port for every entry that is kept, regardless of its
            // type.
            info.setUrl(CommonUtil.getUrl(info.getIpAddress(), info.getPort()));
            list.add(info);
        }
        return list;
    }

    public List<KqServiceRegInfo> getServiceRegInfo(String serviceName, String serviceAlias, String instanceId,
            String[] tags, String nodeType) {
        List<String> ts = ListUtil.toList(tags);
        // Consul results come first in the list; in lite mode the synthetic entries are appended
        // after them.
        List<Service> services = kqConsulClient.query(nodeType, instanceId, serviceName, serviceAlias, ts);
        if (CommonUtil.isLite()) {
            // A gateway entry is added unless only gis-service nodes are requested; a null
            // nodeType also gets one.
            if (!GlobalConstants.NODE_TYPE_GIS_SERVICE.toString().equals(nodeType)) {
                // 网关
               Service gateway = new Service();
               // 固定了网关端口
               gateway.setId("api-gateway-" + GlobalConstants.LOCAL_HOST + "." + 9800);
               gateway.setAddress(GlobalConstants.LOCAL_HOST);
               gateway.setPort(9800);
               gateway.setService("api-gateway");
               gateway.setTags(ListUtil.toList("kqms", "secure=false"));
               gateway.setMeta(MapUtil.of("service_alias", "gateway"));
               services.add(gateway);
            }
            // 如果当前用户在gis-service中注册过，那么保证能查询到
            ServiceNodeEntity entity = nodeBaseService.getById(ClusterServiceImpl.liteServiceNode.getId());
            // Auto-registration is attempted only inside a request context, where
            // RequestDataThreadLocalUtil holds data; afterwards the node is looked up again.
            if (entity == null && RequestDataThreadLocalUtil.get() != null) {
                SpringUtil.getBean(ClusterServiceImpl.class).autoRegisterGISNodeForLite();
                entity = nodeBaseService.getById(ClusterServiceImpl.liteServiceNode.getId());
            }
            if (entity != null) {
                Service gisService = new Service();
                // parseServices classifies by id, so this entry gets the gis-service type and
                // cache paths only if the node name contains "gis-service".
                gisService.setId(entity.getName());
                gisService.setAddress(entity.getHost());
                gisService.setPort(entity.getPort());
                gisService.setService("gis-service");
                gisService.setTags(ListUtil.toList(entity.getTag()));
                gisService.setMeta(MapUtil.of("service_alias", entity.getAlias()));
                services.add(gisService);
            }
        }
        // Lite mode parses as standalone, so every entry reports passing health and gateways skip
        // the inner-URL check.
        return parseServices(services, CommonUtil.isLite());
    }

    /**
     * 根据服务名称查询元数据
     * 
     * @param serviceName 服务名称
     * @param serviceType 服务类型(MapService、DataService)
     * @return
     */
    public JSONObject getServiceMateData(String serviceName, String serviceType, List<String> nodeAliases) {
        // The result always has "serviceinfo" and "getservicemetadata"; MapService adds
        // "getmetadata" and DataService adds "datasourceList". It fails early with
        // NODE_NOT_AVAILABLE when none of the given aliases is online, and with BAD_REQUEST when
        // no metadata exists.
        JSONObject result = new JSONObject();
        List<String> validServerList = nodeBaseService.getUrlWithOnline(nodeAliases);
        if (CollUtil.isEmpty(validServerList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        // Runs before the gisService calls below, which pass no node URI.
        CanarySupport.tagCurrentGisServiceName(serviceName);
        ServiceMetadata serviceMetaData = getservicesmetadata(serviceName);
        if (serviceMetaData == null) {
            throw new KqException(KqRespCode.BAD_REQUEST,
                    String.format("无法查到服务：[%s]的元数据信息，请检查服务数据！", serviceName));
        }
        JSONObject serviceInfo = getserviceinfo(serviceName, serviceMetaData.isCommonService());
        switch (serviceType) {
            case "MapService": {
                // A failure reading map metadata does not fail the request; it is replaced by a
                // lastError placeholder. DataService errors, by contrast, propagate to the caller.
                try {
                    result.put("getmetadata",
                            gisService.getMapMetadataByName(serviceName));
                } catch (Exception e) {
                    result.put("getmetadata", MapUtil.of("lastError", "未完全启动，请稍后再试..."));
                }
            }
                break;
            case "DataService":
                // NONE_URI is passed, the same value getServiceNodeUri returns when no node holds
                // the service.
                JSONArray datasource = dataService.getDatasource(serviceName,
                        CustomFeignClientConfig.LoadBalancerFeignClientEx.NONE_URI);
                Map<String, Object> datasourceList = MapUtil.of("datasources", datasource);
                // The map from MapUtil.of is a mutable HashMap, so the count can be added next to
                // the datasource array.
                datasourceList.put("datasourceCount", datasource.size());
                result.put("datasourceList", datasourceList);
                break;
            default:
                break;
        }

        result.put("serviceinfo", serviceInfo);
        result.put("getservicemetadata", serviceMetaData);
        return result;
    }

    /**
     * 根据服务名称查询服务元数据
     * 
     * @param serviceName 服务名称
     */
    private ServiceMetadata getservicesmetadata(String serviceName) {
        return gisService.getMetadataByName(serviceName);
    }

    /**
     * 根据服务名称查询服务信息
     * 
     * @param serviceName 服务名称
     * @param isCommonService 是否共享服务
     */
    private JSONObject getserviceinfo(String serviceName, Boolean isCommonService) {
        // Unboxes isCommonService, so a null value would throw NullPointerException here; when it
        // is true, the returned type is overwritten to COMMON_SERVICE.
        BaseServiceInfo entity = gisService.getByName(serviceName, isCommonService);
        if (isCommonService) {
            entity.setServiceType(ServiceType.COMMON_SERVICE);
        }
        // Serializes to JSON and parses it back to get a JSONObject view of the entity.
        return JSON.parseObject(JSON.toJSONString(entity));
    }
    
    public List<KqDataset> dataSetList(String serviceName, String datasourceName,
            String parentDataSetName, Boolean onlyPublish) {
        // Any node holding the service is used, whatever its status; the first one serves the
        // request, and an empty list is returned when there is none.
        List<String> allServiceNodes = getAllServiceNodes(serviceName);
        if (CollUtil.isEmpty(allServiceNodes)) {
            return ListUtil.list(false);
        }
        return dataService.getDataset(serviceName, datasourceName,
                parentDataSetName, onlyPublish,
                CommonUtil.getGISServerUri(allServiceNodes.get(0)));
    }
    
    public List<String> getGisServers() {
        return nodeBaseService.getUrlWithOnline(null);
    }
    
    /**
     * For each online node, lists the service records stored for that node. If a node has none but
     * the service exists elsewhere, a placeholder entry is added for that node using the first
     * record's name and id, with no status or alias. If the service has no records at all, the
     * result is empty.
     */
    public List<KqServiceLiteInfo> getServiceLiteInfoInOpNodes(String serviceName) {
        List<String> serverUrlList = nodeBaseService.getUrlWithOnline(null);
        if (CollUtil.isEmpty(serverUrlList)) {
            return ListUtil.empty();
        }
        ServiceInfoParam param = new ServiceInfoParam();
        param.setServiceName(serviceName);
        param.setNodeUrl(serverUrlList);
        List<ServiceInfoEntity> services = infoBaseService.getBy(param);
        List<KqServiceLiteInfo> result = new ArrayList<>();
        for (String serverUrl : serverUrlList) {
            int beginSize = result.size();
            for (ServiceInfoEntity info : services) {
                // Matching is by substring, so a record matches whenever its nodeUrl contains the
                // online URL.
                if (info.getNodeUrl().contains(serverUrl)) {
                    // Node entity ids are expected to equal the string form of the node URL's
                    // hashCode; the lookup depends on that rule.
                    String nodeId = String.valueOf(info.getNodeUrl().hashCode());
                    ServiceNodeEntity nodeEntity = nodeBaseService.getById(nodeId);
                    KqServiceLiteInfo kqServiceLiteInfo = new KqServiceLiteInfo();
                    kqServiceLiteInfo.setName(info.getName());
                    kqServiceLiteInfo.setAliasName(info.getAlias());
                    kqServiceLiteInfo.setAddr(nodeEntity.toUrl());
                    kqServiceLiteInfo.setIp(nodeEntity.getHost());
                    kqServiceLiteInfo.setPort(nodeEntity.getPort());
                    kqServiceLiteInfo.setStatus(info.getServiceStatus());
                    kqServiceLiteInfo.setNodeName(nodeEntity.getAlias());
                    kqServiceLiteInfo.setNodeTags(StrUtil.split(nodeEntity.getTag(), ','));
                    kqServiceLiteInfo.setResourceId(info.getId().intValue());
                    result.add(kqServiceLiteInfo);
                }
            }
            int endSize = result.size();
            // The placeholder is added only when this node contributed nothing and at least one
            // record exists on another node.
            if (beginSize == endSize && !services.isEmpty()) {
                // Takes the first node found for the URL.
                ServiceNodeEntity nodeEntity = nodeBaseService.getByUrls(ListUtil.toList(serverUrl)).get(0);
                ServiceInfoEntity info = services.get(0);
                KqServiceLiteInfo kqServiceLiteInfo = new KqServiceLiteInfo();
                kqServiceLiteInfo.setName(info.getName());
                kqServiceLiteInfo.setAddr(serverUrl);
                kqServiceLiteInfo.setIp(nodeEntity.getHost());
                kqServiceLiteInfo.setPort(nodeEntity.getPort());
                kqServiceLiteInfo.setNodeName(nodeEntity.getAlias());
                kqServiceLiteInfo.setNodeTags(StrUtil.split(nodeEntity.getTag(), ','));
                kqServiceLiteInfo.setResourceId(info.getId().intValue());
                result.add(kqServiceLiteInfo);
            }
        }
        return result;
    }
    
    public ClusterResponse<KqServerVersion> getKqgisServerVersion() {
        try {
            // Calls every online node once and records each node's version response under its URL;
            // it fails with NODE_NOT_AVAILABLE when no node is online.
            List<String> serverList = nodeBaseService.getUrlWithOnline(null);
            if (CollUtil.isEmpty(serverList)) {
                throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
            }
            ConcurrentHashMap<String, KqGisServiceRespEntity<KqServerVersion>> actionStatus
                    = new ConcurrentHashMap<>();
            for (String server: serverList) {
                actionStatus.put(server, CommonUtil.call(
                        () -> otherService.getVersion(CommonUtil.getGISServerUri(server))
                ));
            }
            return new ClusterResponse<>(serverList, actionStatus);
        } finally {
        }
    }
    
    /**
     * Each non-blank field adds a filter: id, name, description and params are matched with LIKE,
     * while type, progress and status are matched exactly. All filters are combined with AND.
     */
    public PageList<TaskEntity> getTaskManagerList(TaskDTO task) {
        try {
            QueryWrapper<TaskEntity> queryWrapper = new QueryWrapper<>();
            if (StrUtil.isNotBlank(task.getTaskId())) {
                queryWrapper.like("task_id", task.getTaskId());
            }
            if (StrUtil.isNotBlank(task.getTaskName())) {
                queryWrapper.like("task_name", task.getTaskName());
            }
            if (StrUtil.isNotBlank(task.getTaskDesc())) {
                queryWrapper.like("task_desc", task.getTaskDesc());
            }
            if (task.getTaskType() != null) {
                queryWrapper.eq("task_type", task.getTaskType());
            }
            if (StrUtil.isNotBlank(task.getTaskProgress())) {
                queryWrapper.eq("task_progress", task.getTaskProgress());
            }
            if (task.getTaskStatus() != null) {
                queryWrapper.eq("task_status", task.getTaskStatus());
            }
            if (StrUtil.isNotBlank(task.getTaskParams())) {
                queryWrapper.like("task_params", task.getTaskParams());
            }
            if (StrUtil.isNotBlank(task.getSearchParam())) {
                // The free-text search is wrapped in and(...), producing AND (task_id LIKE %s% OR
                // task_name LIKE %s% OR task_desc LIKE %s%) so the OR does not bypass the other
                // filters.
                queryWrapper.and(w -> w.like("task_id", task.getSearchParam())
                            .or().like("task_name", task.getSearchParam())
                            .or().like("task_desc", task.getSearchParam()));
            }
            queryWrapper.eq("is_deleted", 0);
            // Only non-deleted rows are loaded. All matching rows are read at once and then paged
            // in memory by PageList.
            List<TaskEntity> list = taskService.list(queryWrapper);
            PageList<TaskEntity> page = new PageList<TaskEntity>(
                    task.getPageNum().intValue(), task.getPageSize().intValue());
            if (CollUtil.isEmpty(list)) {
                return page.setRecords(ListUtil.toList());
            }
            return page.paging(list);
        } finally {
        }
    }
    
    public boolean addTask(TaskEntity taskVO) {
        // Type and status are always overwritten, whatever the caller sent.
        taskVO.setTaskType(1);
        taskVO.setTaskStatus(0);
        // Start, create and modify times are set to the current moment as text.
        taskVO.setStartTime(DateUtil.date().toString());
        taskVO.setCreateTime(DateUtil.date().toString());
        taskVO.setModifyTime(DateUtil.date().toString());
        taskService.save(taskVO);
        return true;
    }
    
    public JSONArray tasklist() {
        List<String> serverList = getGisServers();
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        // The worker list comes from the first online node only.
        return gisService.getTask("GET","getWorkerList", CommonUtil.getGISServerUri(serverList.get(0)));
    }
    
    public JSONObject getcacheinfo(String cacheMode, String storageInfo,
            String cachePath, List<String> nodeAliases) {
        try {
            List<String> serverList = nodeBaseService.getUrlWithOnline(nodeAliases);
            if (CollUtil.isEmpty(serverList)) {
                throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
            }
            // The URI is built from the raw node URL plus the GIS server context path, using the
            // first online node among the given aliases.
            return gisService.getCacheInfo(cacheMode, storageInfo, cachePath, URLUtil.toURI(serverList.get(0) + GlobalConstants.GIS_SERVER_CONTEXT_PATH));
        } finally {
        }
    }
    
    public Boolean testConnectTileDatasource(String storageInfo) {
        List<String> serverList = getGisServers();
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        // Uses the first online node, with the URI built the same way as in getcacheinfo.
        return gisService.testTileDatasourceConnect(storageInfo, URLUtil.toURI(serverList.get(0) + GlobalConstants.GIS_SERVER_CONTEXT_PATH));
    }
    
    public JSONArray getTiledCatalogNames(String storageInfo) {
        List<String> serverList = getGisServers();
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }
        return gisService.getTileCatalogName(storageInfo, URLUtil.toURI(serverList.get(0) + GlobalConstants.GIS_SERVER_CONTEXT_PATH));
    }

    /**
     * The checks run in order: node resolution, service lookup, a non-empty worker list, then the
     * distributed-cache flag; only after all pass is the cache started on the resolved node. The
     * worker list is read from the first online node, which can differ from the service's node.
     */
    public JSONObject startdistributecache(KqDistributecacheParams param) {
        //获取服务信息
        URI nodeUri = getServiceNodeUri(param.getServicename());
        BaseServiceInfo info = gisService.getByName(param.getServicename(), nodeUri);
        JSONArray array = tasklist();
        if (CollUtil.isEmpty(array)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "节点列表为空！");
        }
        // The service info must be an EntitySingleServiceInfo; other subtypes fail this cast.
        boolean supportDistributedCache = ((EntitySingleServiceInfo)info).isHasDistributedCache();
        if (!supportDistributedCache) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "此服务不支持分布式切图 supportDistributedCache: " + supportDistributedCache);
        }
        // Copies the threadNum value into the threadnum property before the request is sent.
        param.setThreadnum(param.getThreadNum());
        Object entity = gisService.startDistributeCache(param, nodeUri);
        return (JSONObject) JSON.toJSON(entity);
    }
    
    public JSONObject stopdistributecache(String servicename, Integer tileType) {
        // Sent to the same node that getServiceNodeUri picks when starting, as long as node states
        // have not changed in between.
        Object entity = gisService.stopDistributeCache(servicename, tileType,
                getServiceNodeUri(servicename));
        return (JSONObject) JSON.toJSON(entity);
    }
    
    public JSONObject querydistributecacheprogress(String servicename, Integer tileType) {
        String entity = gisService.getDistributeCacheStatus(servicename, tileType,
                getServiceNodeUri(servicename));
        // The progress comes back as a JSON string and is parsed into a JSONObject.
        return JSON.parseObject(entity);
    }
}
