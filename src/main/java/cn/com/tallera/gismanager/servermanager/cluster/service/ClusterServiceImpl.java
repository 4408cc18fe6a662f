/*
 * Registers GIS service nodes in Consul and in the node table, then imports the services each node
 * already hosts into the local folder, service and permission tables. In lite mode,
 * interceptHandle watches the admin login and calls autoRegisterGISNodeForLite, which saves a
 * fixed in-memory localhost node and imports its services using the token placed in the request
 * thread-local. In other modes registerGisService checks that the alias is free and health-checks
 * the node, then registers gis-service, data-store and node-exporter instances in Consul and may
 * import existing services. The static sysAdminUserName is shared across requests; the admin-add
 * route records it, and only a later login with that name triggers lite registration.
 */
package cn.com.tallera.gismanager.servermanager.cluster.service;

import cn.com.tallera.basic.gisservice.IAggrService;
import cn.com.tallera.basic.gisservice.IFileService;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.gisservice.IOtherService;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolderService;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.com.tallera.gismanager.servermanager.services.service.AggregationServiceImpl;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.com.tallera.gismanager.servermanager.services.service.ServerMappingService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.ecwid.consul.v1.agent.model.NewService;

import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 集群服务
 */
@Service
public class ClusterServiceImpl {
    
    private static final Logger log = LoggerFactory.getLogger(ClusterServiceImpl.class);

    
    /**
     * for lite节点的服务注册信息
     */
    public static final ServiceNodeEntity liteServiceNode;

    /**
     * for lite，系统管理员的用户名
     */
    private static String sysAdminUserName = "";
    /**
     * Both route paths are compared with the intercepted subUri ignoring case, so a different
     * letter case still matches.
     */
    private static final String sysAdminUserLoginUri = "/kqgis-uims-auth-server/login";
    private static final String sysAdminUserAddUri = "/kqgis-uims-auth-server/user/add/sysAdminUser";

    /**
     * 构造用于在内存中的 clusterNodeInfo for lite节点
     */
    static {
        // The lite node is fixed to LOCAL_HOST, port 8699 and no TLS; its id comes from toId(), so
        // the getById lookup in interceptHandle finds the same row once it has been saved.
        liteServiceNode = new ServiceNodeEntity().setTls(false).setHost(GlobalConstants.LOCAL_HOST).setPort(8699);
        // The name follows the "gis-service-{host}.{port}" pattern, the same form
        // doRegisterGisServiceInstance uses for Consul ids.
        liteServiceNode.setName("gis-service-" + liteServiceNode.getHost() + "." + liteServiceNode.getPort())
                .setAlias(GlobalConstants.LOCAL_HOST_ALIAS).setTag("secure=false").setId(liteServiceNode.toId());
    }
    
    @Autowired
    KqHttpClient kqHttpClient;

    @Autowired
    KqConsulClient kqConsulClient;

    @Autowired
    GISManagerService gisManagerService;

    @Autowired
    ServerMappingService serverMappingService;

    @Autowired
    IOtherService otherService;

    @Autowired
    IGISService gisService;

    @Autowired
    IAggrService aggrService;

    @Autowired
    IFileService fileService;

    @Autowired
    AggregationServiceImpl aggregationService;

    @Autowired
    UserCenterServiceImpl userCenterService;

    @Autowired
    ServiceNodeService nodeBaseService;

    @Autowired
    ServiceInfoService infoBaseService;

    @Autowired
    ResourceService resourceService;

    @Autowired
    ServiceFolderService folderBaseService;

    @Autowired
    ServiceTypeService serviceTypeService;


