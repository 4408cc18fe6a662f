/*
 * Forwards geoprocessing requests to the first online GIS node and turns the node's JSON reply
 * into a response entity. For "runmodel" calls, getGeoProcessingServerResp first writes the
 * service name into any blank service alias inside the request, then posts it to the node. It then
 * calls saveOrUpdateServiceEntity, which waits for each published service to be listed by that
 * node and reads its properties. It then creates or refreshes the stored service row, its resource
 * and permission, and caches the owner. getUserInfo supplies that owner from the current request's
 * token and falls back to root.
 */
package cn.com.tallera.gismanager.servermanager.gp.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity.ServiceFolderEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service.ServiceFolderService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GeoProcessingServer服务
 *
 */
@Component
public class GeoProcessingService {

    private static final Logger log = LoggerFactory.getLogger(GeoProcessingService.class);

    /**
     * Posts the request body to the chosen node; the reply body is read in
     * getGeoProcessingServerResp.
     */
    @Autowired
    private KqHttpClient kqHttpClient;

    /**
     * Supplies the online node URLs; only the first one returned is used.
     */
    @Autowired
    ServiceNodeService nodeBaseService;

    /**
     * Service rows are looked up by service name together with node URL, so the same name on two
     * nodes gives two rows.
     */
    @Autowired
    ServiceInfoService infoBaseService;

    @Autowired
    ServiceFolderService folderBaseService;

    @Autowired
    UserCenterServiceImpl userCenterService;

    @Autowired
    IGISService gisService;

    @Autowired
    ResourceService resourceService;

    @Autowired
    IKanqCacheFacade kanqCacheFacade;

    @Autowired
    ResourcePermissionService resourcePermissionService;

    /**
     * Builds a map with keys cid, cLoginName and cName from the user centre record for the UA
     * token in the current thread's request data. If the lookup returns an empty or null map, cid
     * stays null and the owner defaults to root with the system administrator name. It reads
     * thread-local data, so it gives the caller's identity only on the thread that holds that
     * request.
     */
    private Map<String, String> getUserInfo() {
        String cid = null;
        String cLoginName = "root";
        String cName = "系统管理员";

        final KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
        String uaToken = kqThreadData.getUaToken();
        final JSONObject personnelEntity = this.userCenterService.getByToken(uaToken);
        // When a record is found, all three values are overwritten, so a key missing from the
        // record becomes null rather than keeping its default.
        if (MapUtil.isNotEmpty(personnelEntity)) {
            cid = personnelEntity.getString("cid");
            cLoginName = personnelEntity.getString("cloginName");
            cName = personnelEntity.getString("cname");
        }
        Map<String, String> result = MapUtil.newHashMap();
        result.put("cid", cid);
        result.put("cLoginName", cLoginName);
        result.put("cName", cName);
        return result;
    }

    /**
     * Polls the node's service list once a second for an exact, case-sensitive name match and
     * returns false once the service is found. Each pass queries the node, sleeps and then
     * increments count. The break happens on the pass where count is 31, after 32 queries and 31
     * sleeps, or about 31 seconds. A found service still costs one more one-second sleep before
     * the loop condition ends the loop.
     */
    private boolean isNotExist(final String serviceName, URI nodeUrl) {
        boolean isNotExist = true;
        int count = 0;
        while (isNotExist) {
            GISServiceDTO resp = gisService.get(null, null, false, nodeUrl);
            Optional<KqBaseService> optional = resp.getServices().parallelStream().filter(it -> it.getName().equals(serviceName)).findFirst();
            if (optional.isPresent()) {
                isNotExist = false;
            }
            if (count > 30) {
                break;
            }
            ThreadUtil.sleep(1000);
            count++;
        }
        return isNotExist;
    }

