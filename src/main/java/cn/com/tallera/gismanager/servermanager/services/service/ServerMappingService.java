/*
 * Builds the GIS service descriptions that the manager UI lists and shows. It combines database
 * rows for service info, resources, permissions and tags with live node data from the GIS service
 * layer, Consul registrations and the big-data server's HTTP API. Listing calls gather
 * ServiceInfoDTO rows and pass them through doFilterByPermission, which builds typed
 * BaseServiceInfo objects and keeps the first permission that applies to the caller; filterService
 * then groups those objects by type and pages them. Detail calls go through getServiceProps, which
 * refreshes stored properties from each node, and then queryServiceProps and setQueryServiceInfo,
 * which add permissions, tags and cache paths. Most public methods read the caller's token from
 * RequestDataThreadLocalUtil, so they must run inside a request where that holder is filled.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.enums.KqFolderType;
import cn.com.tallera.common.enums.KqGisServiceStateEnum;
import cn.com.tallera.common.enums.KqServiceTypeEnum;
import cn.com.tallera.common.enums.PermissionDetail;
import cn.com.tallera.common.enums.PermissionGrantType;
import cn.com.tallera.common.enums.ServiceOperationsEnums;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.KqServiceLiteInfo;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.BigDataServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.EntitySingleServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.RealSpaceServiceInfo;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;
import cn.com.tallera.common.model.kqgis.dto.CapabilityInfo;
import cn.com.tallera.common.service.ConsulService;
import cn.com.tallera.common.service.UrlParserServiceImpl;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.KQServiceInfoParseUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.common.util.TranslateUtil;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.service.MongodbConfigService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service.ResourceTagService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.service.ServiceTypeService;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.dto.TaskDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.service.TpServiceInfoService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.ecwid.consul.v1.agent.model.NewService;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ServerMappingService {
    private static final Logger log = LoggerFactory.getLogger(ServerMappingService.class);

    @Autowired
    ConsulService consulService;
    @Autowired
    KqHttpClient kqHttpClient;
    @Autowired
    KqConsulClient kqConsulClient;
    @Autowired
    GISManagerService gisManagerService;
    @Autowired
    UserCenterServiceImpl userCenterService;
    @Autowired
    MongodbConfigService mongodbConfigService;
    @Autowired
    ResourceService resourceService;
    @Autowired
    ResourcePermissionService resourcePermissionService;
    @Autowired
    ResourceTagService resourceTagService;
    @Autowired
    IGISService gisService;
    @Autowired
    UrlParserServiceImpl urlParserService;
    @Autowired
    OperateServiceManager operateServiceManager;
    @Autowired
    ServiceInfoService serviceInfoService;
    @Autowired
    ServiceTypeService serviceTypeService;
    @Autowired
    ServiceNodeService nodeBaseService;
    @Autowired
    BigDataOperationServiceImpl bigDataOperationService;
    @Autowired
    BigDataManagerImpl bigDataManager;
    @Autowired
    TpServiceInfoService tpServiceInfoService;
    @Autowired
    IKanqCacheFacade kanqCacheFacade;

    /**
     * Big-data server location, empty when the property is unset. Its dotted-quad part filters
     * big-data registrations, the whole value fills the host slot of the big-data URL templates,
     * and it limits big-data listing queries.
     */
    @Value("${BIG_DATA_SERVER:}")
    private String bigDataHost;

    /**
     * Returned unchanged by getVersionType; it defaults to advanced.
     */
    @Value("${version_type:advanced}")
    private String versionType;

    /**
     * Exposed through getEsEnabled; it defaults to true.
     */
    @Value("${kq.log.enable:true}")
    private boolean esEnabled;

    /**
     * Expected as host:port. registerUserAuthService splits it on ':' and parses the second part
     * as the port number.
     */
    @Value("${AUTH_HOST:}")
    private String authHost;

    /**
     * Has no default, so the property must be set. It decides whether init registers the auth
     * service in Consul.
     */
    @Value("${spring.cloud.consul.enabled}")
    private boolean consulEnabled;

    @PostConstruct
    private void init() {
        if (consulEnabled) {
            registerUserAuthService();
        }
    }

    /**
     * 根据serviceName，serviceAlias，instanceId，tag，nodeType 获取gis服务注册信息
     *
     * @param serviceName 要获取的服务名称
     * @param serviceAlias 要获取的服务别名
     * @param instanceId 要获取的服务实例ID
     * @param tags 要获取的服务标签<br/>数组
     * @param nodeType 节点类型
     * @return List<<KqServiceRegInfo>> 返回服务注册信息列表
     */
    public List<KqServiceRegInfo> getServiceRegInfo(String serviceName, String serviceAlias, String instanceId, String[] tags, String nodeType) {
        List<KqServiceRegInfo> data = gisManagerService.getServiceRegInfo(serviceName, serviceAlias, instanceId, tags, nodeType);
        // A null or empty lookup result is returned as it is.
        if (CollUtil.isEmpty(data)) {
            return data;
        }
        // Only when several big-data nodes are registered, the list is narrowed to those whose IP
        // part equals the IP part of bigDataHost. A single registration is returned even if its
        // address differs.
        if (data.size() > 1 && GlobalConstants.NODE_TYPE_BIG_DATA.toString().equals(nodeType)) {
            String regex = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}.\\d{1,3}";
            String bigDataIp = ReUtil.get(regex, bigDataHost, 0);
            return data.stream()
                    .filter(kqServiceRegInfo -> ReUtil.get(regex, kqServiceRegInfo.getIpAddress(), 0)
                            .equals(bigDataIp)).collect(Collectors.toList());
        }
        return data;
    }

    /**
     * 设置服务标签
     * 根据服务信息和标签列表设置服务信息中的标签字段，并根据需要对大数据服务进行特殊处理
     *
     * @param serviceInfo 服务信息对象，用于存储服务的基本信息，包括服务名和服务标签等
     * @param tags 服务标签列表，包含了多个标签实体，用于标识服务的特性或分类
     */
    public void setTag(BaseServiceInfo serviceInfo, List<ResourceTagEntity> tags) {
        if (serviceInfo == null) {
            return;
        }
        // Big-data entries carry a separate big-data service id kept on the resource row, which is
        // found by service name. The cast relies on isBigDataService implying a BigDataServiceInfo
        // instance.
        if (ServiceType.isBigDataService(serviceInfo.getServiceType())) {
            ResourceEntity resource = resourceService.getByServiceName(serviceInfo.getName());
            if (resource != null) {
                ((BigDataServiceInfo) serviceInfo).setBigDataServiceId(resource.getBigDataServiceId());
            }
        }
        if (CollUtil.isNotEmpty(tags)) {
            // The tag list may cover many resources, so only tags whose serviceId equals this
            // service's resourceId are joined. For example, the tags road and water give
            // "road,water". A null or empty list leaves the field untouched.
            List<String> ts = tags.stream().filter(t -> t.getServiceId().equals(serviceInfo.getResourceId()))
                    .map(t -> t.getServiceTag()).collect(Collectors.toList());
            serviceInfo.setServiceTags(CollUtil.join(ts, ","));
        }
    }


    /**
     * 将用户资源权限通过登录名保存到数据库
     *
     * @param serviceName 资源对应的服务名
     * @param serviceType 服务类型
     * @param loginName 登录名
     * @param uaToken 用户令牌，为空时从当前请求获取
     * @param serviceTags 资源标签列表，用于自定义标记
     */
    public void saveUserResourcePermissionByLoginName(String serviceName, String serviceType, String loginName, String uaToken, List<String> serviceTags, boolean isRegisterNode) {
        // Creates or reuses the resource row first, because its id keys both the permission row
        // and the tag rows saved below.
        int resourceId = resourceService.saveEx(serviceName, serviceType, null);
        // 获取当前用户信息
        if (StrUtil.isBlank(uaToken)) {
            // Falls back to the token of the current request, so a missing token needs a filled
            // RequestDataThreadLocalUtil.
            uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        }
        // Without any token, the login name desktop gets the fixed desktop admin cid. This path
        // saves no tags and ignores isRegisterNode.
        if (StrUtil.isBlank(uaToken) && "desktop".equalsIgnoreCase(loginName)) {
            resourcePermissionService.save(resourceId, serviceType, GlobalConstants.DESKTOP_ADMIN_CID, false);
            return;
        }
        // Resolves the cid that will own the permission. The login name is tried first, then the
        // user behind the token; when neither is found, ACCOUNT_NOT_FOUND is thrown with the login
        // name.
        JSONObject userInfo = userCenterService.getByLoginName(loginName, uaToken);
        Integer cid;
        if (userInfo == null) {
            JSONObject personnelEntity = userCenterService.getByToken(uaToken);
            if (MapUtil.isEmpty(personnelEntity)) {
                throw new KqException(KqRespCode.ACCOUNT_NOT_FOUND, loginName);
            }
            cid = personnelEntity.getInteger("cid");
        } else {
            cid = userInfo.getInteger("cid");
        }

        // isRegisterNode is passed straight to the permission save; registerCommonService passes
        // true here.
        resourcePermissionService.save(resourceId, serviceType, cid, isRegisterNode);
        resourceTagService.save(serviceTags, resourceId, serviceName);
    }


    /**
     * 根据数据集类型设置服务信息，不同的数据集类型，设置不同的数据集编码
     *
     * @param service 服务数据传输对象
     * @return 基础服务信息
     */
    private BaseServiceInfo setDataSourceType(ServiceInfoDTO service) {
        String serviceType = service.getServiceType();
        // convertTo picks the concrete BaseServiceInfo subtype. When it yields null, a plain
        // BaseServiceInfo is filled by hand from the DTO and returned without a data-source code
        // or the have flag.
        BaseServiceInfo serviceInfo = service.convertTo();
        if (serviceInfo == null) {
            serviceInfo = new BaseServiceInfo();
            serviceInfo.setName(service.getName());
            serviceInfo.setAlias(service.getAlias());
            serviceInfo.setStatus(service.getStatus());
            serviceInfo.setOwner(service.getOwner());
            serviceInfo.setCid(String.valueOf(service.getCid()));
            serviceInfo.setServiceType(ServiceType.get(service.getServiceType()));
            serviceInfo.setCreateTime(service.getCreateTime());
            serviceInfo.setEnabled(service.getEnabled()).setStartType(service.getStartType());
            return serviceInfo;
        }
        // have starts false; doFilterByPermission later sets it from the matched permission's
        // isowner.
        serviceInfo.setHave(false).setCreateTime(service.getCreateTime());
        // Each of the five listed types gets its own fixed data-source code, and other types keep
        // what convertTo set. The casts rely on convertTo producing an EntitySingleServiceInfo for
        // these types.
        switch (serviceType) {
            case "MapService":
                ((EntitySingleServiceInfo) serviceInfo).setDataSourceType(3);
                break;
            case "DataService":
                ((EntitySingleServiceInfo) serviceInfo).setDataSourceType(5);
                break;
            case "3DService":
                ((EntitySingleServiceInfo) serviceInfo).setDataSourceType(6);
                break;
            case "NetworkService":
                ((EntitySingleServiceInfo) serviceInfo).setDataSourceType(7);
                break;
            case "PlottingService":
                ((EntitySingleServiceInfo) serviceInfo).setDataSourceType(8);
                break;
            default:
                break;
        }
        return serviceInfo;
    }


    /**
     * 设置查询服务信息，包括资源ID、Big Data 服务ID以及权限详情
     *
     * @param result 返回的服务信息
     * @param serviceName    服务名
     * @param uaToken        token
     */
    private JSONObject setQueryServiceInfo(JSONObject result, String serviceName, String uaToken) {
        // Without a resource row, the result gets no resourceId, isowner or permissionDetails
        // fields.
        ResourceEntity resource = resourceService.getByServiceName(serviceName);
        if (resource == null) {
            return result;
        }
        String name = result.getString("name");
        if (StrUtil.isBlank(name)) {
            name = serviceName;
        }
        // The hit count comes from the service-info row found by name with an empty node URL.
        result.put("serviceHits", serviceInfoService.getBy(serviceName, "").getHits());
        // No permission rows means nothing is granted. The result gets isowner false and the null
        // detail set, but the resource and big-data ids are still added.
        List<ResourcePermissionEntity> permissions = resourcePermissionService.getBy(resource.getId());
        if (CollUtil.isEmpty(permissions)) {
            result.put("isowner", false);
            result.put("permissionDetails", PermissionDetail.getNull());
            result.put("resourceId", resource.getId());
            result.put("bigDataServiceId", resource.getBigDataServiceId());
            return result;
        }

        // User info is read once and reused for every permission row. It may be null for an
        // unknown token, and then only anonymous grants match.
        JSONObject userInfo = userCenterService.getByToken(uaToken);

        Map<String, Object> permissioned = new HashMap<>();
        // The loop stops at the first row that yields a non-empty result, so row order decides the
        // outcome when several rows would apply.
        for (ResourcePermissionEntity permission : permissions) {
            Map<String, Object> temp = permissionFilter(userInfo, uaToken,
                    String.valueOf(permission.getCreateBy()), permission.getGrantType(),
                    permission.getGrantId(), permission.getPermissionIds());
            if (MapUtil.isNotEmpty(temp)) {
                permissioned = temp;
                break;
            }
        }

        // No row applied to the caller, so the same no-permission answer as above is given.
        if (MapUtil.isEmpty(permissioned)) {
            result.put("isowner", false);
            result.put("permissionDetails", PermissionDetail.getNull());
            result.put("resourceId", resource.getId());
            result.put("bigDataServiceId", resource.getBigDataServiceId());
            return result;
        }
        // Copies isowner and permissionDetails from the matching row before the two ids are added.
        result.putAll(permissioned);
        result.put("resourceId", resource.getId());
        result.put("bigDataServiceId", resource.getBigDataServiceId());
        return result;
    }

    /**
     * 对权限进行过滤的方法
     * 根据用户信息、令牌、创建者信息、授权类型和授权ID等参数，确定用户的权限详情
     *
     * @param userInfo     用户信息的JSONObject，包含用户ID等信息
     * @param token        用户的令牌
     * @param createBy     资源创建者的ID
     * @param grantType    授权类型，如匿名、公共、个人等
     * @param grantId      授权ID，与授权类型关联
     * @param permissionIds 权限ID，用于详细过滤权限
     * @return JSONObject 返回过滤后的权限信息，包含是否为所有者和权限详情
     */
    private JSONObject permissionFilter(JSONObject userInfo, String token, String createBy, String grantType, String grantId, String permissionIds) {
        // An empty object means the grant does not apply to the caller. Both callers treat it as
        // no match and move on to the next row.
        JSONObject permission = new JSONObject();
        if (userInfo == null) {
            if (PermissionGrantType.ANONYMOUS.getName().equals(grantType)) {
                permission.put("isowner", false);
                permission.put("permissionDetails", PermissionDetail.getByIds(PermissionDetail.getAnonymousIds()));
            }
            return permission;
        }
        if (PermissionGrantType.ANONYMOUS.getName().equals(grantType)) {
            permission.put("isowner", false);
            permission.put("permissionDetails", PermissionDetail.getByIds(PermissionDetail.getAnonymousIds()));
        }
        if (PermissionGrantType.PUBLIC.getName().equals(grantType) && "/**".equals(grantId)) {
            permission.put("isowner", false);
            permission.put("permissionDetails", PermissionDetail.getByIds(permissionIds));
        }
        // The cid is compared as a string with grantId and with createBy, which both callers build
        // with String.valueOf.
        String userId = userInfo.getString("cid");
        if (PermissionGrantType.PERSONAL.getName().equals(grantType) && userId.equals(grantId)) {
            permission.put("isowner", false);
            permission.put("permissionDetails", PermissionDetail.getByIds(permissionIds));
        }
        if (PermissionGrantType.PRIVATE.getName().equals(grantType) && userId.equals(grantId)) {
            permission.put("isowner", true);
            permission.put("permissionDetails", PermissionDetail.getFull());
        }
        if (userId.equals(createBy)) {
            permission.put("isowner", true);
            permission.put("permissionDetails", PermissionDetail.getFull());
        }
        // A root user of the current tenant gets full rights on any grant row, including rows that
        // grant nothing to others. So once their user info is found, the first row checked already
        // matches.
        String tenantCode = RequestDataThreadLocalUtil.get().getTenantCode();
        if (userCenterService.isRootUser(token, tenantCode)) { // 超管判断
            permission.put("isowner", true);
            permission.put("permissionDetails", PermissionDetail.getFull());
        }
        return permission;
    }

    /**
     * Decides whether the tile cache can be shared between nodes. With storage version 2.0, it is
     * true only when the storage is neither a file path nor a folder path. With a blank or 1.0
     * version, it is true only when cachepathtype is mongodb. A missing TileStorageInfo or any
     * other version gives false.
     */
    private static boolean getSupportDistributedCache(JSONObject propsResult) {
        String tileStorageVersion = propsResult.getString("TileStorageVersion");
        JSONObject tileStorageInfo = propsResult.getJSONObject("TileStorageInfo");
        if (MapUtil.isEmpty(tileStorageInfo)) {
            return false;
        }
        Boolean isFilePath = tileStorageInfo.getBoolean("isFilePath");
        Boolean isFolderPath = tileStorageInfo.getBoolean("isFolderPath");
        // For example, version 2.0 with isFilePath false and isFolderPath false gives true.
        if ("2.0".equals(tileStorageVersion)) {
            return !isFilePath && !isFolderPath;
        }
        if (StringUtils.isBlank(tileStorageVersion) || "1.0".equals(tileStorageVersion)) {
            String cachepathtype = propsResult.getString("cachepathtype");
            return "mongodb".equals(cachepathtype);
        }
        return false;
    }


    /**
     * 查询服务属性
     *
     * @param serviceName 服务名称
     * @param uaToken     用户令牌
     * @param serviceType 服务类型
     * @return 返回查询到的服务属性
     */
    public JSONObject queryServiceInfo(String serviceName, String uaToken, String serviceType) {
        JSONObject result = new JSONObject();
        // queryServiceProps fills the result key. It throws through getServiceProps when the name
        // has no service rows.
        JSONObject props = queryServiceProps(serviceName, uaToken);
        if (MapUtil.isEmpty(props)) {
            return result;
        }
        JSONObject propsResult = props.getJSONObject("result");
        if (MapUtil.isEmpty(propsResult)) {
            return result;
        }
        // When the alias is blank it falls back to the service name, so the UI still has a label.
        if (StrUtil.isBlank(propsResult.getString("aliasName"))) {
            propsResult.put("aliasName", propsResult.getString("name"));
        }
        // URLs are rewritten in place before the cache flag is added and the props are stored.
        urlParserService.updateServiceInfoData(propsResult);
        propsResult.put("supportDistributedCache", getSupportDistributedCache(propsResult));
        result.put("props", propsResult);
        // Disabled services and aggregation services stop here with only props. Node metadata is
        // fetched only for enabled services that are not aggregated.
        if (!Boolean.TRUE.equals(propsResult.get("enabled")) ||
                "AggrService".equals(propsResult.getString("serviceType"))) {
            return result;
        }
        // Metadata is read from the nodes the service is deployed on. An empty alias list is
        // reported as a bad request that names the service.
        List<String> aliases = (List<String>) propsResult.getObject("nodeAliases", List.class);
        if (aliases.isEmpty()) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("%s无可用节点", serviceName));
        }
        // An explicit serviceType overrides the stored one, but only for the metadata lookup.
        if (StrUtil.isBlank(serviceType)) {
            serviceType = propsResult.getString("serviceType");
        }
        // The metadata entries are merged into the top level. Its serviceinfo object then receives
        // all props, so props win when keys clash.
        result.putAll(gisManagerService.getServiceMateData(serviceName, serviceType, aliases));
        JSONObject serviceInfo = result.getJSONObject("serviceinfo");
        if (MapUtil.isEmpty(serviceInfo)) {
            return result;
        }
        serviceInfo.putAll(propsResult);

        // The view URL is rebuilt only when useNewViewer is set. It is then copied back into props
        // so both objects agree.
        if (!Boolean.TRUE.equals(serviceInfo.getBoolean("useNewViewer"))) {
            return result;
        }
        serviceInfo = urlParserService.updateViewUrl(serviceInfo);
        propsResult.put("viewurl", serviceInfo.getString("viewurl"));
        result.put("props", propsResult);
        return result;
    }


    /**
     * 获取服务权限列表
     */
    public List<JSONObject> getServicePermission(String param) {
        // param is a JSON array of objects that each carry a serviceUrl. Every entry is annotated
        // in place, and the same list is returned.
        List<JSONObject> list = JSON.parseArray(param, JSONObject.class);
        if (CollUtil.isEmpty(list)) {
            return ListUtil.toList();
        }
        for (JSONObject map : list) {
            map.put("isHealthy", true);
            String serviceUrl = map.get("serviceUrl").toString();
            // The service name is taken from the path of the proxied URL.
            String serviceName = CommonUtil.getServiceNameFromProxyUri(URLUtil.url(serviceUrl).getPath());
            // Third-party services only get an existence mark, with no permission or status.
            if (tpServiceInfoService.isExist(serviceName)) {
                map.put("isExists", true);
            } else {
                JSONObject props;
                try {
                    String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
                    // getServiceProps throws when the name has no rows, and this catch turns that
                    // into isExists false.
                    props = queryServiceProps(serviceName, uaToken);
                } catch (Exception e) {
                    map.put("isExists", false);
                    continue;
                }
                if (MapUtil.isEmpty(props)) {
                    map.put("isExists", true);
                    map.put("permissionDetails", PermissionDetail.getNull());

                    BaseServiceInfo service = getServiceProps(serviceName);
                    if (service != null) {
                        map.put("status", service.getStatus());
                    }
                    continue;
                }
                // Copies the caller's permission details and the status from the assembled props.
                JSONObject result = props.getJSONObject("result");
                map.put("isExists", true);
                map.put("permissionDetails", result.get("permissionDetails"));
                map.put("status", result.getString("status"));
            }
            map.put("isHealthy", true);
        }
        return list;
    }

    /**
     * 查询服务属性
     *
     * @param serviceName 服务名称
     * @return 返回查询到的服务属性
     */
    public JSONObject queryServiceProps(String serviceName, String uaToken) {
        JSONObject props = new JSONObject();
        // getServiceProps refreshes and merges the stored properties. The result is turned into a
        // JSONObject so that fields outside the typed model can be added.
        BaseServiceInfo service = getServiceProps(serviceName);
        JSONObject result = JSON.parseObject(JSON.toJSONString(service));
        // Adds resourceId, hit count and the caller's permission fields in place on the same
        // object.
        setQueryServiceInfo(result, serviceName, uaToken);
        // An aggregated service group repeats each member's url, guid and token under
        // service_-prefixed keys, and uses wmts_url as the group's own url.
        if (Boolean.TRUE.equals(result.getBoolean("isAggrServiceGroup"))) {
            JSONArray jsonArray = result.getJSONArray("services");
            JSONArray newJsonArray = new JSONArray();
            if (CollUtil.isNotEmpty(jsonArray)) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    jsonObject.put("service_url", jsonObject.getString("url"));
                    jsonObject.put("service_guid", jsonObject.getString("guid"));
                    jsonObject.put("service_token", jsonObject.getString("token"));
                    newJsonArray.add(jsonObject);
                }
            }
            result.put("services", newJsonArray);
            result.put("isowner", result.getBoolean("isowner"));
            result.put("url", result.getString("wmts_url"));
            result.put("serviceHits", result.getInteger("serviceHits"));
            JSONObject jsonObject = urlParserService.updateViewUrl(result);
            result.put("viewurl", jsonObject.getString("viewurl"));
            // Groups are always reported with state 0.
            result.put("state", 0);
            result.put("status", result.getString("status"));
            // Tags are looked up by resourceId, which is present only if setQueryServiceInfo found
            // a resource row.
            List<String> tags = resourceTagService.getByServiceId(result.getInteger("resourceId"));
            result.put("serviceTags", CollUtil.join(tags, ","));
            props.put("result", result);
        } else {
            urlParserService.updateServiceInfoData(result);
            // Derives cachepathtype and a display cachepath from the tile-storage description.
            // getSupportDistributedCache later reads the cachepathtype set here.
            JSONObject tileStorageInfo = result.getJSONObject("TileStorageInfo");
            if (MapUtil.isNotEmpty(tileStorageInfo)) {
                String cachePathType = tileStorageInfo.getString("type");
                result.put("cachepathtype", cachePathType);
                switch (cachePathType) {
                    case "baidu":
                    case "MBTiles":
                    case "BundleTiles":
                    case "KQSpatialDB":
                        result.put("cachepath", tileStorageInfo.getString("path"));
                        break;
                    case "KQDM":
                    case "KQOracle":
                    case "KQPostgreSQL":
                        JSONObject conn = tileStorageInfo.getJSONObject("connInfo");
                        String cachePath = cachePathType + "://" + conn.getString("username") + "/" + conn.getString("database");
                        result.put("cachepath", cachePath);
                        break;
                    case "KQMySQL":
                        conn = tileStorageInfo.getJSONObject("connInfo");
                        cachePath = cachePathType + "://" + conn.getString("username") + "@" + conn.getString("server") + ":" + conn.getString("instance") + "/" + conn.getString("database");
                        result.put("cachepath", cachePath);
                        break;
                    case "KQMongoDB":
                        conn = tileStorageInfo.getJSONObject("connInfo");
                        cachePath = "mongodb://" + conn.getString("server") + "/" + conn.getString("database");
                        result.put("cachepath", cachePath);
                        break;
                    default:
                        result.put("cachepath", tileStorageInfo.getString("path"));
                        break;
                }
            }
            // A missing unitType is inferred from the projection text. A prj that contains Degree
            // and not metre gives degree; anything else gives meter.
            if (StrUtil.isEmpty(result.getString("unitType"))) {
                JSONObject sr = result.getJSONObject("sr");
                if (sr != null) {
                    String prj = sr.getString("prj");
                    boolean isdegree = prj.contains("Degree") && !prj.contains("metre");
                    result.put("unitType", isdegree ? "degree" : "meter");
                }
            }
            List<String> tags = ListUtil.toList();
            // Tags are loaded only when resourceId points to an existing resource. Otherwise
            // serviceTags is built from an empty list.
            ResourceEntity resource = resourceService.getById(result.getInteger("resourceId"));
            if (resource != null) {
                tags = resourceTagService.getByServiceId(resource.getId());
            }
            result.put("serviceTags", CollUtil.join(tags, ","));
            props.put("result", result);
        }
        return props;
    }


    /**
     * 查询大数据服务
     */
    public JSONObject queryBigDataServiceProps(String serviceName) {
        // Big-data services are read from the service-info table rather than from the GIS nodes.
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject props = new JSONObject();
        ServiceInfoParam param = new ServiceInfoParam().setServiceName(serviceName);
        List<BaseServiceInfo> bigDataServices = serviceInfoService.getKqServiceBy(param);
        if (CollUtil.isEmpty(bigDataServices)) {
            // With no row for the name, the returned object has no props key.
            return props;
        }
        // The big-data node type is passed as a string. Every row gets the aliases of all matching nodes,
        // but only the first row is used.
        List<String> nodeList = getServiceRegInfo(null, null, null, null, GlobalConstants.NODE_TYPE_BIG_DATA.toString())
                .stream().map(KqServiceRegInfo::getServiceAlias).collect(Collectors.toList());
        if (CollUtil.isNotEmpty(nodeList)) {
            bigDataServices.forEach(s -> s.setNodeAliases(nodeList));
        }
        // Only the first row is described. It is turned into a JSONObject before the permission
        // fields are added.
        JSONObject resultProps = JSONObject.parseObject(JSON.toJSONString(bigDataServices.get(0)));
        String serviceType = resultProps.getString("serviceType");
        setQueryServiceInfo(resultProps, serviceName, uaToken);
        String serverName, metaDataUrl, methodUrl;
        // Each big-data type maps to a server path segment, two URL templates and a translated
        // type label. Dataflow also gets an emulator path and a refreshed running state; any other
        // type is rejected as a bad request.
        if ("dataflow".equals(serviceType)) {
            serverName = "streaming";
            metaDataUrl = bigDataManager.getDataflowMetadataUrl(serviceName);
            methodUrl = bigDataManager.getDataflowMethodListUrl(serviceName);
            resultProps.put("serviceTypeAliasName", TranslateUtil.getMsg("service.type.stream.service"));
            resultProps.put("emulatorPath", bigDataManager.dataflowEmulator(resultProps.getString("bigDataServiceId")));
            bigDataStreamState(resultProps);
        } else if ("geocoding".equals(serviceType)) {
            serverName = "geosearch";
            metaDataUrl = bigDataManager.getGeocodingMetadataUrl(serviceName);
            methodUrl = bigDataManager.getGeocodingMethodListUrl(serviceName);
            resultProps.put("serviceTypeAliasName", TranslateUtil.getMsg("service.type.geo.service"));

        } else {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "系统有误!");
        }
        // The template is filled with bigDataHost and the service name. A non-success code is only
        // logged, and the props then have no metadata.
        String result = kqHttpClient.get(String.format(metaDataUrl, bigDataHost, serviceName)).body();
        JSONObject metaDataJson = JSON.parseObject(result);
        if (KqRespCode.SUCCESS.getCode() == metaDataJson.getInteger("code")) {
            resultProps.put("metadata", metaDataJson.getJSONObject("content"));
        } else {
            log.error("[{}] result error, result is [{}]", String.format(metaDataUrl, bigDataHost, serviceName), result);
        }
        String method = kqHttpClient.get(String.format(methodUrl, bigDataHost, serviceName)).body();
        JSONObject methodResult = JSON.parseObject(method);
        if (KqRespCode.SUCCESS.getCode() == methodResult.getInteger("code")) {
            // Only the capabilities of the first result entry are scanned, and each command is
            // given a link to the REST API page.
            JSONArray content = methodResult.getJSONObject("content").getJSONArray("result");
            if (content.size() > 0) {
                JSONArray capbilities = content.getJSONObject(0).getJSONArray("capbilities");
                if (CollUtil.isNotEmpty(capbilities)) {
                    String serverUrl = CommonUtil.getGISServerUri();
                    for (int i = 0; i < capbilities.size(); i++) {
                        JSONArray commands = capbilities.getJSONObject(i).getJSONArray("commands");
                        if (CollUtil.isNotEmpty(commands)) {
                            // For example, type geocoding, command search and service svc give
                            // <server>/manager/third/restapi/index.html?pathId=geocoding-search&servicename=svc&serverUrl=<server>/bigdata/geosearch.
                            String format = "%s/manager/third/restapi/index.html?pathId=%s-%s&servicename=%s&serverUrl=%s/bigdata/%s";
                            for (int j = 0; j < commands.size(); j++) {
                                String methodName = commands.getJSONObject(j).getString("name");
                                commands.getJSONObject(j).put("url", String.format(format, serverUrl, serviceType, methodName, serviceName, serverUrl, serverName));
                            }
                        }
                    }

                }
                // method is set whenever content has entries, whether or not any commands were
                // linked.
                resultProps.put("method", content);
            }
        }
        // Tags use the resource id that setQueryServiceInfo added, if there was a resource row.
        List<String> tags = resourceTagService.getByServiceId(resultProps.getInteger("resourceId"));
        resultProps.put("serviceTags", CollUtil.join(tags, ","));
        props.put("props", resultProps);
        return props;
    }


    /**
     * 根据条件查询服务列表
     */
    public List<BaseServiceInfo> listByToken(String orderParam, String orderType, String serviceName) {
        // Merges three sources into one list: the user's service types from any folder, the
        // dataflow and geocoding services in {bigData} on bigDataHost, and the common services in
        // {public}.
        List<ServiceInfoDTO> services = ListUtil.toList();
        //先查询普通服务
        List<KqServiceType> sts = serviceTypeService.getUserServiceType();
        List<String> serviceTypes = sts.stream().map(KqServiceType::getName).collect(Collectors.toList());
        List<ServiceInfoDTO> userServices = gisManagerService.queryService(null, serviceTypes,
                serviceName, null, orderParam, orderType, null);
        if (CollUtil.isNotEmpty(userServices)) {
            services.addAll(userServices);
        }
        //大数据服务
        serviceTypes = ListUtil.toList("dataflow", "geocoding");
        List<ServiceInfoDTO> bigDataServices = gisManagerService.queryService("{bigData}", serviceTypes,
                serviceName, null, orderParam, orderType, ListUtil.toList(bigDataHost));
        if (CollUtil.isNotEmpty(bigDataServices)) {
            services.addAll(bigDataServices);
        }
        //公共服务
        serviceTypes = ListUtil.toList(ServiceType.COMMON_SERVICE.getValue());
        List<ServiceInfoDTO> commonServices = gisManagerService.queryService("{public}", serviceTypes,
                serviceName, null, orderParam, orderType, null);
        if (CollUtil.isNotEmpty(commonServices)) {
            services.addAll(commonServices);
        }
        if (CollUtil.isEmpty(services)) {
            ListUtil.toList();
        }
        List<BaseServiceInfo> result = ListUtil.toList();

        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        // Only services with a permission row that applies to the caller remain after this filter.
        List<BaseServiceInfo> serviceInfos = doFilterByPermission(services, uaToken);
        for (BaseServiceInfo info : serviceInfos) {
            // Common services take their url from their first capability.
            if (info instanceof CommonServiceInfo) {
                info.setUrl(((CommonServiceInfo) info).getCapbilities().get(0).getServiceUrl());
            }
            Map<String, Object> permission = info.getPermissionDetails();
            // A service is returned only when its permission details hold browse equal to "1".
            if (MapUtil.isEmpty(permission) ||
                    !"1".equals(permission.get("browse").toString())) {
                continue;
            }
            // RealSpace entries are given type 11 before their URLs are rewritten.
            if (ServiceType.isRealSpaceService(info.getServiceType())) {
                ((RealSpaceServiceInfo) info).setType(11);
            }
            // URLs are rewritten on a JSON copy, which is then parsed back into a typed object.
            JSONObject s = urlParserService.updateServiceInfoData(info);
            result.add(BaseServiceInfo.parse(s));
        }
        return result;
    }


    /**
     * 根据目录类型，目录名称，服务类型，条件名，分页数等条件查询服务列表
     */
    public JSONObject listByUserFolder(String folderType, String folderName,
                                       List<String> serviceTypes, Integer pageNum,
                                       Integer pageSize, String orderParam, String orderType,
                                       String serviceName, List<String> serviceTags) {
        log.info("### current folderType is [ {} ]", folderType);
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        List<String> serverUrls = ListUtil.toList();
        // A blank folder type means the user folder.
        if (StrUtil.isBlank(folderType)) {
            folderType = KqFolderType.UserServiceFolder.getDesc();
        }
        // The common folder first re-syncs common services from the GIS layer so the query below
        // sees current rows, and then always uses the type names for code 2. The user and big-data
        // folders keep types the caller gave and otherwise use codes 1 and 3. Big-data queries are
        // also limited to bigDataHost.
        if (KqFolderType.CommonServiceFolder.getDesc().equals(folderType)) {
            registerCommonService();
            serviceTypes = serviceTypeService.getServiceTypeName(2);
        } else if (KqFolderType.UserServiceFolder.getDesc().equals(folderType)) {
            if (CollUtil.isEmpty(serviceTypes)) {
                serviceTypes = serviceTypeService.getServiceTypeName(1);
            }
        } else if (KqFolderType.BigDataServiceFolder.getDesc().equals(folderType)) {
            serverUrls.add(bigDataHost);
            if (CollUtil.isEmpty(serviceTypes)) {
                serviceTypes = serviceTypeService.getServiceTypeName(3);
            }
        }
        List<ServiceInfoDTO> services = ListUtil.toList();
        //分页查询
        Map<String, Long> totals = MapUtil.newHashMap(true);
        // One paged query runs per type, so each type has its own total and the same page number
        // applies to all of them. With two types and pageSize 10, up to 20 records are collected.
        for (String t : serviceTypes) {
            IPage<ServiceInfoDTO> pageInfo = gisManagerService.queryPageService(folderName, ListUtil.toList(t), serviceName, serviceTags, orderParam, orderType, pageNum, pageSize, serverUrls);
            totals.put(t, pageInfo.getTotal());
            services.addAll(pageInfo.getRecords());
        }
        List<BaseServiceInfo> serviceInfos = doFilterByPermission(services, uaToken);
        Map<String, JSONObject> serviceMap = filterService(serviceInfos, pageNum, pageSize, totals);
        //放入 <服务类型，服务信息>
        JSONObject map = new JSONObject();
        // The result is keyed by the folder type, with the tag counts alongside.
        map.put(folderType, serviceMap);
        map.put("serviceTags", getTags());
        return map;
    }

    /**
     * Counts how many tag rows carry each tag name across all resources. For example, rows a, b, a
     * give a with count 2 and b with count 1.
     */
    private List<Map<String, Object>> getTags() {
        List<ResourceTagEntity> tags = resourceTagService.list();
        List<String> collect = tags.stream().map(s -> s.getServiceTag()).collect(Collectors.toList());
        List<Map<String, Object>> list = ListUtil.toList();
        Map<String, Integer> countMap = CollUtil.countMap(collect);
        for (Map.Entry<String, Integer> e : countMap.entrySet()) {
            JSONObject tagMap = new JSONObject();
            tagMap.put("serviceTagName", e.getKey());
            tagMap.put("serviceTagCounts", e.getValue());
            list.add(tagMap);
        }
        return list;
    }

    private void bigDataStreamState(JSONObject jsonObject) {
        // A content of "1" means running, and any other non-blank value means stopped. A blank
        // answer leaves both the props and the stored status untouched.
        String content = bigDataManager.dataflowState(jsonObject.getString("bigDataServiceId"));
        if (StrUtil.isBlank(content)) {
            return;
        }
        KqGisServiceStateEnum serviceState = "1".equals(content)
                ? KqGisServiceStateEnum.Running
                : KqGisServiceStateEnum.Stopped;
        jsonObject.put("status", serviceState.getStatus());
        jsonObject.put("state", serviceState.getState());
        // The derived status is also written back to the big-data record, not only to the returned
        // JSON.
        bigDataOperationService.updateBigDataStatus(jsonObject.getString("name"),
                serviceState.getStatus(), serviceState.getState());
    }

    /**
     * 通过权限过滤服务列表。
     *
     * @param services 包含服务信息的列表。
     * @param uaToken 用户代理请求令牌。
     * @return 过滤后的服务信息列表。
     */
    public List<BaseServiceInfo> doFilterByPermission(List<ServiceInfoDTO> services, String uaToken) {
        List<BaseServiceInfo> resultList = ListUtil.toList();
        if (CollUtil.isEmpty(services)) {
            return resultList;
        }
        // User info is fetched once for the whole list. A null result limits every service to
        // anonymous grants.
        JSONObject userInfo = userCenterService.getByToken(uaToken);
        log.info("### the userInfo is [ {} ]", userInfo);
        // All resource ids are collected first so tags for the whole list can be fetched by
        // resource id. setTag then keeps only the current service's tags.
        List<Integer> rids = services.stream().map(ServiceInfoEntity::getResourceId).collect(Collectors.toList());
        for (ServiceInfoDTO s : services) {
            BaseServiceInfo serviceInfo = setDataSourceType(s);
            if (serviceInfo == null) {
                continue;
            }
            JSONObject permissioned = null;
            // 获取当前登录人与授权策略相符的权限
            for (ResourcePermissionEntity entity : s.getResourcePermissions()) {
                permissioned = permissionFilter(userInfo, uaToken, String.valueOf(entity.getCreateBy()),
                        entity.getGrantType(), entity.getGrantId(), entity.getPermissionIds());
                if (MapUtil.isNotEmpty(permissioned)) {
                    serviceInfo.setHave(permissioned.getBoolean("isowner"));
                    serviceInfo.setPermissionDetails(permissioned.getJSONObject("permissionDetails"));
                    break;
                }
            }

            if (MapUtil.isEmpty(permissioned)) {
                continue;
            }
            setTag(serviceInfo, resourceTagService.getByResourceId(rids));
            // The thumbnail URL is rewritten last, and the returned object replaces the local
            // reference.
            serviceInfo = urlParserService.updateThumbUrl(serviceInfo);
            resultList.add(serviceInfo);
        }
        return resultList;
    }


    /**
     * 对服务列表进行过滤，并按服务类型分组，计算运行中服务的数量，并对过滤后的结果进行分页
     *
     * @param resultList 待过滤的服务列表，包含各种类型的服务信息
     * @param pageNum 当前页码，用于生成Pageable
     * @param pageSize 每页大小，用于生成Pageable
     * @param totals 各服务类型的总数，用于生成PageImpl
     * @return 返回一个映射，键为服务类型，值为分页后的服务信息，包括运行中服务的数量
     */
    private Map<String, JSONObject> filterService(List<BaseServiceInfo> resultList, Integer pageNum, Integer pageSize, Map<String, Long> totals) {
        Map<ServiceType, List<BaseServiceInfo>> groupMap =
                resultList.stream().collect(Collectors.groupingBy(BaseServiceInfo::getServiceType));
        Map<String, JSONObject> serviceMap = MapUtil.newHashMap();
        groupMap.forEach((serviceType, groupList) -> {
            List<JSONObject> updateUrl = ListUtil.toList();
            // 创建一个AtomicInteger变量，用于统计状态为running的服务数量
            AtomicInteger runningServicesCount = new AtomicInteger();
            groupList.forEach(serviceInfo -> {
                JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(serviceInfo));
                // The running count covers only the records on this page, not the whole type.
                if ("running".equals(serviceInfo.getStatus())){
                    runningServicesCount.getAndIncrement();
                }
                updateUrl.add(urlParserService.updateServiceInfoData(jsonObject));
            });
            // pageNum is 1-based, so page 1 becomes page index 0.
            Pageable pageable = PageRequest.of(pageNum - 1, pageSize);
            String st = serviceType.getValue();
            // Totals for big-data types are keyed by short names. The enum value is lowercased and
            // every occurrence of service is removed, so a value such as DataflowService would
            // become dataflow.
            if (ServiceType.isBigDataService(serviceType)) {
                st = serviceType.getValue().toLowerCase().replace("service", "");
            }
            // A type without a total is dropped, as below
            if (!totals.containsKey(st)) {
                return;
            }
            // The total comes from the query rather than the list size, so every page reports the
            // full count for its type.
            Page<JSONObject> page = new PageImpl<>(updateUrl, pageable, totals.get(st));
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(page));
            jsonObject.put("runningServicesCount", runningServicesCount.intValue());
            serviceMap.put(st, jsonObject);
        });
        // Rebuilds the map in the key order of totals. A type that has a total but no remaining
        // records is left out.
        Map<String, JSONObject> map = MapUtil.newHashMap(true);
        for (String k : totals.keySet()) {
            if (serviceMap.containsKey(k)) {
                map.put(k, serviceMap.get(k));
            }
        }
        return map;
    }

    /**
     * 根据文件夹名称查询标签
     * <p>
     * 本方法主要用于根据给定的文件夹名称，检索与之相关的标签列表
     * 它首先验证文件夹名称的有效性，然后根据预设的特殊文件夹名称列表，调用相应的服务来获取标签
     *
     * @param folderName 文件夹名称，用于定位特定的标签集合
     * @return 返回标签列表，以JSONObject的形式。列表可能为空，如果文件夹名称不在预设列表中
     */
    public List<JSONObject> selectTags(String folderName) {
        if (StrUtil.isBlank(folderName)) {
            return ListUtil.toList();
        }
        if (!"{root}".equals(folderName) && !"{bigData}".equals(folderName)) {
            return ListUtil.toList();
        }
        return resourceTagService.getByFolderName(folderName);
    }

    /**
     * 注册通用服务元数据
     * 该方法用于查询指定< URL >下的通用服务，并将它们的信息保存到数据库中
     */
    public void registerCommonService(String... urls) {
        // Defaults to the lite node's URL, and a first argument replaces it. Only that URL's host
        // and port go into the cache.
        String url = ClusterServiceImpl.liteServiceNode.toUrl();
        if (urls != null && urls.length > 0) {
            url = urls[0];
        }
        URL u = URLUtil.url(url);
        KqServerInfo info = new KqServerInfo(u.getHost(), u.getPort());
        Map<String, List<KqServerInfo>> serverNode = MapUtil.newHashMap();
        // Common metadata comes from the GIS service layer. If there is none, nothing is saved and
        // the cache keeps its previous value.
        List<ServiceMetadata> result = gisService.getCommonMetadata();
        if (CollUtil.isEmpty(result)) {
            return;
        }
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        for (ServiceMetadata metadata : result) {
            String serviceName = metadata.getServiceName();
            // A row is inserted only when no row exists for this name at this node URL; existing
            // rows are left unchanged.
            ServiceInfoEntity serviceInfo = serviceInfoService.getBy(serviceName, url);
            if (serviceInfo == null) {
                serviceInfoService.removeBy(serviceName, "");
                List<CapabilityInfo> capbilities = metadata.getCapbilities();
                // The alias is the first capability's alias, or null when there are no
                // capabilities.
                String alias = CollUtil.isEmpty(capbilities) ? null : capbilities.get(0).getAlias();

                ServiceInfoEntity entity = new ServiceInfoEntity().setName(serviceName).setAlias(alias);
                entity.setServiceType(ServiceType.COMMON_SERVICE.getValue()).setOwner("root");
                entity.setServiceStatus("noState").setNodeUrl(url).setFolderId(2);
                entity.setProperty(JSON.toJSONString(metadata));
                serviceInfoService.save(entity);
            }
            // Root's permission is saved on every pass, whether or not a row was inserted.
            saveUserResourcePermissionByLoginName(serviceName, "CommonService", "root", uaToken, null, true);
            log.info("save service permission ok");
            serverNode.put(serviceName, ListUtil.toList(info));
        }
        // Stores a map from each common service name to this one server, replacing what the cache
        // held under that key.
        kanqCacheFacade.set(GlobalConstants.SERVICES_NODE_HASH_NAME, serverNode);
    }

    private void registerUserAuthService() {
        if (StrUtil.isBlank(authHost)) {
            return;
        }
        String serviceName = "userAuth";
        // authHost must be host:port. For authhost:9000, the id becomes userAuth-authhost.9000 and
        // the health check targets authhost:9000/mnt/health.
        String host = authHost.split(":")[0];
        String port = authHost.split(":")[1];
        NewService newService = new NewService();
        String id = serviceName + "-" + host + "." + port;
        newService.setId(id);
        newService.setName(serviceName);
        newService.setAddress(host);
        newService.setPort(Integer.parseInt(port));
        String checkUrl = String.format("http://%s/mnt/health", authHost);
        // Existing registrations under the name are removed first, so a restart leaves a single
        // current instance.
        if (CollUtil.isNotEmpty(kqConsulClient.getAllInstances(serviceName, null))) {
            kqConsulClient.deregisterServiceByServiceName(serviceName);
        }
        kqConsulClient.registerService(newService, checkUrl, false);
    }

    /**
     * 根据服务别名获取服务URL列表
     * 此方法首先检查当前环境是否为Lite模式如果是，则直接返回Lite模式的服务URL
     * 否则，根据提供的服务别名列表获取相应的GIS服务地址
     *
     * @param serviceAliases 服务别名列表，用于获取指定服务的GIS服务地址
     * @return 服务URL数组，包含所有匹配的GIS服务地址
     */
    public String[] getServiceUrls(List<String> serviceAliases) {
        // Lite mode has one node, so the aliases are ignored.
        if (CommonUtil.isLite()) {
            return new String[]{ClusterServiceImpl.liteServiceNode.toUrl()};
        }
        String[] aliases = null;
        // An empty alias list is passed to Consul as null rather than as an empty array.
        if (!CollUtil.isEmpty(serviceAliases)) {
            aliases = new String[serviceAliases.size()];
            serviceAliases.toArray(aliases);
        }
        return kqConsulClient.getGisServiceAddrByAlias(aliases);
    }


    /**
     * 保存服务信息
     *
     * @param serviceName 服务名称
     * @param props 服务属性
     * @param isBigData 是否为大数据服务
     */
    public void saveServiceinfo(String serviceName, KqServicePropsParams props, Boolean isBigData) {
        if (props == null) {
            return;
        }
        // Big-data services update alias and description in their own store. Tags change only when
        // that update succeeds and the tag string is not blank, so a blank string keeps the
        // existing tags.
        if (isBigData) {
            Boolean updated = bigDataOperationService.updateBigDataInfo(serviceName, props.getAliasname(), props.getDescription());
            if (Boolean.TRUE.equals(updated) && StrUtil.isNotBlank(props.getServiceTags())) {
                List<String> serviceTags = StrUtil.split(props.getServiceTags(), ',');
                if (CollUtil.isNotEmpty(serviceTags)) {
                    resourceService.updateTag(serviceName, serviceTags);
                }
            }
        } else {
            // The name argument replaces any name carried in props.
            props.setName(serviceName);
            gisManagerService.updateServiceProps(props);
            // Tags are comma-separated, so "a,b" becomes a and b. A blank string clears them by
            // passing null.
            if (StrUtil.isNotBlank(props.getServiceTags())) {
                List<String> serviceTags = StrUtil.split(props.getServiceTags(), ',');
                if (CollUtil.isNotEmpty(serviceTags)) {
                    resourceService.updateTag(serviceName, serviceTags);
                }
            } else {
                resourceService.updateTag(serviceName, null);
            }
        }
    }

    /**
     * 更新服务信息
     *
     * @param serviceName 要更新信息的服务名称
     * @param props 包含服务新属性的参数对象
     * @param uaToken 用户的认证凭证
     * @param resourceId 资源ID，用于检查权限
     * @param isBigData 是否为大数据服务
     */
    public void updateServiceInfo(String serviceName, KqServicePropsParams props, String uaToken, Integer resourceId, Boolean isBigData) {
        //校验服务权限
        boolean isPermission = resourcePermissionService.check(resourceId, uaToken, "edit");
        // The edit permission on the resource is checked before anything changes.
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(),
                    String.format("当前角色没有 %s -> %s 服务的权限！", ServiceOperationsEnums.getDescZhByDesc("edit"), serviceName));
        }

        if (isBigData) {
            saveServiceinfo(serviceName, props, true);
        } else {
            //查询所有上线的节点该服务的状态
            KqRespEntity<List<KqServiceLiteInfo>> serviceinfoEntity = queryServiceInfo(serviceName);
            if (!KqRespEntity.SUCCESS.getCode().equals(serviceinfoEntity.getCode())) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), serviceinfoEntity.getMsg());
            }
            List<KqServiceLiteInfo> serviceinfoList = serviceinfoEntity.getData();
            // Stopped node entries are dropped, and the update is refused if none remain.
            serviceinfoList.removeIf(kqServiceLiteInfo -> "stopped".equalsIgnoreCase(kqServiceLiteInfo.getStatus()));
            if (CollUtil.isEmpty(serviceinfoList)) {
                throw new KqException(KqRespCode.BAD_REQUEST, String.format("service %s is stopped!", serviceName));
            }
            // Only the first remaining node entry's status is looked at.
            KqServiceLiteInfo kqServiceLiteInfo = serviceinfoList.get(0);
            String status = kqServiceLiteInfo.getStatus();
            if ("stopped".equals(status)) {
                throw new KqException(KqRespCode.BAD_REQUEST, String.format("service %s is stopped!", serviceName));
            }
            //停止服务
            try {
                // A failed stop aborts before anything is saved. A failed start is reported after
                // the new props have already been saved.
                operateServiceManager.operateService(serviceName, "stop", null);
            } catch (KqException e) {
                throw new KqException(KqRespCode.SERVICE_STOP_FAILED.getCode(), e.getMessage());
            }
            saveServiceinfo(serviceName, props, false);
            //启动服务
            try {
                operateServiceManager.operateService(serviceName, "start", null);
            } catch (KqException e) {
                throw new KqException(KqRespCode.SERVICE_START_FAILED.getCode(), e.getMessage());
            }
        }
    }

    /**
     * 查询服务信息
     * 此方法通过调用gisManagerService的getServiceLiteInfoInOpNodes方法，来获取在可用节点上的服务的轻量级信息
     * 它旨在简化客户端获取服务信息的过程，避免传递复杂的数据结构或执行多个操作
     *
     * @param serviceName 服务名称，用于指定要查询的服务
     * @return 返回一个KqRespEntity对象，其中包含一个List<KqServiceLiteInfo>，这是服务的轻量级信息列表
     */
    public KqRespEntity<List<KqServiceLiteInfo>> queryServiceInfo(String serviceName) {
        // Each node entry gets the service's resource id when a resource row exists.
        List<KqServiceLiteInfo> infos = gisManagerService.getServiceLiteInfoInOpNodes(serviceName);
        if (!CollUtil.isEmpty(infos)) {
            for (KqServiceLiteInfo info : infos) {
                ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
                if (kqResource != null) {
                    info.setResourceId(kqResource.getId());
                }
            }
        }
        return KqRespEntity.success(infos);
    }

    /**
     * Lists every map service, newest change first. It keeps only services the caller has an
     * applying permission for and rewrites their URLs.
     */
    public JSONArray getMapServices() {
        JSONArray result = new JSONArray();
        // 查询地图服务
        List<ServiceInfoDTO> services = gisManagerService.queryService(null, ListUtil.toList("MapService"),
                null, null, "lastModifyTime", "desc", null);
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        List<BaseServiceInfo> serviceInfos = doFilterByPermission(services, uaToken);
        for (BaseServiceInfo info : serviceInfos) {
            result.add(urlParserService.updateServiceInfoData(info));
        }
        return result;
    }

    /**
     * Returns the first Anonymous permission row of the service's resource, or null if there is
     * none. A missing resource is reported as a bad request.
     */
    public ResourcePermissionEntity getAnonymousPermission(String serviceName) {
        ResourceEntity kqResource = resourceService.getByServiceName(serviceName);
        if (kqResource == null) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(),
                    String.format("%s no resource!", serviceName));
        }
        List<ResourcePermissionEntity> list = resourcePermissionService.getBy(kqResource.getId(), "Anonymous");
        return CollUtil.isEmpty(list) ? null : list.get(0);
    }

    public String getVersionType() {
        return versionType;
    }

    public Map<String, Object> getEsEnabled() {
        return MapUtil.of("esEnabled", esEnabled);
    }

    /**
     * Stamps creator and modifier with the caller's cid when the token resolves to a user;
     * otherwise the task is passed on as given.
     */
    public boolean addTask(TaskDTO taskVO) {
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject personnelEntity = userCenterService.getByToken(uaToken);
        if (MapUtil.isNotEmpty(personnelEntity)){
            String userId = personnelEntity.getString("cid");
            taskVO.setCreateBy(userId);
            taskVO.setModifyBy(userId);
        }
        return gisManagerService.addTask(taskVO);
    }

    /**
     * Without a filter, every enum entry that has a service URL is listed under its description.
     * With a filter, only the first entry whose description matches case-insensitively is listed.
     * URLs are built on the gateway URL.
     */
    public Map<String, String> getServiceUrl(String serviceTypeParam) {
        Map<String, String> map = MapUtil.newHashMap();
        String gatewayUrl = CommonUtil.getGatewayUrl(true);
        for (KqServiceTypeEnum kqServiceTypeEnum : KqServiceTypeEnum.values()) {
            String serviceUrl = kqServiceTypeEnum.getServiceUrl();
            if (StrUtil.isBlank(serviceUrl)) {
                continue;
            }
            String desc = kqServiceTypeEnum.getDesc();
            if (StrUtil.isBlank(serviceTypeParam)) {
                map.put(desc, kqServiceTypeEnum.getServiceUrl(gatewayUrl));
                continue;
            }
            if (desc.equalsIgnoreCase(serviceTypeParam)) {
                map.put(desc, kqServiceTypeEnum.getServiceUrl(gatewayUrl));
                break;
            }
        }
        return map;
    }

    /**
     * A single-type version of listByUserFolder: one paged query, the permission filter, then the
     * same grouping. The result has an entry only when a group's type value matches serviceType as
     * given.
     */
    public Map<String, JSONObject> getServicesByFilter(String serviceType, String keyWord, String serviceTag, int pageNum, int pageSize, String orderField, String orderType) {
        IPage<ServiceInfoDTO> pageInfo = gisManagerService.queryPageService(serviceType, keyWord, serviceTag, orderField, orderType, pageNum, pageSize);
        List<ServiceInfoDTO> services = pageInfo.getRecords();
        Map<String, Long> totals = MapUtil.of(serviceType, pageInfo.getTotal());
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        List<BaseServiceInfo> serviceInfos = doFilterByPermission(services, uaToken);
        return filterService(serviceInfos, pageNum, pageSize, totals);
    }

    public void checkDataServicePermission(Integer resourceId) {
        // A null or non-positive id skips the check.
        if (resourceId == null || resourceId <= 0) {
            return;
        }
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        boolean flag = resourcePermissionService.check(resourceId, uaToken, "browse");
        if (!flag) {
            // The error names the part of the service name after its first '-', so data-roads
            // shows roads.
            throw new KqException(KqRespCode.NO_AUTH.getCode(),
                    String.format("权限不够：当前用户无法使用 resourceId:[%s], servicename:[%s] 的数据发服务", resourceId, resourceService.getById(resourceId).getServiceName().split("-")[1]));
        }
    }

    /**
     * 根据服务名获取服务属性
     *
     * @param serviceName 服务名称，用于查询服务属性
     * @return 返回服务信息基类，包含服务的各种属性
     */
    public BaseServiceInfo getServiceProps(String serviceName) {
        ServiceInfoParam param = new ServiceInfoParam().setServiceName(serviceName);
        List<ServiceInfoEntity> services = serviceInfoService.getBy(param);
        // No rows for the name is reported as SERVICE_NOT_EXISTS.
        if (CollUtil.isEmpty(services)) {
            throw new KqException(KqRespCode.SERVICE_NOT_EXISTS);
        }
        AtomicReference<String> propertyReference = new AtomicReference<>();
        // The rows, one per node, are checked in parallel. Aggregated and common services have no
        // live node state and keep their stored data.
        services = services.parallelStream().peek(entity -> {
            String serviceType = entity.getServiceType();
            if (ServiceType.isAggrService(serviceType) || ServiceType.isCommonService(serviceType)) {
                return;
            }
            // nodeUrl
            URI uri = CommonUtil.getGISServerUri(entity.getNodeUrl());
            // Live info is read from the node that this row points to.
            BaseServiceInfo result = gisService.getByName(serviceName, uri);
            // For an enabled service, the stored status replaces the live one, so only a blank
            // stored property triggers the refresh below. For example, an enabled row stored as
            // stopped keeps stopped even if its node reports running.
            if (Boolean.TRUE.equals(entity.getEnabled())) { // 启用时使用数据库中的状态
                result.setStatus(entity.getServiceStatus());
            }
            // A refreshed row is saved with the live JSON, and that JSON is kept for parsing
            // below. When several rows refresh in parallel, whichever sets the reference last is
            // used.
            if (!entity.getServiceStatus().equals(result.getStatus()) ||
                    StrUtil.isBlank(entity.getProperty())) {
                entity.setServiceStatus(result.getStatus());
                propertyReference.set(JSON.toJSONString(result));
                serviceInfoService.updateById(entity.setProperty(JSON.toJSONString(result)));
            }
        }).collect(Collectors.toList());
        List<String> nodeUrls = services.stream().map(ServiceInfoEntity::getNodeUrl).collect(Collectors.toList());

        // The row that describes the service is a running one if there is one, else the first row.
        ServiceInfoEntity service = chooseRunningService(services);
        // 如果是共享服务，尝试获取全部节点
        boolean isCommonService = ServiceType.isCommonService(service.getServiceType());
        // Common services are served by all online nodes, so the aliases come from every online
        // node URL instead of from the rows.
        if (isCommonService) {
            nodeUrls = nodeBaseService.getUrlWithOnline(null);
        }
        List<String> nodeAlias = nodeBaseService.getAliasBy(nodeUrls);
        String property = null;
        // A freshly fetched property takes priority. Otherwise the stored one is used after its
        // gateway placeholders are replaced.
        if (StringUtils.isNotBlank(propertyReference.get())) {
            property = propertyReference.get();
        }
        if (StringUtils.isBlank(property)) { // 缺省从数据库获取
            property = KQServiceInfoParseUtil.placeholderToGatewayUrl(service.getProperty());
        }
        if (StringUtils.isBlank(property)) {
            throw new KqException(KqRespCode.BAD_REQUEST, String.format("无法获取服务[%s]的属性property，请检查服务数据", serviceName));
        }
        // 数据库为准
        String owner = service.getOwner();
        // Description, create time, cid and node aliases come from the database row, while owner
        // comes from it only when the property has none.
        BaseServiceInfo baseService = BaseServiceInfo.parse(property);
        // 数据库为准
        baseService.setNodeAliases(nodeAlias).setCid(String.valueOf(service.getCid()));
        baseService.setDescription(service.getDescription()).setCreateTime(service.getCreateTime());
        if (StrUtil.isBlank(baseService.getOwner())) {
            baseService.setOwner(owner);
        }
        // enabled is true unless the row says false, so a null value counts as enabled.
        baseService.setEnabled(!Boolean.FALSE.equals(service.getEnabled()));
        if (isCommonService) {
            // Common services are reported as running whatever their stored status.
            baseService.setStatus("running");
        }
        return baseService;
    }

    /**
     * 选择运行中的服务
     * 本方法旨在从提供的服务列表中选择正在运行的服务
     * 如果列表中只有一个服务，则直接返回该服务；如果有多个服务，则遍历列表以找到状态为运行中的服务；
     * 如果没有找到运行中的服务，则默认返回列表中的第一个服务
     *
     * @param services 服务列表，包含可能运行的服务实体ServiceInfoEntity
     * @return ServiceInfoEntity 运行中的服务实体；如果服务列表为空，则返回null
     */
    private ServiceInfoEntity chooseRunningService(List<ServiceInfoEntity> services) {
        // 如果服务列表为空，则返回null
        if (CollUtil.isEmpty(services)) {
            return null;
        }
        // 如果服务列表只有一个服务，直接返回该服务
        if (services.size() == 1) {
            return services.get(0);
        }
        // 遍历服务列表，查找状态为运行中的服务并返回
        for (ServiceInfoEntity service : services) {
            if ("running".equals(service.getServiceStatus())) {
                return service;
            }
        }
        // 如果没有找到运行中的服务，返回列表中的第一个服务
        return services.get(0);
    }

}