    /** 登录成功后, 检测是否需要注册 lite 节点服务
     * @param request
     * @param response
     * @param routeInfo
     * @param stringBody
     */
    public void interceptHandle(HttpServletRequest request, HttpServletResponse response, JSONObject routeInfo, String stringBody) {

        // routeInfo must carry intercept.subUri; the value is read through toString, so it has to
        // be present.
        String subUri = routeInfo.getByPath("intercept.subUri").toString();
        if (sysAdminUserLoginUri.equalsIgnoreCase(subUri)) {

            // Only a login whose username equals the name recorded from the admin-add route goes
            // on; every other login passes through untouched.
            if (sysAdminUserName.equals(request.getParameter("username"))) {
                // lite节点已注册时跳过
                if (nodeBaseService.getById(liteServiceNode.getId()) != null) {
                    // Returning here makes lite registration run once: later admin logins find the
                    // saved node row and do nothing.
                    return;
                }
                // stringBody is parsed as JSON that must hold the token under data.ua_token and
                // the user id under data.userinfo.id.
                JSONObject userInfo = JSONUtil.parseObj(stringBody);
                // A missing path yields the text "null" rather than throwing.
                String token = String.valueOf(userInfo.getByPath("data.ua_token"));
                String userId = String.valueOf(userInfo.getByPath("data.userinfo.id"));
                // autoRegisterGISNodeForLite reads the token back through
                // RequestDataThreadLocalUtil.get(), so the thread data has to be set before that
                // call.
                RequestDataThreadLocalUtil.set(new KqThreadData(userId, token, "", "", null));
                // 注册gis-service节点
                autoRegisterGISNodeForLite();
            }

        } else if (sysAdminUserAddUri.equalsIgnoreCase(subUri)) {
            // 记录系统管理员用户名
            sysAdminUserName = StrUtil.nullToEmpty(request.getParameter("cloginName"));
        }

    }

    /**
     * 自动注册本地 lite 节点服务
     */
    public boolean autoRegisterGISNodeForLite() {
        // 微服务不使用
        if (CommonUtil.isMicroservice()) {
            // In microservice mode nothing is saved or imported, yet true is reported as success.
            return true;
        }

        if (!nodeBaseService.saveOrUpdate(liteServiceNode)) {
            // If the node row cannot be saved, the method stops before any service import or
            // mapping call.
            return false;
        }

        // 注册用户服务
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        // The token is taken from the current thread data, so callers must have set it
        // (interceptHandle does) before this point; the import below then runs with owner "root".
        this.serverMappingService.registerCommonService();

        // 注册gis-service
        this.autoRegisterExistService(liteServiceNode.toUrl(), "root", uaToken);

        // The result is discarded; registerGisService makes the same call at its end, so both
        // registration paths finish by calling it.
        this.serviceTypeService.getUserServiceType();

        return true;

    }

    /** 注册 gis-service 实例到 Consul
     * @param nodeAliases
     * @param ipAddress
     * @param port
     * @param autoReg
     * @param ownerLoginName
     * @param tags
     * @param isForceReg
     * @param serverTypeId
     */
    public void registerGisService(String nodeAliases, String ipAddress, int port, boolean autoReg, String ownerLoginName, String[] tags, boolean isForceReg, String serverTypeId) {

        // lite 模式下只注册本地节点
        if (CommonUtil.isLite()) {
            // Lite mode ignores every argument and only registers the fixed local node.
            autoRegisterGISNodeForLite();
            return;
        }

        // 非强制注册模式时, 检查节点别名是否冲突
        if (!isForceReg) {
            // Unless registration is forced, an alias already known to Consul rejects the request
            // before any health check or registration happens.
            boolean existFlag = kqConsulClient.isNodeAliasExists(nodeAliases);
            if (existFlag) {
                throw new KqException(KqRespCode.SERVICE_ALIAS_EXIST);
            }
        }

        // 注册 gis-service实例
        KqServerInfo serverInfo = registerGisServiceInstance(nodeAliases, ipAddress,  port, autoReg, ownerLoginName, tags, isForceReg);

        // 注册 DataStore
        registerDataStoreInstance((ipAddress.startsWith("https://") ? "https://" : "") + serverInfo.getHost(), serverInfo.getPort());

        // 注册 Node Exporter
        registerNodeExporterInstance( serverInfo.toUrl(), nodeAliases );

        this.serviceTypeService.getUserServiceType();

        // The calling request thread is held for two seconds before returning.
        ThreadUtil.sleep(2000);

    }

    /**
     * 为在线节点自动注册已有服务, 所有者为空时使用 root
     * @param nodeAliases
     * @param ownerLoginName
     * @param uaToken
     */
    public void autoRegisterExistService(List<String> nodeAliases, String ownerLoginName, String uaToken) {

        // 目标用户
        if (StrUtil.isBlank(ownerLoginName)) {
            // A blank owner, including null, falls back to "root"; that owner then receives the
            // permissions.
            ownerLoginName = "root";
        }

        // Only nodes that are currently online are imported; nodeAliases narrows the set, and
        // preCheck passes null to get all online nodes.
        List<String> onlineNodeUrls = this.nodeBaseService.getUrlWithOnline(nodeAliases);
        log.info("onlineNode size is {}", onlineNodeUrls.size());
        // Each node is handled in turn with no catch, so an exception on one node stops the import
        // for the nodes after it.
        for (String nodeUrl : onlineNodeUrls) {
            autoRegisterExistService(nodeUrl, ownerLoginName, uaToken);
        }

    }

