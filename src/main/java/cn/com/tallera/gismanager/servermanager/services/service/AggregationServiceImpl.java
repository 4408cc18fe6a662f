/*
 * Manages aggregation service groups on a cluster of GIS server nodes by mapping node aliases to
 * the URLs of online nodes and running the remote aggrService call against each of them. Group
 * creation fans out through a parallel stream, group deletion loops sequentially, and sub-service
 * actions and getInfo run async tasks joined by a CountDownLatch. Each node's outcome is collected
 * into a ConcurrentHashMap keyed by node URL and wrapped in a ClusterResponse. After a change,
 * updateProperty re-reads the group from the node and stores its parsed JSON as the local
 * ServiceInfoEntity property. The caller's identity comes from the request-scoped token resolved
 * through the user center.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IAggrService;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.dto.AggrSubServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.KQServiceInfoParseUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.dynamic.datasource.annotation.DS;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 通过API调用GisServer相关聚合服务接口
 */
@Service
public class AggregationServiceImpl
{
    @Autowired
    UserCenterServiceImpl userCenterService;

    @Autowired
    KqHttpClient kqHttpClient;

    /**
     * Same type as infoBaseService; the methods below use both fields for the same service-record
     * lookups.
     */
    @Autowired
    ServiceInfoService serviceInfoService;

    @Autowired
    ResourcePermissionService resourcePermissionService;

    @Autowired
    ServiceNodeService nodeBaseService;

    @Autowired
    ServiceFolderService folderBaseService;

    @Autowired
    ServiceInfoService infoBaseService;

    @Autowired
    ServerMappingService serverMappingService;

    /**
     * Performs the remote aggregation calls, each addressed by an array of GIS server URIs.
     */
    @Autowired
    IAggrService aggrService;

