/*
 * Publishes, runs and removes big-data services of two kinds, "dataflow" and "geocoding", by
 * calling the remote platform through BigDataManagerImpl and keeping the local records in step
 * with it. These records are the resource row, its tags and permission, and a service-info row
 * whose property column holds a JSON copy of the service metadata. Publishing first builds a JSON
 * request from the deploy params and sends it to the platform. It then saves the resource, the
 * tags, the permission and the service info in that order, inside one transaction, so any
 * exception rolls back the database writes made so far. Start, stop and delete look the resource
 * up by name, require "edit" permission, call the platform, and only then change the local rows.
 * Thumbnails are stored as "<serviceName>.png" in a "thumbs" folder, and the file path is checked
 * so that it stays inside that folder.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.common.enums.KqGisServiceStateEnum;
import cn.com.tallera.common.enums.ServiceOperationsEnums;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqBigDataServiceDeployParams;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.BigDataServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.FileUtils;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service.ResourcePermissionService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service.ResourceTagService;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BigDataOperationServiceImpl {

    private final static Logger log = LoggerFactory.getLogger(BigDataOperationServiceImpl.class);


    @Autowired
    ResourcePermissionService resourcePermissionService;

    @Autowired
    ResourceService resourceService;

    @Autowired
    ResourceTagService resourceTagService;

    @Autowired
    UserCenterServiceImpl userCenterService;

    @Autowired
    BigDataManagerImpl bigDataManagerImpl;

    @Autowired
    ServiceInfoService serviceInfoService;

    /**
     * Read from the BIG_DATA_SERVER property, with an empty default when it is unset; it is stored
     * as the node URL of every service-info row this class saves.
     */
    @Value("${BIG_DATA_SERVER:}")
    private String bigDataHost;

    /**
     * 发布流式数据服务或者空间查询服务
     * @param serviceName 服务名称
     * @param serviceAlias 服务别名
     * @param description 服务描述
     * @param thumbfile 缩略图
     * @param params 服务参数
     * @param serviceTags 图层标签
     * @return 服务参数
     */
    @Transactional(rollbackFor = Exception.class)
    public KqRespEntity<Map<String, Object>> deployBigDataService(String serviceName, String serviceAlias,
                                                                  String description, MultipartFile thumbfile,
                                                                  KqBigDataServiceDeployParams params, List<String> serviceTags) {
        //判断服务名是否已存在
        if (resourceService.isBigDataServiceExist(serviceName)) {
            // The existence check runs before the name check, so a name that is already taken is
            // reported as such even if it is also malformed.
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "服务名已存在！");
        }
        // Only a leading or trailing dot is rejected here; a null or empty name skips this check.
        if (StrUtil.isNotEmpty(serviceName)){
            //服务名不能以小数点“.”开头或结尾
            if (serviceName.startsWith(".") || serviceName.endsWith(".")){
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "服务名不合法！");
            }
        }

        // Each branch below sets both values, and an unknown service type throws before anything
        // is sent or saved.
        String bigDataServiceId = null;
        String requestJson = null;
        String serviceType = params.getServiceType();
        if ("dataflow".equals(serviceType)) {
            //数据流服务
            checkStreamPath(params.getPath());
            requestJson = parseStreamParams(serviceName, params);
            // The platform returns the id it assigned; it is stored on the resource and later used
            // for start, stop and delete.
            bigDataServiceId = bigDataManagerImpl.dataflowPublish(requestJson);
        } else if ("geocoding".equals(serviceType)) {
            //空间查询服务
            requestJson = parseGeoParams(serviceName, params);
            bigDataServiceId = bigDataManagerImpl.geocodingPublish(requestJson);
        } else {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("参数 %s 有误!", serviceType));
        }
        // 保存资源
        Integer resourceId = saveBigDataResource(serviceName, serviceType, bigDataServiceId, requestJson);
        //保存资源标签
        resourceTagService.save(serviceTags, resourceId, serviceName);
        // 获取当前用户信息
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        // The user is looked up after the resource and tags are saved; a missing user throws
        // TOKEN_INVALID, and the transaction then rolls those rows back.
        JSONObject userInfo = userCenterService.getByToken(uaToken);
        if (userInfo == null) {
            throw new KqException(KqRespCode.TOKEN_INVALID);
        }
        Integer cid = userInfo.getInteger("cid");
        String userName = userInfo.getString("cname");
        String loginName = userInfo.getString("cloginName");
        //保存资源权限
        resourcePermissionService.save(resourceId,params.getServiceType(), cid,false);
        //保存服务信息
        saveBigDataServiceInfo(serviceName, serviceAlias, serviceType, thumbfile, cid, userName, loginName,description);
        // 返回资源id和服务id
        Map<String, Object> map = MapUtil.of("resourceId", resourceId);
        // The map returned by MapUtil.of is a mutable HashMap, so a second entry can be added.
        map.put("bigDataServiceId", bigDataServiceId);
        return KqRespEntity.success(map);
    }

    /**
     * 操作服务
     * @param serviceName 服务名称
     * @param action 操作类型
     * @return 操作结果
     */
    @Transactional(rollbackFor = Exception.class)
    public KqRespEntity<String> operateBigDataService(String serviceName, String action) {
        //获取该资源
        ResourceEntity kqResource = resourceService.getBigDataResource(serviceName);
        // The resource is found by service name, and every action, delete included, requires
        // "edit" permission on its id.
        if (null == kqResource) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("%s服务不存在!", serviceName));
        }
        Integer resourceId = kqResource.getId();
        String serviceType = kqResource.getServiceType();
        String bigDataServiceId = kqResource.getBigDataServiceId();
        //检查当前用户是否拥有服务相关权限
        boolean isPermission = resourcePermissionService.check(resourceId, "edit");
        if (!isPermission) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("当前角色没有 %s -> %s 服务的权限！", ServiceOperationsEnums.getDescZhByDesc(action), serviceName));
        }
        // Actions are matched case-insensitively. Delete works for both service types, while start
        // and stop are accepted only for dataflow.
        if ("delete".equalsIgnoreCase(action)) {
            // 删除
            String content = null;
            if ("dataflow".equals(serviceType)) {
                // Here the platform id is passed as the path. Because it has no slash,
                // checkStreamPath compares it with the stored "path" of each stream resource, and
                // a match (another stream built on this dataflow) refuses the delete.
                checkStreamPath(bigDataServiceId);
                content = bigDataManagerImpl.dataflowDelete(bigDataServiceId);
            } else if ("geocoding".equals(serviceType)) {
                content = bigDataManagerImpl.geocodingDelete(bigDataServiceId);
            } else {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("非法参数 %s ！", serviceType));
            }
            // 删除资源
            deleteResourceAndTagAndPermission(resourceId, serviceName);
            return KqRespEntity.success(content);
        } else {
            if ("dataflow".equals(serviceType)) {
                // 启动
                String content;
                // The state number and status text come from the same enum constant, so the JSON
                // property and the status column agree.
                int state;
                String status;
                if ("start".equalsIgnoreCase(action)) {
                    content = bigDataManagerImpl.dataflowStart(bigDataServiceId);
                    state = KqGisServiceStateEnum.Running.getState();
                    status = KqGisServiceStateEnum.Running.getStatus();
                } else if ("stop".equalsIgnoreCase(action)) {
                    // 停止
                    content = bigDataManagerImpl.dataflowStop(bigDataServiceId);
                    state = KqGisServiceStateEnum.Stopped.getState();
                    status = KqGisServiceStateEnum.Stopped.getStatus();
                } else {
                    throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("非法参数 %s ！", action));
                }
                // 更新状态响应
                updateBigDataStatus(serviceName, status, state);
                return KqRespEntity.success(content);
            } else {
                // A geocoding service cannot be started or stopped; the error message names its
                // type.
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("非法参数 %s ！", serviceType));
            }
        }
    }

    /**
     * 更新服务信息
     * @param serviceName 服务名称
     * @param serviceAlias 服务别名
     * @param description 服务描述
     * @return 更新结果
     */
    public boolean updateBigDataInfo(String serviceName, String serviceAlias, String description) {
        //获取原服务信息
        List<ServiceInfoEntity> services = serviceInfoService.getBigDataServiceBy(serviceName);
        // Only the first row of the result is edited.
        if (CollUtil.isEmpty(services)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format(" %s 服务不存在!", serviceName));
        }
        // setModifyTime returns the entity itself, so service is the first row.
        ServiceInfoEntity service = services.get(0).setModifyTime(null);
        // The alias and description are written both to the column and to the JSON property, so
        // the two copies stay equal. A blank argument leaves both copies unchanged.
        BaseServiceInfo baseService = BaseServiceInfo.parse(service.getProperty());
        if (StrUtil.isNotBlank(serviceAlias)) {
            service.setAlias(serviceAlias);
            baseService.setAlias(serviceAlias);
        }
        if (StrUtil.isNotBlank(description)) {
            service.setDescription(description);
            baseService.setDescription(description);
        }
        // The JSON modify time is refreshed on every call, even when no field changed.
        baseService.setModifyTime(DateUtil.now());
        service.setProperty(JSON.toJSONString(baseService));
        return serviceInfoService.updateById(service);
    }

    /**
     * 更新服务状态
     * @param serviceName 服务名称
     * @param status 服务状态
     * @param state 服务状态
     */
    public void updateBigDataStatus(String serviceName, String status, Integer state) {
        // Unlike updateBigDataInfo, every row with this name is updated. A row is skipped when its
        // status text already matches; the state number is not compared.
        serviceInfoService.getBigDataServiceBy(serviceName).forEach(s -> {
            // 若状态未改变则不更新
            if (!StrUtil.equals(status, s.getServiceStatus())) {
                BaseServiceInfo property = BaseServiceInfo.parse(s.getProperty());
                s.setProperty(JSON.toJSONString(property.setStatus(status).setState(state)));
                // Enabled becomes true only when the status equals the literal "running".
                serviceInfoService.updateById(s.setServiceStatus(status).setEnabled("running".equals(status)));
            }
        });
    }

    /**
     * 发布流式服务前校验判断
     * @param path 数据源参数
     */
    private void checkStreamPath(String path) {
        // A blank path skips all checks.
        if (StrUtil.isNotBlank(path)) {
            // 获取所有文件数据流资源
            List<ResourceEntity> bigDataResources = resourceService.getBigDataStreamResource();
            bigDataResources.forEach(kqResource -> {
                // A resource whose serviceInfo does not parse to a JSON object is ignored.
                JSONObject jsonObject = JSONObject.parseObject(kqResource.getServiceInfo());
                if (!Objects.isNull(jsonObject)){
                    String orgPath = jsonObject.getString("path");
                    // A path that contains a slash or backslash is treated as a file source; if an
                    // existing stream resource has the same path, the same source is being
                    // published twice.
                    if (path.contains("/") || path.contains("\\")){
                        boolean sameFile = path.equals(orgPath);
                        if (sameFile) {
                            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "该数据源已经发布过流服务,请更换数据源！");
                        }
                    }else{
                        // A path without a separator is treated as a service id; a match means
                        // another stream was published from it, which is the check used on delete.
                        if (path.equals(orgPath)) {
                            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "以该流服务发布过围栏服务,无法删除！");
                        }
                    }
                }
            });
        }
    }

    /**
     * 保存服务信息
     * @param serviceName  服务名称
     * @param serviceAlias 服务别名
     * @param serviceType 服务类型
     * @param thumbFile  缩略图
     * @param cid 用户id
     * @param userName 用户名
     * @param loginName 登录名
     * @param description 服务描述
     */
    @SneakyThrows
    private void saveBigDataServiceInfo(String serviceName, String serviceAlias, String serviceType, MultipartFile thumbFile, Integer cid, String userName, String loginName, String description) {
        // The alias defaults to the service name when none is given.
        if (StrUtil.isBlank(serviceAlias)) {
            serviceAlias = serviceName;
        }
        // Every big-data service row is saved in folder 3 with a manual start type.
        ServiceInfoEntity entity = new ServiceInfoEntity()
                .setFolderId(3)
                .setName(serviceName)
                .setNodeUrl(bigDataHost)
                .setAlias(serviceAlias) //服务别名
                .setServiceType(serviceType)
                .setDescription(description)
                .setOwner(loginName)
                .setCid(cid)
                .setStartType("manual");
        // A geocoding service starts enabled with NoState. A dataflow starts stopped and disabled
        // until it is started through operateBigDataService.
        if ("geocoding".equals(serviceType)) {
            entity.setServiceStatus(KqGisServiceStateEnum.NoState.getStatus()).setEnabled(true);
        } else {
            entity.setServiceStatus(KqGisServiceStateEnum.Stopped.getStatus()).setEnabled(false);
        }
        BigDataServiceInfo serviceInfo = BigDataServiceInfo.getInstance(serviceType);
        serviceInfo.setName(serviceName)
                .setAlias(serviceAlias);
        serviceInfo.setCid(cid.toString())
                .setOwner(userName);

        if ("geocoding".equals(serviceType)) {
            serviceInfo.setStatus(KqGisServiceStateEnum.NoState.getStatus());
            serviceInfo.setState(KqGisServiceStateEnum.NoState.getState());
        } else {
            serviceInfo.setStatus(KqGisServiceStateEnum.Stopped.getStatus()); //初始状态：已暂停
            serviceInfo.setState(KqGisServiceStateEnum.Stopped.getState()); //已暂停
        }

        serviceInfo.setHasImageCache(false)
                .setHasVectorCache(false).setFolder(false);
        serviceInfo.setDescription(description);
        // The create and modify times come from two separate calls, so they can differ slightly.
        // DateTime.toString gives the same "yyyy-MM-dd HH:mm:ss" text as DateUtil.now, which
        // updateBigDataInfo uses.
        serviceInfo.setCreateTime(DateUtil.date().toString());
        serviceInfo.setModifyTime(DateUtil.date().toString());
        //查看，详情url
        if ("geocoding".equals(serviceType)) {
            // The view, metadata and proxy URLs are built from the service name, not from the
            // platform id.
            serviceInfo.setMetaDataViewUrl(bigDataManagerImpl.getGeocodingMetadataViewUrl(serviceName));
            serviceInfo.setGetMetaDataUrl(bigDataManagerImpl.getGeocodingMetadataProxyUrl(serviceName));
            serviceInfo.setUrl(bigDataManagerImpl.getGeocodingProxyUrl(serviceName));
        } else {
            serviceInfo.setMetaDataViewUrl(bigDataManagerImpl.getDataflowMetadataViewUrl(serviceName));
            serviceInfo.setGetMetaDataUrl(bigDataManagerImpl.getDataflowMetadataProxyUrl(serviceName));
            serviceInfo.setUrl(bigDataManagerImpl.getDataflowProxyUrl(serviceName));
        }
        //缩略图
        if (thumbFile != null) {
            // The thumbnail folder is created on first use.
            String thumbFilePath = thumbnailPath();
            if (!FileUtil.exist(thumbFilePath)) {
                FileUtil.mkdir(thumbFilePath);
            }
            String thumbnail = thumbnailName(serviceName);
            File targetFile = thumbnailFile(thumbFilePath, thumbnail);
            // A null result means the name resolves outside the folder, as with "../x", which
            // becomes "../x.png". This is reported as an invalid service name.
            if (targetFile == null) {
                throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "服务名不合法！");
            }
            // try-with-resources closes the upload stream. @SneakyThrows lets an IOException pass
            // unchecked, so the transaction (rollbackFor Exception) still rolls back.
            try (InputStream inputStream = thumbFile.getInputStream()) {
                FileUtils.inputstreamToFile(inputStream, targetFile);
            }
            serviceInfo.setThumbFileName(thumbnail);
            serviceInfo.setThumbUrl(bigDataManagerImpl.getServiceThumbsUrl(thumbnail));
        }
        // The whole metadata object is stored as JSON text in the property column, which other
        // methods parse back with BaseServiceInfo.parse.
        entity.setProperty(JSON.toJSONString(serviceInfo));
        serviceInfoService.save(entity);
    }

    /**
     * 保存资源
     * @param serviceName 服务名称
     * @param serviceType 服务类型
     * @param bigDataServiceId 平台服务ID
     * @param serviceInfo  服务信息
     * @return 保存结果
     */
    private Integer saveBigDataResource(String serviceName, String serviceType, String bigDataServiceId, String serviceInfo) {
        // If a resource with this name exists, its id is reused and its fields are overwritten;
        // otherwise a new row is inserted and saveEx returns its id.
        ResourceEntity kqResource = resourceService.getBigDataResource(serviceName);
        Integer resourceId;
        if (kqResource != null) {
            // 已存在更新资源
            resourceId = kqResource.getId();
            kqResource.setServiceType(serviceType);
            kqResource.setServiceInfo(serviceInfo);
            kqResource.setBigDataServiceId(bigDataServiceId);

            resourceService.updateById(kqResource);
            log.info("资源更新成功，服务名：{}", serviceName);
        } else {
            // 不存在保存资源
            kqResource = new ResourceEntity();
            kqResource.setServiceName(serviceName);
            kqResource.setServiceType(serviceType);
            kqResource.setServiceInfo(serviceInfo);
            kqResource.setBigDataServiceId(bigDataServiceId);

            resourceId = resourceService.saveEx(kqResource);
            // A non-positive id is only logged; it is still returned to the caller.
            if (resourceId > 0) {
                log.info("资源保存成功，服务名：{}", serviceName);
            } else {
                log.error("保存资源失败，服务名：{}", serviceName);
            }
        }
        return resourceId;
    }

    /**
     * 删除资源
     * @param resourceId 资源id
     * @param serviceName 服务名称
     */
    public void deleteResourceAndTagAndPermission(Integer resourceId, String serviceName) {
        //删除缩略图
        String path = thumbnailPath();
        // The thumbnail is removed first. A name that resolves outside the folder gives null, and
        // then no file is touched; the result of delete is ignored.
        String thumbnail = thumbnailName(serviceName);
        File thumbPath = thumbnailFile(path, thumbnail);
        if (thumbPath != null && thumbPath.exists()) {
            thumbPath.delete();
        }

        QueryWrapper<ServiceInfoEntity> wrapper = new QueryWrapper<>();
        wrapper.eq(StrUtil.isNotBlank(serviceName), "name", serviceName);
        // and() wraps the type test in parentheses, giving name = ? AND (service_type = 'dataflow'
        // OR service_type = 'geocoding').
        wrapper.and(w -> w.eq("service_type", "dataflow")
                .or().eq("service_type", "geocoding"));
        serviceInfoService.remove(wrapper);
        // The resource row, its permission and its tags are removed by resource id, after the
        // service-info rows are removed by name.
        resourceService.removeById(resourceId);
        resourcePermissionService.removeBy(resourceId);
        resourceTagService.removeBy(resourceId);
    }

    /**
     * 解析空间服务参数
     * @param serviceName 服务名称
     * @param params 服务参数
     * @return 服务参数
     */
    private String parseGeoParams(String serviceName, KqBigDataServiceDeployParams params) {
        // The geocoding request uses its own field set. Its schema is parsed into a JSON object so
        // that it nests as an object, whereas the stream request sends the schema as a string.
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("name", serviceName);
        requestParams.put("dataFormat", params.getDataFormat());
        requestParams.put("serviceid", params.getServiceid());
        requestParams.put("filepath", params.getFilepath());
        requestParams.put("schema", JSONObject.parseObject(params.getSchema()));
        requestParams.put("charset", params.getCharset());
        requestParams.put("isappend", params.getIsappend());
        return JSON.toJSONString(requestParams);
    }

    /**
     * 解析流式数据服务参数
     * @param serviceName 服务名称
     * @param params  服务参数
     * @return 服务参数
     */
    private String parseStreamParams(String serviceName, KqBigDataServiceDeployParams params) {
        // Switching on a null inputtype throws NullPointerException, so this field must be set.
        String inputType = params.getInputtype();
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("name", serviceName);
        requestParams.put("inputtype", inputType);
        requestParams.put("csys", params.getCsys());
        requestParams.put("storetype", params.getStoretype());

        // "file" adds testfile on top of the fields shared with the network inputs, "stream" sends
        // only the path, and any other type sends just the four common fields.
        switch (inputType) {
            case "file":
                requestParams.put("path", params.getPath());
                requestParams.put("format", params.getFormat());
                requestParams.put("pretreatment", params.getPretreatment());
                requestParams.put("schema", params.getSchema());
                requestParams.put("testfile", params.getTestfile());
                break;
            case "kafka":
            case "http":
            case "udp":
            case "tcp":
            case "websocket":
                requestParams.put("path", params.getPath());
                requestParams.put("format", params.getFormat());
                requestParams.put("pretreatment", params.getPretreatment());
                requestParams.put("schema", params.getSchema());
                break;
            case "stream":
                requestParams.put("path", params.getPath());
                break;
            default:
                break;
        }
        return JSON.toJSONString(requestParams);
    }

    /**
     * 服务缩略图目录
     * @return 缩略图目录路径
     */
    private String thumbnailPath() {
        // The "thumbs" subfolder of the directory that CommonUtil.currentDir returns for this
        // class; the publish and delete paths both use it.
        return CommonUtil.currentDir(getClass()) + File.separatorChar + "thumbs";
    }

    /**
     * 服务缩略图文件名
     * @param serviceName 服务名称
     * @return 缩略图名称 servicename.png
     */
    private String thumbnailName(String serviceName) {
        // For example, "roads" gives "roads.png".
        return serviceName + ".png";
    }

    /**
     * 缩略图文件，须位于缩略图目录内
     * @param thumbDir 缩略图目录
     * @param thumbnail 缩略图名称
     * @return 缩略图文件，不在目录内时返回null
     */
    private File thumbnailFile(String thumbDir, String thumbnail) {
        // Both paths are normalised, so ".." segments are collapsed before the prefix test. With
        // folder /app/thumbs, "../a.png" becomes /app/a.png, which is not under the folder, so the
        // method returns null. The folder itself is also rejected.
        Path baseDir = new File(thumbDir).toPath().toAbsolutePath().normalize();
        Path target = baseDir.resolve(thumbnail).normalize();
        if (!target.startsWith(baseDir) || target.equals(baseDir)) {
            return null;
        }
        return target.toFile();
    }


}