    /**
     * Lists every registered gis-service node as JSON and marks with isExist whether filePath
     * exists on that node.
     */
    public List<com.alibaba.fastjson.JSONObject> getServiceRegInfoByPath(String filePath) {
        List<KqServiceRegInfo> serviceRegInfo = gisManagerService.getServiceRegInfo(null, null, null, null,
                GlobalConstants.NODE_TYPE_GIS_SERVICE.toString());

        // 所有节点注册服务
        List<com.alibaba.fastjson.JSONObject> data = ListUtil.toList();

        // With no registered nodes the result is an empty list rather than null.
        if (CollUtil.isEmpty(serviceRegInfo)) return data;


        serviceRegInfo.forEach(kqServiceRegInfo -> {
            com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) com.alibaba.fastjson.JSONObject.toJSON(kqServiceRegInfo);
            String server = CommonUtil.getUrl(kqServiceRegInfo.getIpAddress(), kqServiceRegInfo.getPort());

            try{
                // Only a KqException is turned into isExist=false plus an errorMsg naming the node
                // alias; any other exception escapes and aborts the whole list.
                boolean exist = this.fileService.exist(filePath, CommonUtil.getGISServerUri(server));
                jsonObject.put("isExist", exist);
            }
            catch (KqException e) {
                jsonObject.put("isExist", false);
                jsonObject.put("errorMsg", String.format("node [%s], %s", kqServiceRegInfo.getServiceAlias(), e.getMessage()));
            }

            data.add(jsonObject);
        });