    /**
     * 在参数params对应的服务目录下添加服务组
     **/
    public ClusterResponse<String> addservicegroup(KqServiceDeployParams params, List<String> nodeAliases, List<String> serviceTags) {
        // Needs request thread data to be set for the current thread; the token it carries
        // identifies the owner written into params.
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        JSONObject userInfo = userCenterService.getByToken(uaToken);

        // Mutates the caller's params object, so the owner fields stay set on it after the call
        // returns.
        params.setOwner(userInfo.getString("cname"));
        params.setOwnerLoginName(userInfo.getString("cloginName"));

        String serviceGroupName = params.getServicename();
        // The alias defaults to the bare service name, taken before any folder prefix is added.
        if (StrUtil.isEmpty(params.getAliasname())) {
            params.setAliasname(serviceGroupName);
        }
        // For example, folder "roads" and service "city" give the name "roads.city", while a blank
        // folder or "{root}" leaves "city".
        if (StrUtil.isNotBlank(params.getFoldername()) && !"{root}".equals(params.getFoldername())) {
            serviceGroupName = params.getFoldername() + "." + serviceGroupName;
        }
        params.setName(serviceGroupName);
        params.setUaToken(uaToken);
        // Returns null rather than an empty response when no listed node is online, so callers
        // must check for null.
        List<String> onlineNodeUrls = nodeBaseService.getUrlWithOnline(nodeAliases);
        if (CollUtil.isEmpty(onlineNodeUrls)) {
            return null;
        }
        ConcurrentHashMap<String, KqGisServiceRespEntity<String>> actionStatus = new ConcurrentHashMap<>();
        // Nodes are handled concurrently, which is why the status map is a ConcurrentHashMap.
        onlineNodeUrls.parallelStream().forEach(nodeUrl -> {
                    try {
                        // 通过代理调用，使数据源与事务注解生效
                        String response = SpringUtil.getBean(this.getClass()).add(params, serviceTags, nodeUrl);
                        ServiceInfoEntity entity = new ServiceInfoEntity();
                        entity.setName(params.fullServiceName());
                        entity.setAlias(params.getAliasname());
                        entity.setDescription(params.getDescription());
                        entity.setServiceType("AggrService");
                        entity.setOwner(params.getOwnerLoginName());
                        if (params.getCid() != null) {
                            entity.setCid(Integer.valueOf(params.getCid()));
                        }
                        // A null folder falls back to "{root}", and folderId stays unset when the
                        // lookup finds nothing.
                        String folderName = params.getFoldername() != null ? params.getFoldername() : "{root}";
                        Integer folderId = folderBaseService.getRootIdBy(folderName);
                        if (folderId != null) {
                            entity.setFolderId(folderId);
                        }
                        entity.setServiceTag(CollUtil.join(serviceTags, ","));
                        entity.setNodeUrl(nodeUrl);
                        entity.setServiceStatus("noState");

                        // The record is saved first because updateProperty updates that same row
                        // by group name and node URL.
                        infoBaseService.save(entity);
                        updateProperty(params.fullServiceName(), nodeUrl);
                        actionStatus.put(nodeUrl, KqGisServiceRespEntity.success(response));
                    } catch (KqException e) {
                        actionStatus.put(nodeUrl, KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage()));
                    }
                }
        );
        return new ClusterResponse<>(onlineNodeUrls, actionStatus);
    }

    /**
     * The datasource switch and the suspended transaction apply only when this is called through
     * the Spring proxy, as addservicegroup does.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @DS("slave_aggregation")
    public String add(KqServiceDeployParams params, List<String> serviceTags, String nodeUrl) {
        return aggrService.add(params, serviceTags, new URI[]{CommonUtil.getGISServerUri(nodeUrl)});
    }

    /**
     * 向服务组中添加子服务
     **/
    @SneakyThrows
    public KqRespEntity<String> addservice(String serviceGroup, String serviceUrl, String aliasName, String description, String metersperdegree, String serviceToken) {
        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        JSONObject userInfo = userCenterService.getByToken(uaToken);
        String cname = userInfo.getString("cname");
        String cloginName = userInfo.getString("cloginName");
        // The token is appended to the URL below, so a URL that already carries ua_token is
        // rejected up front.
        if (StrUtil.isNotEmpty(serviceUrl) && serviceUrl.contains("ua_token")) {
            return KqRespEntity.badRequest("服务地址中不能包含ua_token参数");
        }
        // With a token, the token must be valid and the sub-service must answer 200 when fetched
        // with it; a non-200 reply reports the remote "msg" field, and any thrown exception is
        // reported as lacking token permission.
        if (StrUtil.isNotBlank(serviceToken)) {
            boolean flag = userCenterService.isTokenValid(serviceToken);
            if (!flag) {
                return KqRespEntity.badRequest("service_token invaid!");
            } else {
                try {
                    HttpResponse response = kqHttpClient.get(serviceUrl + "?ua_token=" + serviceToken);
                    // A null response counts as reachable and falls through to the deploy step.
                    if (response != null && response.getStatus() != 200) {
                        JSONObject jsonObject = JSON.parseObject(response.body());
                        return KqRespEntity.badRequest(jsonObject != null ? jsonObject.getString("msg") : "子服务无法访问！");
                    }
                } catch (Exception e) {
                    return KqRespEntity.badRequest("服务令牌无权限");
                }
            }
        } else {
            // Without a token, ArcGIS REST URLs skip the local checks, and any other URL must name
            // a locally registered service that grants Anonymous permission.
            if (!serviceUrl.contains("/arcgis/rest/services/")) {
                String serviceName = CommonUtil.getServiceNameFromUrl(serviceUrl);
                if (StrUtil.isBlank(serviceName)) {
                    return KqRespEntity.badRequest(String.format("%s illegal!", serviceUrl));
                }
                // Only the first hyphen is turned into a dot, e.g. "roads-city" becomes
                // "roads.city", so the name matches the folder-prefixed form stored locally.
                serviceName = serviceName.replaceFirst("-", ".");
                List<ServiceInfoEntity> groups = serviceInfoService.getBy(serviceGroup);
                if (groups.isEmpty()) {
                    return KqRespEntity.badRequest(String.format("%s not exist!", serviceGroup));
                }
                // The node of the group's first stored record is used to look up the sub-service.
                String nodeurl = groups.get(0).getNodeUrl();
                ServiceInfoEntity serviceInfo = serviceInfoService.getBy(serviceName, nodeurl);
                if (serviceInfo == null) {
                    return KqRespEntity.badRequest(String.format("%s not exist!", serviceName));
                }
                List<ResourcePermissionEntity> resourcePermissions = resourcePermissionService.getBy(serviceInfo.getResourceId().intValue(), "Anonymous");
                if (CollUtil.isEmpty(resourcePermissions)) {
                    // A missing anonymous permission is raised as a KqException instead of being
                    // returned as a bad request.
                    throw new KqException(KqRespCode.NO_ANONYMOUS_PERMISSION, serviceName);
                }
            }
        }

        // A fresh params object carrying only the caller's owner data and token is passed to the
        // remote call.
        KqServiceDeployParams params = new KqServiceDeployParams();
        params.setOwner(cname);
        params.setOwnerLoginName(cloginName);
        params.setUaToken(uaToken);

        // A null alias list selects every online node.
        List<String> nodeUrls = nodeBaseService.getUrlWithOnline(null);
        // doAction appends the GIS server context path to each node URL before building the URI,
        // and CommonUtil.call turns each call into that node's response entity.
        ClusterResponse<AggrServiceInfo> response =
                doAction(nodeUrls, serverUri -> CommonUtil.call(() -> aggrService.addSubService(serviceGroup, serviceUrl, aliasName, description, metersperdegree, serviceToken, params, new URI[]{URLUtil.toURI(serverUri)})));
        // The stored property is refreshed on every node, whether its action succeeded or failed.
        for (String nodeUrl : nodeUrls) {
            updateProperty(serviceGroup, nodeUrl);
        }
        // Collapses the per-node results into a single response for the API caller.
        return BaseController.processClusterResponse(response);
    }

    /**
     * 停止服务组中的子服务
     **/
    @SneakyThrows
    public ClusterResponse<Boolean> pauseservice(String serviceGroup, String serviceGuid, String[] nodes) {
        KqServiceDeployParams params = new KqServiceDeployParams();
        // Limited to online nodes that already hold a record of this group.
        List<String> nodeUrls = getGroupNodeUrls(serviceGroup, nodes);
        ClusterResponse<Boolean> response = doAction(nodeUrls, serverUri -> CommonUtil.call(() -> aggrService.stopSubService(serviceGroup, serviceGuid, params, new URI[]{URLUtil.toURI(serverUri)})));
        for (String nodeUrl : nodeUrls) {
            updateProperty(serviceGroup, nodeUrl);
        }
        return response;
    }

    /**
     * 启动服务组中的子服务
     **/
    @SneakyThrows
    public ClusterResponse<Boolean> resumeservice(String serviceGroup, String serviceGuid, String[] nodes) {
        KqServiceDeployParams params = new KqServiceDeployParams();
        List<String> nodeUrls = getGroupNodeUrls(serviceGroup, nodes);
        ClusterResponse<Boolean> response = doAction(nodeUrls, serverUri -> CommonUtil.call(() ->
                aggrService.startSubService(serviceGroup, serviceGuid, params, new URI[]{URLUtil.toURI(serverUri)})));
        for (String nodeUrl : nodeUrls) {
            updateProperty(serviceGroup, nodeUrl);
        }
        return response;
    }

    /**
     * 删除服务组中的子服务
     **/
    @SneakyThrows
    public ClusterResponse<Boolean> deleteservice(String serviceGroup, String serviceGuid, String[] nodes) {
        List<String> nodeUrls = getGroupNodeUrls(serviceGroup, nodes);
        // No node hosts the group, so null is returned.
        if (CollUtil.isEmpty(nodeUrls)) {
            return null;
        }

        ClusterResponse<Boolean> response = doAction(nodeUrls, serverUri -> CommonUtil.call(() -> aggrService.deleteSubService(serviceGroup, serviceGuid, new URI[]{URLUtil.toURI(serverUri)})));
        for (String nodeUrl : nodeUrls) {
            updateProperty(serviceGroup, nodeUrl);
        }
        return response;
    }

    /**
     * 删除服务组
     **/
    public ClusterResponse<Boolean> deleteservicegroup(String serviceGroupName, List<String> nodeAliases) {
        List<String> serverList = nodeBaseService.getUrlWithOnline(nodeAliases);

        if (CollUtil.isEmpty(serverList)) {
            return null;
        }
        ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();
        // Nodes are processed one at a time here, unlike the concurrent fan-out used elsewhere.
        for (String nodeUrl : serverList) {
            ServiceInfoEntity serviceInfo = infoBaseService.getBy(serviceGroupName, nodeUrl);
            // 该节点上没有该服务组
            if (serviceInfo == null) {
                // A skipped node stays in serverList but gets no entry in the status map.
                continue;
            }
            String property = serviceInfo.getProperty();
            // The remote group guid is read from the property JSON stored by updateProperty.
            String guid = JSONUtil.parseObj(property).getStr("guid");
            try {
                Boolean response = aggrService.delete(guid, serviceGroupName, true, new URI[]{CommonUtil.getGISServerUri(nodeUrl)});

                // The local record is removed only after the remote delete returns without a
                // KqException.
                infoBaseService.removeById(serviceInfo.getId());
                actionStatus.put(nodeUrl, KqGisServiceRespEntity.success(response));
            } catch (KqException e) {
                actionStatus.put(nodeUrl, KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), false));
            }
        }
        return new ClusterResponse<>(serverList, actionStatus);
    }

    /**
     * 获取服务目录下所有服务组列表
     **/
    public List<AggrServiceInfo> getServiceGroupList(String nodeAliases) {
        // Aliases arrive comma-separated and are split before lookup; only the first online node
        // is queried.
        List<String> onlineNodeUrls = nodeBaseService.getUrlWithOnline(StrUtil.split(nodeAliases, ','));
        if (CollUtil.isEmpty(onlineNodeUrls)) {
            return null;
        }
        String nodeUrl = onlineNodeUrls.get(0);
        return aggrService.get(new URI[]{CommonUtil.getGISServerUri(nodeUrl)});
    }

    /**
     * 获取指定服务组或指定服务的所有信息
     **/
    @SneakyThrows
    public Map<String, JSONObject> getInfo(String servicegroup, String serviceGuid, List<String> nodeAliases) {

        List<String> onlineNodeUrls = nodeBaseService.getUrlWithOnline(nodeAliases);
        if (CollUtil.isEmpty(onlineNodeUrls)) {
            return null;
        }

        Map<String, AggrServiceInfo> actionStatus = new ConcurrentHashMap<>();
        // The latch counts one per node, and each task counts down in finally, so a failing node
        // cannot block await.
        CountDownLatch latch = new CountDownLatch(onlineNodeUrls.size());
        for (String server : onlineNodeUrls) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                        try {
                            actionStatus.put(server, aggrService.getByName(servicegroup, new URI[]{CommonUtil.getGISServerUri(server)}));
                        } catch (KqException e) {
                            // 查询失败的节点不计入结果
                        } finally {
                            latch.countDown();
                        }
                    })
            );
        }
        // Blocks with no timeout until every node task has finished.
        latch.await();

        Map<String, JSONObject> res = new ConcurrentHashMap<>();
        for (Map.Entry<String, AggrServiceInfo> entry : actionStatus.entrySet()) {
            // With a guid, a node contributes only a sub-service whose guid matches ignoring case;
            // a node with no match is left out, and a later match on the same node overwrites an
            // earlier one.
            if (StrUtil.isNotEmpty(serviceGuid)) {
                List<AggrSubServiceInfo> subServices = entry.getValue().getServices();
                for (AggrSubServiceInfo sub : subServices) {
                    if (serviceGuid.equalsIgnoreCase(sub.getGuid())) {
                        res.put(entry.getKey(), (JSONObject) JSON.toJSON(sub));
                    }
                }
            } else {
                res.put(entry.getKey(), (JSONObject) JSON.toJSON(entry.getValue()));
            }
        }
        return res;
    }

    /**
     * 服务组所在的节点中, 别名为 nodes 的在线节点 (nodes 为空时为全部在线节点)
     **/
    private List<String> getGroupNodeUrls(String serviceGroup, String[] nodes) {
        List<String> onlineNodeUrls = nodeBaseService.getUrlWithOnline(ListUtil.toList(nodes));
        // An empty or null result from the online lookup is returned as is, skipping the record
        // query.
        return CollUtil.isEmpty(onlineNodeUrls) ? onlineNodeUrls : infoBaseService.getNodeUrlBy(serviceGroup, null, null, onlineNodeUrls);
    }

    private void updateProperty(String serviceGroup, String nodeUrl) {
        AggrServiceInfo info = getAggrServiceInfo(serviceGroup, nodeUrl);
        // Nothing is stored when the remote lookup failed and returned null.
        if (info != null) {
            String property = KQServiceInfoParseUtil.parse(JSONObject.toJSONString(info));
            infoBaseService.updateBy(serviceGroup, nodeUrl, property);
        }
    }

    public AggrServiceInfo getAggrServiceInfo(String serviceGroup, String nodeUrl) {
        try {
            AggrServiceInfo info = aggrService.getByName(serviceGroup, new URI[]{CommonUtil.getGISServerUri(nodeUrl)});
            info.setServiceType(ServiceType.AGGR_SERVICE);
            // Alias and description keep only their first comma-separated part, e.g.
            // "Roads,Streets" becomes "Roads".
            if (StrUtil.isNotEmpty(info.getAlias()) && info.getAlias().contains(",")) {
                info.setAlias(info.getAlias().split(",")[0]);
            }
            if (StrUtil.isNotEmpty(info.getDescription()) && info.getDescription().contains(",")) {
                info.setDescription(info.getDescription().split(",")[0]);
            }
            // The setter returns the same info object, which is returned flagged as an aggregation
            // group.
            return info.setAggrServiceGroup(true);
        } catch (KqException e) {
            // A KqException from the node means the group could not be read there, so null is
            // returned.
            return null;
        }
    }

    /**
     * Returns null for an empty server list; otherwise it waits for all per-node tasks to finish.
     */
    private <T> ClusterResponse<T> doAction(List<String> serverList, Function<String, KqGisServiceRespEntity<T>> action) throws InterruptedException {
        if (CollUtil.isEmpty(serverList)) {
            return null;
        }

        ConcurrentHashMap<String, KqGisServiceRespEntity<T>> actionStatus = new ConcurrentHashMap<>();
        CountDownLatch latch = new CountDownLatch(serverList.size());

        for (String server : serverList) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                        // The status map is keyed by the bare node URL, while the action receives
                        // the URL with the context path appended.
                        actionStatus.put(server, action.apply(server + GlobalConstants.GIS_SERVER_CONTEXT_PATH));
                        latch.countDown();
                    })
            );
        }

        latch.await();
        return new ClusterResponse<>(serverList, actionStatus);
    }
}