    /**
     * Only processes with one of these four tool ids (create, start, stop and set service) cause
     * the database to be synchronised after a model run.
     */
    private final List<String> TOOL_IDS = ListUtil.toList(
            "KQGPToolService:KQGPToolServiceCreateService",
            "KQGPToolService:KQGPToolServiceStartService",
            "KQGPToolService:KQGPToolServiceStopService",
            "KQGPToolService:KQGPToolServiceSetService"
    );

    /**
     * 发布/设置服务保存/更新数据库
     */
    private void saveOrUpdateServiceEntity(final JSONObject param, final String nodeUrl) {
        // "model" holds either a "processes" array or a single process. Both branches do the same
        // work. In the array branch, a process that cannot be handled is passed over for the next.
        JSONObject modelParam = param.getJSONObject("model");
        if (modelParam.get("processes") instanceof JSONArray) {
            JSONArray processesParam = modelParam.getJSONArray("processes");
            int size = processesParam.size();
            for (int i = 0; i < size; i++) {
                JSONObject processParam = processesParam.getJSONObject(i);
                String toolboxid = processParam.getString("toolboxid");
                // A process is handled only if its toolboxid is the service-publish toolbox and
                // its toolid is in TOOL_IDS; any other process is passed over without logging.
                if ("SystemToolboxs:Service publish".equals(toolboxid)) {
                    String toolId = processParam.getString("toolid");
                    if (TOOL_IDS.contains(toolId)) {
                        JSONObject params = processParam.getJSONObject("params");
                        final String serviceName = params.getJSONObject("_ServerName").getString("value");

                        URI uri = CommonUtil.getGISServerUri(nodeUrl);
                        // A service that the node does not list within the polling window gets no
                        // row, so a slow publish leaves the database without it.
                        if (isNotExist(serviceName, uri)) {
                            log.warn("建模操作-服务 {} 查询不到服务信息！", serviceName);
                            continue;
                        }

                        @SuppressWarnings("unchecked")
                        KqGisServiceRespEntity<BaseServiceInfo> resp = CommonUtil.call(() -> gisService.getByName(serviceName, uri));
                        log.info(JSONUtil.parse(resp).toStringPretty());
                        // Only the exact result code "success" lets the properties be used.
                        if (!resp.getResultCode().equals("success")) {
                            log.warn("建模操作-根据服务名 {} 查询不到服务属性信息！", serviceName);
                            continue;
                        }

                        BaseServiceInfo serviceInfo = resp.getResult();
                        if ("KQGPToolService:KQGPToolServiceCreateService".equals(toolId)) {
                            final ServiceInfoEntity entity = new ServiceInfoEntity();
                            entity.setName(serviceName);
                            String alias = serviceInfo.getAlias();
                            // A blank alias falls back to the service name, matching the alias
                            // default applied to the request before it is sent.
                            entity.setAlias(StrUtil.isBlank(alias) ? serviceName : alias);
                            entity.setDescription(serviceInfo.getDescription());
                            entity.setServiceStatus(serviceInfo.getStatus());
                            // The root folder is the default; it is replaced only for services
                            // that the node reports as being inside a folder.
                            Integer folderId = this.folderBaseService.getRootIdBy("{root}");

                            if (serviceInfo.isFolder()) {
                                // The folder name is the text before the first dot, e.g.
                                // "maps.roads" gives "maps". The first folder entity with that
                                // name on this node supplies the folder id.
                                final String folderName = serviceName.split("\\.")[0];
                                final Optional<ServiceFolderEntity> folderEntity = Optional.of(this.folderBaseService.getBy(folderName, null, null, ListUtil.toList(nodeUrl)).get(0));
                                folderId = folderEntity.get().getId();
                            }
                            entity.setFolderId(folderId);
                            entity.setNodeUrl(nodeUrl);
                            final Map<String, String> userInfo = this.getUserInfo();
                            // Without the caller's cid (the owner falls back to root) the row has none.
                            entity.setCid(Convert.toInt(userInfo.get("cid"), null));
                            entity.setOwner(userInfo.get("cLoginName"));
                            entity.setServiceType(serviceInfo.getServiceType().getValue());
                            entity.setProperty(JSON.toJSONString(serviceInfo));

                            // The new row is saved only if no row exists for this name and node.
                            // An existing row is left unchanged, but the two cache entries below
                            // are written in both cases.
                            ServiceInfoEntity queryEntity = infoBaseService.getBy(serviceName, nodeUrl);
                            if (queryEntity == null) {
                                this.infoBaseService.saveOrUpdate(entity);
                                Integer resourceId = this.resourceService.saveEx(serviceName, serviceInfo.getServiceType().getValue(), null);
                                // 没有属主 id 时 (属主为 root) 不保存默认权限
                                if (entity.getCid() != null) {
                                    this.resourcePermissionService.save(resourceId, entity.getServiceType(), entity.getCid(), false);
                                }
                            }
                            // 缓存服务与owner的对应关系
                            this.kanqCacheFacade.set(GlobalConstants.SERVICES_OWNER_HASH_NAME + "-" + serviceName, userInfo.get("cName"));
                            // The second key, with a "-cid" suffix, holds the caller's cid, which
                            // is null when the user lookup found no record.
                            this.kanqCacheFacade.set(GlobalConstants.SERVICES_OWNER_HASH_NAME + "-" + serviceName + "-cid", userInfo.get("cid"));
                        } else {
                            // Start, stop and set refresh the stored row (a service without one is
                            // passed over), then call the resource and permission saves again on
                            // every run.
                            ServiceInfoEntity entity = this.infoBaseService.getBy(serviceName, nodeUrl);
                            if (entity == null) {
                                log.warn("建模操作-服务 {} 在节点 {} 没有记录！", serviceName, nodeUrl);
                                continue;
                            }
                            // Only the status and the serialized properties are refreshed from the
                            // node; name, alias, folder and owner keep their stored values.
                            entity.setServiceStatus(serviceInfo.getStatus());
                            entity.setProperty(JSON.toJSONString(serviceInfo));
                            this.infoBaseService.updateById(entity);
                            Integer resourceId = this.resourceService.saveEx(serviceName, serviceInfo.getServiceType().getValue(), null);
                            if (entity.getCid() != null) {
                                this.resourcePermissionService.save(resourceId, entity.getServiceType(), entity.getCid(), false);
                            }
                        }
                    }
                }
            }
        } else {
            // This is a single-process model: it takes the same steps as one array element, but
            // returns where the array branch continues.
            String toolboxid = modelParam.getString("toolboxid");
            if ("SystemToolboxs:Service publish".equals(toolboxid)) {
                String toolId = modelParam.getString("toolid");
                if (!TOOL_IDS.contains(toolId)) {
                    return;
                }
                JSONObject params = modelParam.getJSONObject("params");
                final String serviceName = params.getJSONObject("_ServerName").getString("value");

                URI uri = CommonUtil.getGISServerUri(nodeUrl);
                if (isNotExist(serviceName, uri)) {
                    log.warn("建模操作-服务 {} 查询不到服务信息！", serviceName);
                    return;
                }
                @SuppressWarnings("unchecked")
                KqGisServiceRespEntity<BaseServiceInfo> resp = CommonUtil.call(() -> gisService.getByName(serviceName, uri));
                log.info(JSONUtil.parse(resp).toStringPretty());
                if (!resp.getResultCode().equals("success")) {
                    log.warn("建模操作-根据服务名 {} 查询不到服务属性信息！", serviceName);
                    return;
                }

                BaseServiceInfo serviceInfo = resp.getResult();
                if ("KQGPToolService:KQGPToolServiceCreateService".equals(toolId)) {
                    final ServiceInfoEntity entity = new ServiceInfoEntity();
                    entity.setName(serviceName);
                    String alias = serviceInfo.getAlias();
                    entity.setAlias(StrUtil.isBlank(alias) ? serviceName : alias);
                    entity.setDescription(serviceInfo.getDescription());
                    entity.setServiceStatus(serviceInfo.getStatus());
                    Integer folderId = this.folderBaseService.getRootIdBy("{root}");

                    if (serviceInfo.isFolder()) {
                        final String folderName = serviceName.split("\\.")[0];
                        final Optional<ServiceFolderEntity> folderEntity = Optional.of(this.folderBaseService.getBy(folderName, null, null, ListUtil.toList(nodeUrl)).get(0));
                        folderId = folderEntity.get().getId();
                    }
                    entity.setFolderId(folderId);
                    entity.setNodeUrl(nodeUrl);
                    final Map<String, String> userInfo = this.getUserInfo();
                    entity.setCid(Convert.toInt(userInfo.get("cid"), null));
                    entity.setOwner(userInfo.get("cLoginName"));
                    entity.setServiceType(serviceInfo.getServiceType().getValue());
                    entity.setProperty(JSON.toJSONString(serviceInfo));

                    ServiceInfoEntity queryEntity = infoBaseService.getBy(serviceName, nodeUrl);
                    if (queryEntity == null) {
                        this.infoBaseService.saveOrUpdate(entity);
                        Integer resourceId = this.resourceService.saveEx(serviceName, serviceInfo.getServiceType().getValue(), null);
                        if (entity.getCid() != null) {
                            this.resourcePermissionService.save(resourceId, entity.getServiceType(), entity.getCid(), false);
                        }
                    }
                    // 缓存服务与owner的对应关系
                    this.kanqCacheFacade.set(GlobalConstants.SERVICES_OWNER_HASH_NAME + "-" + serviceName, userInfo.get("cName"));
                    this.kanqCacheFacade.set(GlobalConstants.SERVICES_OWNER_HASH_NAME + "-" + serviceName + "-cid", userInfo.get("cid"));
                } else {
                    ServiceInfoEntity entity = this.infoBaseService.getBy(serviceName, nodeUrl);
                    if (entity == null) {
                        log.warn("建模操作-服务 {} 在节点 {} 没有记录！", serviceName, nodeUrl);
                        return;
                    }
                    entity.setServiceStatus(serviceInfo.getStatus());
                    entity.setProperty(JSON.toJSONString(serviceInfo));
                    this.infoBaseService.updateById(entity);
                    Integer resourceId = this.resourceService.saveEx(serviceName, serviceInfo.getServiceType().getValue(), null);
                    if (entity.getCid() != null) {
                        this.resourcePermissionService.save(resourceId, entity.getServiceType(), entity.getCid(), false);
                    }
                }
            }
        }
    }