        return data;
    }

    /**
     * 注册 DataStore 到 Consul
     *
     * @param ipAddress
     * @param port
     */
    private void registerDataStoreInstance(String ipAddress, int port) {

        KqServerInfo gisServerInfo = new KqServerInfo(ipAddress, port, ipAddress.startsWith("https://"));
        String serviceHost = gisServerInfo.getHost();
        int servicePort = gisServerInfo.getPort();
        String serviceName = "data-store";

        //设置新的注册服务
        NewService newService = new NewService();
        // The instance id takes the form "data-store-{host}.{port}" and uses the port passed in.
        newService.setId(serviceName + "-" + serviceHost + "." + port);
        newService.setName(serviceName);
        newService.setAddress(serviceHost);
        newService.setPort(servicePort);

        //设置tag, 非 https 时标记 secure=false
        List<String> serviceTags = ListUtil.toList();
        if (!gisServerInfo.isTls()) {
            serviceTags.add("secure=false");
        }
        newService.setTags(serviceTags);

        // Consul checks the same /mnt/health endpoint under the GIS server context path that
        // checkGisServiceNode probes.
        String checkUrl = String.format("%s%s%s", gisServerInfo.toUrl(), GlobalConstants.GIS_SERVER_CONTEXT_PATH,
                "/mnt/health");

        //注册服务
        kqConsulClient.registerService(newService, checkUrl, false);

    }



    /**
     * 注册 gis-service 到 Consul
     * @param nodeAliases
     * @param ip
     * @param port
     * @param autoReg
     * @param ownerLoginName
     * @param tags
     * @param isForceReg
     * @return 探测到的 gis-service 地址
     */
    private KqServerInfo registerGisServiceInstance(String nodeAliases, String ip, int port, boolean autoReg, String ownerLoginName, String[] tags, boolean isForceReg) {

        // gis节点连接参数（用户输入）
        KqServerInfo input = new KqServerInfo(ip, port, ip.startsWith("https://"));

        // 注册前检查
        KqServerInfo checked = preCheck(input, isForceReg);

        // doRegisterGisServiceInstance may add "secure=false" to this list, so it must be
        // modifiable, and the tag column saved below then includes that added tag.
        List<String> serviceTags = ListUtil.toList(tags);
        NewService newService = doRegisterGisServiceInstance(checked, input, serviceTags, nodeAliases);

        // 保存到 DB
        ServiceNodeEntity entity = new ServiceNodeEntity();
        // The row id is the hash code of the user-entered URL, so registering the same entered
        // address again updates that row; host and port, however, come from the address the node
        // reported.
        entity.setId(String.valueOf(input.toUrl().hashCode()));
        entity.setHost(checked.getHost());
        entity.setPort(checked.getPort());
        entity.setAlias(nodeAliases);
        // The stored name is the Consul instance id, which ties the database row to the Consul
        // registration.
        entity.setName(newService.getId());
        entity.setTag(StrUtil.join(",", serviceTags));
        entity.setTls(input.isTls());

        // saveOrUpdate's result decides whether the existing services are imported below.
        boolean saved = nodeBaseService.saveOrUpdate(entity);

        // autoReg初始化checked服务
        if (autoReg) {
            log.info("### service autoReg enabled");
            // The token is read from the thread data only when autoReg is on, so that data must be
            // set for such calls.
            String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
            if (saved) autoRegisterExistService(entity.toUrl(), ownerLoginName, uaToken);
        }

        // Mapping registration is tried up to 30 times, waiting one second before each try and
        // stopping at the first success; after 30 failures it only logs the errors, so the method
        // still returns normally after about 30 seconds.
        int i = 0;
        while(i < 30) {
            try {
                Thread.sleep(1000);
                this.serverMappingService.registerCommonService(entity.toUrl());
                break;
            }
            catch (Exception e) {
                log.error(e.getMessage());
            }
            i++;
        }

        return checked;

    }

    /**
     * 注册前检查, 1:校验gis服务是否可用, 2:校验待注册节点的IP是否正确
     *
     * @param isForceReg 强制注册
     * @return 返回节点地址解析结果
     */
    private KqServerInfo preCheck(final KqServerInfo gisServerInfoByUserInput, boolean isForceReg) {
        // 检查 gis-service 服务
        String addr = gisServerInfoByUserInput.toUrl();
        // The entered address must pass both health probes before the node is asked for its own
        // registration address.
        checkGisServiceNode(addr);

        // 用 gis-service 返回的地址信息
        URI uri = CommonUtil.getGISServerUri(addr);
        // From here on the address the node reports about itself is used, not the one the user
        // typed.
        KqServerInfo entity = otherService.getRegAddress(uri);

        // 网关地址不应为回环地址
        String gateway = CommonUtil.getGatewayUrlByInner(true);
        log.info("gateway: {}", gateway);
        // A blank gateway URL rejects the registration as a bad request.
        if (StrUtil.isBlank(gateway)) {
            throw new KqException(KqRespCode.BAD_REQUEST);
        }

        if (gateway.contains("127.0.0.1") || gateway.contains("localhost")) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "绑定节点时，页面地址栏不能为127.0.0.1或localhost，应当填固定ip");
        }

        // If the node answers false for this gateway, registration fails with NODE_REGISTERED.
        if (!otherService.exist(gateway, uri)) {
            throw new KqException(KqRespCode.NODE_REGISTERED);
        }

        // 强制注册时跳过重复检查
        if (isForceReg) {
            // Forced registration skips the duplicate check and reuses whatever address the node
            // reported.
            return entity;
        }

        // 检查探测到的地址是否已注册
        List<String> registerServers = nodeBaseService.getUrlWithOnline(null);
        // Duplicates are detected by matching the reported URL against the URLs of all online
        // nodes.
        if (registerServers.contains(entity.toUrl())) {
            throw new KqException(KqRespCode.NODE_REGADDR_DUP);
        }

        return entity;

    }

    /**
     * 检查 gis-service 节点状态, 不可用时抛出异常
     *
     * @param addr 节点地址 (用户手工指定的)
     */
    private void checkGisServiceNode(String addr) {
        // 节点状态检查
        String nodeCheckUrl = String.format("%s%s/manager/health", addr, GlobalConstants.GIS_SERVER_CONTEXT_PATH);
        // The first probe only needs the GET to succeed; its body is ignored, and any failure
        // becomes INTERNAL_SERVER_ERROR with the probe URL in the message.
        try {
            log.info("#### gisService nodeCheckUrl is [ {} ]", nodeCheckUrl);
            this.kqHttpClient.get(nodeCheckUrl).body();
        } catch (Exception e) {
            throw new KqException(KqRespCode.INTERNAL_SERVER_ERROR.getCode(),
                    String.format("gisService nodeCheckUrl [ %s ] health check failed!", nodeCheckUrl));
        }

        // 服务注册检查
        final String checkUrl = String.format("%s%s%s",addr, GlobalConstants.GIS_SERVER_CONTEXT_PATH, "/mnt/health");
        HttpResponse resp;
        String response;
        // A failure to reach /mnt/health is reported as NODE_HEALTHY_CHECK_TIMEOUT, unlike the
        // first probe.
        try {
            log.info("#### gisService checkUrl is [ {} ]", checkUrl);
            resp = this.kqHttpClient.get(checkUrl);
            response = resp.body();
            log.info("#### gisService checkUrl result is [ {} ]", response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KqException(KqRespCode.NODE_HEALTHY_CHECK_TIMEOUT);
        }

        // gis 返回服务探针
        String healthStatus = "UP";
        // The node is healthy only with HTTP 200 and a JSON "status" equal to "UP" ignoring case;
        // {"status":"up"} passes, while a 503 or {"status":"DOWN"} fails.
        if(resp.getStatus() != 200 || !healthStatus.equalsIgnoreCase(com.alibaba.fastjson.JSONObject.parseObject(response).getString("status"))) {
            throw new KqException(KqRespCode.NODE_HEALTHY_CHECK_FAILED.getCode(),
                    String.format("[ %s ] health check failed!", checkUrl));
        }
    }

    /**
     * Imports every folder, service and aggregation service a node already hosts into the local
     * tables and grants them to the owner; services already stored for that node are skipped in
     * saveServiceAndPermission.
     */
    private void autoRegisterExistService(String nodeUrl, String ownerLoginName, String uaToken) {

        URI uri = CommonUtil.getGISServerUri(nodeUrl);
        // Empty filter strings ask the node for its whole service list.
        GISServiceDTO resp = gisService.get("", "", false, uri);

        List<AggrServiceInfo> aggrServices = this.aggrService.get(uri);

        // Aggregation services come from a separate call and are added to the same list, so the
        // loop below treats them as plain non-folder services.
        if (!CollUtil.isEmpty(aggrServices)) {
            for (AggrServiceInfo aggrService : aggrServices) {
                BaseServiceInfo service = new BaseServiceInfo();
                service.setName(aggrService.getName());
                service.setAlias(aggrService.getAlias());
                service.setServiceType(ServiceType.AGGR_SERVICE);
                // "noState" is set because the aggregation list gives no run status.
                service.setStatus("noState"); //known  stopped  started
                resp.getServices().add(service.setFolder(false));
            }
        }

        // With no services at all the method returns before any user lookup, so an unknown owner
        // raises no error in that case.
        if (CollUtil.isEmpty(resp.getServices())) {
            log.warn("没有获取到 services 信息！");
            return;
        }

        // The owner is looked up by login name; if not found, the token holder's own record
        // supplies cid and cname, and if that is empty too the import fails with
        // ACCOUNT_NOT_FOUND.
        com.alibaba.fastjson.JSONObject userInfo = userCenterService.getByLoginName(ownerLoginName, uaToken);
        Integer cid = null;
        String cName = null;
        if (userInfo == null) {
            com.alibaba.fastjson.JSONObject personnel = userCenterService.getByToken(uaToken);
            if (MapUtil.isEmpty(personnel)) {
                throw new KqException(KqRespCode.ACCOUNT_NOT_FOUND, ownerLoginName);
            }
            cid = personnel.getInteger("cid");
            cName = personnel.getString("cname");
        }
        else {
            cid = userInfo.getInteger("cid");
            cName = userInfo.getString("cname");
        }

        for (KqBaseService service : resp.getServices()) {
            if (service.isFolder()) {
                KqFolderService fs = (KqFolderService) service;
                // The "{root}" folder entry is skipped entirely, so no folder row is saved for it
                // and its children are not imported.
                if ("{root}".equals(fs.getName())) {
                    continue;
                }

                // A blank folder alias falls back to the folder name.
                String aliasName = fs.getAlias();
                if (StrUtil.isBlank(aliasName)) aliasName = fs.getName();
                // The folder is saved per node URL, and its id links the folder's child services.
                Integer folderId = this.folderBaseService.save(fs.getName(), aliasName, fs.getDescription(), nodeUrl);

                if (CollUtil.isNotEmpty(fs.getChildren())) {
                    for (BaseServiceInfo s : fs.getChildren()) {
                        saveServiceAndPermission(s, folderId, nodeUrl, ownerLoginName, cid, uri, uaToken, cName);
                    }
                }
            }
            else {
                BaseServiceInfo s = (BaseServiceInfo) service;

                // A plain service name with a dot is filed under the part before the first dot;
                // for example "roads.base" goes to a folder named "roads" (alias "roads"), while
                // "roads" goes to the root folder.
                String name = s.getName();
                String folderName = "{root}";
                Integer folderId;
                if (name.contains(".")) {
                    folderName = name.split("\\.")[0];
                    folderId = this.folderBaseService.save(folderName, folderName, "", nodeUrl);
                }
                else {
                    // Names without a dot use the id of the existing "{root}" folder instead of
                    // saving a new one.
                    folderId = this.folderBaseService.getRootIdBy(folderName);
                }
                saveServiceAndPermission(s, folderId, nodeUrl, ownerLoginName, cid, uri, uaToken, cName);
            }
        }
    }

    /**
     * 保存服务信息并授予所有者权限
     * @param serviceInfo
     * @param folderId
     * @param nodeUrl
     * @param ownerLoginName
     * @param cid
     * @param uri
     * @param uaToken
     * @param cName
     */
    private void saveServiceAndPermission(BaseServiceInfo serviceInfo, Integer folderId, String nodeUrl, String ownerLoginName, Integer cid, URI uri, String uaToken, String cName) {
        // Saves one service row with its properties and then grants the owner permission on it;
        // every step is keyed by service name plus node URL.
        String serviceName = serviceInfo.getName();
        String serviceType = serviceInfo.getServiceType().getValue();
        String aliasName = serviceInfo.getAlias();
        aliasName = StrUtil.isBlank(aliasName) ? serviceName : aliasName;
        // A service already stored for this name and node is skipped whole, so repeated imports
        // neither duplicate rows nor grant permission again.
        if (infoBaseService.getBy(serviceName, nodeUrl) != null) {
            return;
        }

        ServiceInfoEntity serviceInfoEntity = new ServiceInfoEntity();

        serviceInfoEntity.setAlias(aliasName);
        serviceInfoEntity.setName(serviceName);
        serviceInfoEntity.setDescription(serviceInfo.getDescription());
        serviceInfoEntity.setNodeUrl(nodeUrl);
        // A null folderId leaves the folder unset on the entity.
        if (folderId != null) serviceInfoEntity.setFolderId(folderId);
        serviceInfoEntity.setServiceType(serviceType);
        serviceInfoEntity.setServiceStatus(serviceInfo.getStatus());

        serviceInfoEntity.setCid(cid);
        serviceInfoEntity.setOwner(ownerLoginName);

        // Services whose type value is "AggrService" take their property JSON from the aggregation
        // service; all others take the result of the node's getByName call.
        if (serviceType.equals("AggrService")) {
            AggrServiceInfo info = this.aggregationService.getAggrServiceInfo(serviceName, nodeUrl);
            serviceInfoEntity.setProperty(com.alibaba.fastjson.JSONObject.toJSONString(info));
        }
        else {
            KqGisServiceRespEntity<BaseServiceInfo> resp = CommonUtil.call(() -> this.gisService.getByName(serviceName, uri));
            serviceInfoEntity.setProperty(JSON.toJSONString(resp.getResult()));
        }
        // The row is saved before the permission is granted, so a failing grant leaves the service
        // stored without the owner's permission.
        this.infoBaseService.save(serviceInfoEntity);

        this.serverMappingService.saveUserResourcePermissionByLoginName(serviceName, serviceType, ownerLoginName, uaToken, null, true);

        log.info("save service permission ok");
    }

    /**
     * 注册 gis-service 实例到 Consul
     *
     * @param serverInfoOfGisNode      gis-service 自报的地址
     * @param gisServerInfoByUserInput 用户输入的节点地址
     * @param serviceTags              服务 tag
     * @param nodeAliases              节点别名
     * @return 注册的服务
     */
    public NewService doRegisterGisServiceInstance(final KqServerInfo serverInfoOfGisNode, final KqServerInfo gisServerInfoByUserInput, List<String> serviceTags, String nodeAliases) {

        // Host and port come from the address the node reported, so Consul sends traffic there.
        String serviceHost = serverInfoOfGisNode.getHost();
        int servicePort = serverInfoOfGisNode.getPort();
        String serviceName = "gis-service";

        //设置新的注册服务
        NewService newService = new NewService();
        // The id combines the reported host with the user-entered port; for example reported host
        // h with port 8080 and entered port 18080 gives id "gis-service-h.18080" but address
        // h:8080.
        newService.setId(serviceName + "-" + serviceHost + "." + gisServerInfoByUserInput.getPort());
        newService.setName(serviceName);
        newService.setAddress(serviceHost);
        newService.setPort(servicePort);

        //设置tag, 非 https 时标记 secure=false
        if (!gisServerInfoByUserInput.isTls() && !serviceTags.contains("secure=false")) {
            // The contains check stops a second "secure=false" when the caller already passed that
            // tag.
            serviceTags.add("secure=false");
        }
        newService.setTags(serviceTags);

        Map<String, String> metaMap = MapUtil.newHashMap();
        // The node alias is stored in the Consul metadata under service_alias.
        metaMap.put("service_alias", nodeAliases);
        newService.setMeta(metaMap);

        String nodeUrl = gisServerInfoByUserInput.toUrl();
        // The health check targets the user-entered URL rather than the reported address.
        String checkUrl = String.format("%s%s%s",nodeUrl, GlobalConstants.GIS_SERVER_CONTEXT_PATH, "/mnt/health");

        //注册服务
        kqConsulClient.registerService(newService, checkUrl, false);

        return newService;

    }

    /**
     * 注册 Node Exporter
     *
     * @param ipAddress    节点地址
     * @param serviceAlias 节点别名
     */
    @SneakyThrows
    public void registerNodeExporterInstance( String ipAddress, String serviceAlias) {

        String serviceName = "node-exporter";

        // 实例 ID 格式: node-exporter-{host}.{port}
        URL url = new URL(CommonUtil.normalizeUrl(ipAddress));

        // The id uses the fixed node-exporter port, not the gis-service port, e.g.
        // "node-exporter-{host}.{NODE_EXPORTER_PORT}".
        String instanceId = String.format("%s-%s.%d", serviceName, url.getHost(), GlobalConstants.NODE_EXPORTER_PORT);

        // 存在的实例 ID 列表
        List<String> ids = this.kqConsulClient.getInstancesIds(serviceName, null);

        // 若实例 ID 已占用, 则使用 dummy 格式
        if (ids.contains(instanceId)) {
            // When that id is already registered, the "node-exporter-dummy-{host}.{port}" form is
            // used; it is not checked against the list again.
            instanceId = String.format("%s-dummy-%s.%d", serviceName, url.getHost(), GlobalConstants.NODE_EXPORTER_PORT);
        }

        //设置新的注册服务
        NewService newService = new NewService();
        newService.setId(instanceId);
        newService.setName(serviceName);
        newService.setAddress(url.getHost());
        newService.setPort(GlobalConstants.NODE_EXPORTER_PORT);

        //设置tag, http 协议时标记 secure=false
        List<String> tagsList = ListUtil.toList();
        tagsList.add("metrics");

        if ("http://".contains(url.getProtocol())) {
            tagsList.add("secure=false");
        }
        newService.setTags(tagsList);

        Map<String, String> metaMap = MapUtil.newHashMap();
        metaMap.put("service_type", "metrics");
        metaMap.put("service_alias", serviceAlias);
        newService.setMeta(metaMap);

        // Consul probes /health on the node host at the node-exporter port, using the same
        // protocol as the node URL.
        String checkUrl = String.format("%s://%s:%d/health", url.getProtocol(), url.getHost(), GlobalConstants.NODE_EXPORTER_PORT);

        String res = "";
        // A failed or unhealthy probe is only logged; the instance is registered in Consul
        // whatever the result.
        try {
            HttpResponse resp = this.kqHttpClient.get(checkUrl);
            res = resp.body();
        } catch (Exception e) {
            log.error("node-exporter健康检查超时：", e);
        }

        if (StrUtil.isEmpty(res) || !res.contains("ok")) {
            log.error("node-exporter健康检查报错：" + res);
        }

        // node-exporter 注册
        kqConsulClient.registerService(newService, checkUrl, false);

    }
}