    /**
     * 获取Geoprocessing服务
     *
     * @param param      参数
     * @param methodName 方法
     * @return 结果集
     */
    public KqRespEntity getGeoProcessingServerResp(final JSONObject param, final String methodName) {

        // 发布服务时别名为空则使用服务名
        if (methodName.equalsIgnoreCase("runmodel")) {
            // The alias default is written into the request object itself, so the body posted
            // below carries it and saveOrUpdateServiceEntity later reads the same object.
            JSONObject modelParam = param.getJSONObject("model");
            if (modelParam.get("processes") instanceof JSONArray) {
                JSONArray processesParam = modelParam.getJSONArray("processes");
                int size = processesParam.size();
                for (int i = 0; i < size; i++) {
                    JSONObject processParam = processesParam.getJSONObject(i);
                    String toolId = processParam.getString("toolid");
                    // Unlike the database sync, this check does not look at toolboxid; every
                    // process with the create-service tool id gets the alias default.
                    if ("KQGPToolService:KQGPToolServiceCreateService".equals(toolId)) {
                        JSONObject params = processParam.getJSONObject("params");
                        final String serviceName = params.getJSONObject("_ServerName").getString("value");
                        final String serviceAlias = params.getJSONObject("_ServerAlias").getString("value");
                        if (StrUtil.isBlank(serviceAlias)) {
                            // For example, _ServerName.value "roads" with _ServerAlias.value ""
                            // leaves _ServerAlias.value as "roads".
                            params.getJSONObject("_ServerAlias").replace("value", serviceName);
                        }
                    }
                }
            } else {
                String toolId = modelParam.getString("toolid");
                if ("KQGPToolService:KQGPToolServiceCreateService".equals(toolId)) {
                    JSONObject params = modelParam.getJSONObject("params");
                    final String serviceName = params.getJSONObject("_ServerName").getString("value");
                    final String serviceAlias = params.getJSONObject("_ServerAlias").getString("value");
                    if (StrUtil.isBlank(serviceAlias)) {
                        params.getJSONObject("_ServerAlias").replace("value", serviceName);
                    }
                }
            }
        }

        // nodeAliases is treated as one alias and wrapped in a one-element list; a blank value
        // passes null instead of a list.
        String nodeAliases = param.getString("nodeAliases");
        List<String> validServerList = nodeBaseService.getUrlWithOnline(StrUtil.isNotBlank(nodeAliases) ? ListUtil.toList(nodeAliases) : null);
        // With no online node, the call fails with NODE_NOT_AVAILABLE before any request is sent.
        if (CollUtil.isEmpty(validServerList)) {
            throw new KqException(KqRespCode.NODE_NOT_AVAILABLE);
        }

        // The same node URL is passed to the database sync, so stored rows record the node that
        // ran the model.
        String nodeUrl = validServerList.get(0);
        // The method name forms the last path segment, e.g. "runmodel" posts to
        // {node}/kqgis/rest/services/geoprocessing/runmodel.
        final HttpResponse httpResponse = this.kqHttpClient.post(String.format("%s/kqgis/rest/services/geoprocessing/%s", nodeUrl, methodName), param.toJSONString());
        String result;
        try {
            // A failure while reading the body becomes BAD_REQUEST carrying the exception message.
            result = httpResponse.body();
        } catch (Exception e) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, e.getMessage());
        }

        // A reply that is not JSON is returned as a successful plain value, and for runmodel the
        // database sync is then skipped.
        if (!JSONUtil.isTypeJSON(result)) {
            return KqRespEntity.success(result);
        }

        // 执行模型后将发布/设置的服务写入数据库
        if (methodName.equalsIgnoreCase("runmodel")) {
            // The sync runs before the reply is returned, so the caller waits through the polling
            // for each published service, up to about 31 seconds per service.
            this.saveOrUpdateServiceEntity(param, nodeUrl);
        }

        JSONObject jsonObject = JSON.parseObject(result);
        // The checks below run in order and the first match wins; a non-null "result" is unwrapped
        // and returned alone.
        if (jsonObject.get("result") != null) {
            return KqRespEntity.success(jsonObject.get("result"));
        }

        // The "reslut" spelling of the key is also unwrapped, so replies using either key succeed.
        if (jsonObject.get("reslut") != null) {
            return KqRespEntity.success(jsonObject.get("reslut"));
        }

        // A reply that carries a task id is returned whole as success, so the caller can follow
        // the task.
        if (jsonObject.get("resultcode") != null && jsonObject.get("taskID") != null) {
            return KqRespEntity.success(jsonObject);
        }

        // An error that includes errorformat returns the whole reply as JSON text; without
        // errorformat, only the error value is returned.
        if (jsonObject.get("resultcode") != null && jsonObject.get("error") != null && jsonObject.get("errorformat") != null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, jsonObject.toJSONString());
        }

        if (jsonObject.get("resultcode") != null && jsonObject.get("error") != null && jsonObject.get("errorformat") == null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, jsonObject.get("error").toString());
        }

        // Any reply with both resultcode and error has already returned above, so this case covers
        // only a resultcode of "error" with a message and no error field.
        if (jsonObject.get("resultcode") != null && jsonObject.get("resultcode").equals("error") && jsonObject.get("message") != null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, jsonObject.get("message").toString());
        }

        // For example, {"resultcode":"success"} without a taskID matches none of the checks and
        // ends here.
        return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST);
    }
}
