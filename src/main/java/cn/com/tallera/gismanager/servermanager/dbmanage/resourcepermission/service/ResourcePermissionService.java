/*
 * Keeps and evaluates per-resource access grants (Public, Private, Anonymous, Personal) stored in
 * the resource permission table, and creates the resource rows those grants belong to. The private
 * getBy resolves a caller's access by walking a fixed precedence and yields at most one grant type
 * with its permission id string, which check and getDetailBy then interpret through
 * PermissionDetail. Writes replace grants per resource: registering a database connection or
 * upload inserts a resource through ResourceService, then deletes every grant of that resource and
 * writes one default Anonymous or Private row. The caller's token comes from
 * RequestDataThreadLocalUtil, and identity comes from the user center, using its "cid" field as
 * the user id.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.service;

import cn.com.tallera.common.enums.PermissionDetail;
import cn.com.tallera.common.enums.PermissionGrantType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.response.PageList;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dto.DBConnDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.dao.ResourcePermissionMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.dto.ResourcePermissionDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity.ResourcePermissionEntity;
import cn.com.tallera.gismanager.servermanager.security.service.UserCenterServiceImpl;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 资源权限服务
 */
@Service
public class ResourcePermissionService extends ServiceImpl<ResourcePermissionMapper, ResourcePermissionEntity> {

    private static final Logger log = LoggerFactory.getLogger(ResourcePermissionService.class);


    /**
     * Used only by the batch save path to insert each submitted grant row directly; the other
     * writes go through the inherited ServiceImpl methods.
     */
    @Autowired
    ResourcePermissionMapper resourcePermissionMapper;

    @Autowired
    UserCenterServiceImpl userCenterService;

    @Autowired
    ResourceService resourceService;

    /**
     * Decides which default grant is written when a resource is registered. Only "Private",
     * compared case-insensitively, selects a Private row; when the property is unset or holds any
     * other value, an Anonymous row is written instead.
     */
    @Value("${SERVICE_DEFAULT_PERMISSION:}")
    String serviceDefaultPermission;

    /**
     * 查询资源的权限列表
     *
     * @param resourceId
     * @param pageNum
     * @param pageSize
     * @return
     */
    public PageList<ResourcePermissionDTO> getBy(int resourceId, int pageNum, int pageSize) {

        List<ResourcePermissionEntity> permissions = new ArrayList<>();

        // Grant families are tried in a fixed order and only the first non-empty one is listed:
        // the first Public row, else every Personal row (oldest first), else the single Anonymous
        // row. Private rows are never listed. pageNum and pageSize are only passed to PageList; no
        // slicing happens here.
        List<ResourcePermissionEntity> publics = getBy(resourceId, PermissionGrantType.PUBLIC.getName());
        if (!CollUtil.isEmpty(publics)) {
            permissions.add(publics.get(0));
        } else {
            List<ResourcePermissionEntity> personals = getBy(resourceId, PermissionGrantType.PERSONAL.getName());
            if (!CollUtil.isEmpty(personals)) {
                permissions.addAll(personals);
            } else {
                List<ResourcePermissionEntity> anonymous = getBy(resourceId, PermissionGrantType.ANONYMOUS.getName());
                if (!CollUtil.isEmpty(anonymous)) {
                    permissions.add(anonymous.get(0));
                }
            }
        }
        // Returns an empty page carrying the requested page number and size.
        if (CollUtil.isEmpty(permissions)) {
            return new PageList<>(pageNum, pageSize);
        }

        List<ResourcePermissionDTO> dtos = ListUtil.toList();

        for (ResourcePermissionEntity permission : permissions) {
            String permissionIds = permission.getPermissionIds();
            // A grant with no permission ids is dropped from the page instead of producing a DTO
            // with empty details.
            if (StrUtil.isEmpty(permissionIds)) {
                continue;
            }
            ResourcePermissionDTO dto = new ResourcePermissionDTO();
            BeanUtils.copyProperties(permission, dto);
            dto.setPermissionDetails(PermissionDetail.getByIds(permissionIds));
            // 获取用户信息，主要是名字,仅当有有效的用户ID时才去获取用户名
            if(NumberUtil.isNumber(dto.getGrantId())){
                // The user-center lookup reuses the caller's token. A grant whose user cannot be
                // found is still listed, just without name or phone fields.
                String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
                JSONObject personnel = userCenterService.getByCid(dto.getGrantId(),uaToken);
                if(personnel!=null){
                    dto.setCloginName(personnel.getString("cloginName"));
                    dto.setCname(personnel.getString("cname"));
                    dto.setCmobilePhone(personnel.getString("cmobilePhone"));
                    dto.setCid(personnel.getString("cid"));
                }
            }
            dtos.add(dto);
        }

        return new PageList<>(pageNum, pageSize, dtos);
    }


    /**
     * Fills the result only when the request token is valid. Otherwise the new result object is
     * returned without any field being set.
     */
    public KqTokenCheckResult getOfView(String serviceName) {
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        // 判断用户是否已经登录
        KqTokenCheckResult checkResult = new KqTokenCheckResult();
        if (userCenterService.isTokenValid(uaToken)) {
            checkResult.setTokenValid(true);

            // 判断用户有无查看详细信息的权限
            boolean isDetail = false;

            ResourceEntity resource = resourceService.getByServiceName(serviceName);
            if (resource != null) {
                // Detail visibility is the "browse" permission, resolved through the full grant
                // precedence in check. A service name with no resource row yields false.
                isDetail = check(resource.getId(), uaToken, "browse");
            }
            checkResult.setViewServiceDetail(isDetail);

            // 设置用户信息
            JSONObject personnel = userCenterService.getByToken(uaToken);
            checkResult.setCloginName(personnel.getString("cloginName"));
            checkResult.setCname(personnel.getString("cname"));
        }
        return checkResult;
    }

    /**
     * 根据资源ID获取权限
     *
     * @param resourceId
     * @return
     */
    public List<ResourcePermissionEntity> getBy(int resourceId) {
        // Returns grants of every type for the resource, with no ordering applied.
        return this.list(new QueryWrapper<ResourcePermissionEntity>().eq("resource_id", resourceId));
    }

    /**
     * 根据资源ID获取权限
     *
     * @param resourceIds
     * @return
     */
    public List<ResourcePermissionEntity> getBy(List<Integer> resourceIds) {
        // An empty or null id list returns a new empty list without querying.
        if (CollUtil.isEmpty(resourceIds)) {
            return ListUtil.toList();
        }
        return this.list(new QueryWrapper<ResourcePermissionEntity>().in("resource_id", resourceIds));
    }

    /**
     * 根据资源ID和授权类型获取权限
     *
     * @param resourceId
     * @param grantType  授权类型 Public,Private,Anonymous,Personal
     * @return
     */
    public List<ResourcePermissionEntity> getBy(int resourceId, String grantType) {
        // A blank type returns an empty list. Matching below is case-sensitive, so "public" falls
        // to the default branch and also returns an empty list.
        if (StrUtil.isBlank(grantType)) {
            return ListUtil.toList();
        }
        QueryWrapper<ResourcePermissionEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("resource_id", resourceId);
        switch (grantType) {
            case "Public":
            case "Private":
                queryWrapper.eq("grant_type", grantType);
                return this.list(queryWrapper);
            case "Anonymous":
                queryWrapper.eq("grant_type", grantType);
                // 针对匿名权限添加唯一性检查
                List<ResourcePermissionEntity> list = this.list(queryWrapper);
                // More than one Anonymous row for a resource raises a BAD_REQUEST KqException. The
                // anonymous upsert relies on finding this single row to update it in place.
                if (list.size() > 1) {
                    throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "dirty data!");
                }
                return list;
            case "Personal":
                // Personal grants come back oldest first, which is the order the paged listing
                // shows them in.
                queryWrapper.eq("grant_type", PermissionGrantType.PERSONAL.getName());
                queryWrapper.orderByAsc("create_time");
                return this.list(queryWrapper);
            default:
                return ListUtil.toList();
        }
    }

    /**
     * 根据资源ID、Token和用户信息获取权限信息
     *
     * @param resourceId 资源ID
     * @param uaToken    用户令牌(可能为空)
     * @param userInfo   用户信息对象
     * @return 资源权限结果 key=授权类型 value=权限ID
     */
    private Map<String, String> getBy(int resourceId, String uaToken, JSONObject userInfo) {
        Map<String, String> resultMap = MapUtil.newHashMap();
        // 检查token是否存在
        if (StrUtil.isBlank(uaToken)) {
            // 使用RequestDataThreadLocalUtil获取uaToken
            uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        }
        // 如果token为空,赋予匿名权限,不需要调用用户中心
        if (StrUtil.isBlank(uaToken)) {
            // 查询匿名访问权限
            Map<String, Object> queryMap = MapUtil.of("resource_id", resourceId);
            queryMap.put("grant_type", PermissionGrantType.ANONYMOUS.getName());
            List<ResourcePermissionEntity> anonymousPermissions = this.listByMap(queryMap);
            if (!CollUtil.isEmpty(anonymousPermissions)) {
                // The value is PermissionDetail's anonymous id set, not the ids stored on the row.
                resultMap.put(PermissionGrantType.ANONYMOUS.getName(), PermissionDetail.getAnonymousIds());
            }
            return resultMap;
        }

        // 获取用户信息
        JSONObject personnel = userInfo == null ? userCenterService.getByToken(uaToken) : userInfo;
        if (personnel == null) {
            return resultMap;
        }

        // 1. 检查是否是root用户
        if (userCenterService.isRootUser(uaToken)) {
            resultMap.put(PermissionGrantType.ROOT.getName(), PermissionDetail.getAllIds());
            return resultMap;
        }

        // 2. 检查是否是资源所有者
        QueryWrapper<ResourcePermissionEntity> queryWrapper = new QueryWrapper<>();
        // Ownership means any grant row on this resource, of any type, whose create_by equals the
        // user's cid.
        queryWrapper.eq("resource_id", resourceId).eq("create_by", personnel.getInteger("cid"));
        boolean isResourceOwnerFlag = !CollUtil.isEmpty(this.list(queryWrapper));
        if (isResourceOwnerFlag) {
            resultMap.put(PermissionGrantType.OWNER.getName(), PermissionDetail.getAllIds());
            return resultMap;
        }

        // 3. 检查匿名权限(我未经登录的权限)
        QueryWrapper<ResourcePermissionEntity> anonymousWrapper = new QueryWrapper<>();
        anonymousWrapper.eq("resource_id", resourceId);
        anonymousWrapper.eq("grant_type", PermissionGrantType.ANONYMOUS.getName());
        // The Anonymous check comes before Public and Personal, so any logged-in user receives the
        // anonymous id set whenever such a row exists.
        ResourcePermissionEntity anonymousPermission = this.getOne(anonymousWrapper);
        if (anonymousPermission != null) {
            resultMap.put(PermissionGrantType.ANONYMOUS.getName(), PermissionDetail.getAnonymousIds());
            return resultMap;
        }

        // 4. 检查公共权限（我已登录的权限）
        QueryWrapper<ResourcePermissionEntity> publicWrapper = new QueryWrapper<>();
        publicWrapper.eq("resource_id", resourceId);
        publicWrapper.eq("grant_type", PermissionGrantType.PUBLIC.getName());
        publicWrapper.eq("grant_id", "/**");
        ResourcePermissionEntity publicPermission = this.getOne(publicWrapper);
        if (publicPermission != null) {
            resultMap.put(PermissionGrantType.PUBLIC.getName(), publicPermission.getPermissionIds());
            return resultMap;
        }

        // 5. 检查个人权限
        String userId = personnel.getString("cid");
        QueryWrapper<ResourcePermissionEntity> personalWrapper = new QueryWrapper<>();
        personalWrapper.eq("resource_id", resourceId);
        personalWrapper.eq("grant_type", PermissionGrantType.PERSONAL.getName());
        personalWrapper.eq("grant_id", userId);
        ResourcePermissionEntity personalPermission = this.getOne(personalWrapper);
        if (personalPermission != null) {
            resultMap.put(PermissionGrantType.PERSONAL.getName(), personalPermission.getPermissionIds());
            return resultMap;
        }

        // 6. 检查私有权限
        QueryWrapper<ResourcePermissionEntity> privateWrapper = new QueryWrapper<>();
        privateWrapper.eq("resource_id", resourceId);
        privateWrapper.eq("grant_type", PermissionGrantType.PRIVATE.getName());
        privateWrapper.eq("grant_id", userId);
        ResourcePermissionEntity privatePermission = this.getOne(privateWrapper);
        if (privatePermission != null) {
            // A matching Private row grants the full id set regardless of the ids stored on it.
            resultMap.put(PermissionGrantType.PRIVATE.getName(), PermissionDetail.getAllIds());
            return resultMap;
        }

        // 如果没有找到任何权限,返回空
        return resultMap;
    }


    /**
     * 根据资源ID获取详细权限信息
     *
     * @param resourceId 资源ID
     * @return 权限详细信息Map
     */
    public Map<String, Object> getDetailBy(Integer resourceId) {
        // A null token makes the resolver fall back to the request's thread-local token.
        return getDetailBy(resourceId, null);
    }

    /**
     * 根据资源ID和用户令牌获取详细权限信息
     *
     * @param resourceId 资源ID
     * @param uaToken    用户令牌
     * @return 权限详细信息Map
     */
    public Map<String, Object> getDetailBy(Integer resourceId, String uaToken) {
        // 空值检查
        if (resourceId == null) {
            // A null id returns an empty map rather than querying.
            return MapUtil.newHashMap();
        }

        // 调用现有的权限获取方法
        Map<String, String> permissionsMap = getBy(resourceId, uaToken, null);

        if (MapUtil.isEmpty(permissionsMap)) {
            return MapUtil.newHashMap();
        }

        // 获取权限类型和详细权限
        for (String grantType : permissionsMap.keySet()) {
            String permissionIds = permissionsMap.get(grantType);
            return PermissionDetail.getByIds(permissionIds);
        }

        return MapUtil.newHashMap();
    }

    /**
     * 校验权限
     *
     * @param resourceId     资源ID
     * @param permissionName 权限名称
     * @return 是否拥有该权限
     */
    public boolean check(Integer resourceId, String permissionName) {
        // Delegates with a null token, so the token is taken from the request thread-local.
        return check(resourceId, null, permissionName);
    }

    /**
     * 校验权限
     *
     * @param resourceId     资源ID
     * @param uaToken        用户令牌
     * @param permissionName 权限名称
     * @return 是否拥有该权限
     */
    public boolean check(Integer resourceId, String uaToken, String permissionName) {
        // 如果uaToken为空,尝试从RequestDataThreadLocalUtil获取
        if (StrUtil.isBlank(uaToken)) {
            uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        }
        // 空值检查
        if (resourceId == null || StrUtil.isBlank(uaToken)) {
            return false;
        }
        // 获取用户权限
        Map<String, String> permission = getBy(resourceId, uaToken,null);
        if (MapUtil.isEmpty(permission)) {
            return false;
        }
        // 解析权限并校验
        for (String key : permission.keySet()) {
            // 如果是所有者、root用户或私有权限,直接返回true
            if (PermissionGrantType.ROOT.getName().equals(key)
                    || PermissionGrantType.OWNER.getName().equals(key)
                    ||PermissionGrantType.PRIVATE.getName().equals(key)){
                return true;
            }
            // 检查具体权限
            return PermissionDetail.checkNameInIds(permission.get(key), permissionName);
        }
        return false;
    }


    /**
     * 根据用户ID获取用户名
     *
     * @param userId 用户ID
     * @return 用户名
     */
    public String getUserNameById(String userId) {
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject personnel = userCenterService.getByCid(userId, uaToken);
        // When the user center returns nothing, the fixed label "系统管理员" is returned instead of
        // null.
        return personnel == null ? "系统管理员" : personnel.getString("cname");
    }

    /**
     * Returns the create_by of the first grant row for the resource, or null when it has none.
     * Callers read it before deleting grants, so the original creator is kept on the rewritten
     * rows.
     */
    private Integer getOwnerId(Integer resourceId) {
        List<ResourcePermissionEntity> list = this.listByMap(MapUtil.of("resource_id", resourceId));
        return CollUtil.isEmpty(list) ? null : list.get(0).getCreateBy();
    }


    /**
     * 保存数据库连接信息
     *
     * @param dbConn 数据库连接信息
     * @return 保存后的数据库连接信息
     */
    public DBConnDTO save(DBConnDTO dbConn) {
        // The service name is the category id and the name joined by "-". For example, category 7
        // and name "roads" give "7-roads". It must be unique across resources.
        String serviceName = dbConn.getDataCategoryId() + "-" + dbConn.getName();
        if (resourceService.isExistByServiceName(serviceName)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", dbConn.getName()));
        }

        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject personnel = userCenterService.getByToken(uaToken);
        if (personnel != null) {
            // Owner and creator are set to the current user's cid only when the token resolves to
            // a user.
            dbConn.setOwner(personnel.getString("cid")).setCreateBy(personnel.getString("cid"));
        }

        // 保存资源
        ResourceEntity resource = new ResourceEntity();
        resource.setServiceType("SelfManagementDb");
        resource.setServiceName(serviceName).setCreateTime(DateUtil.date().toString());

        // 防冲突： 1、同名 2、类型相同
        Map<String, Object> deleteMap = MapUtil.of("service_name", serviceName);
        deleteMap.put("service_type", "SelfManagementDb");
        // Deletes any resource row with the same name and the SelfManagementDb type before
        // inserting the new one.
        resourceService.removeByMap(deleteMap);

        // saveEx returning 0 is treated as a failed or duplicate insert.
        Integer resourceId = resourceService.saveEx(resource);
        if (resourceId == 0) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "duplicate name or save failed!");
        }

        // 保存当前用户的默认权限
        this.save(resourceId, "SelfManagementDb");

        dbConn.setResourceId(resourceId);
        return dbConn;
    }

    /**
     * 保存数据库上传信息
     * @param dbUpload 数据库上传实体对象
     * @return 保存后的数据库上传实体对象
     */
    public DBUploadEntity save(DBUploadEntity dbUpload) {

        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject personnel = userCenterService.getByToken(uaToken);
        // cid stays null when no user is found, so the upload's owner and audit fields are then
        // set to null.
        String cid = personnel == null ? null : personnel.getString("cid");

        String serviceName = dbUpload.getDataCategoryId() + "-" + dbUpload.getName();
        if (resourceService.isExistByServiceName(serviceName)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", dbUpload.getName()));
        }

        ResourceEntity resource = new ResourceEntity().setServiceName(serviceName);
        resource.setServiceType("CustodyManagementDb");
        // No name-and-type cleanup happens here, unlike the connection path; the existence check
        // above is the only guard.
        Integer resourceId = resourceService.saveEx(resource);
        if (resourceId == 0) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "duplicate name or save failed!");
        }

        dbUpload.setResourceId(resourceId).setCreateBy(cid).setModifyBy(cid).setOwner(cid);

        // 注册时保存当前用户的默认权限
        this.save(resourceId, "CustodyManagementDb");
        return dbUpload;
    }

    /**
     * 注册文档时提供默认权限
     *
     * @param resourceId
     * @param serviceType
     */
    public void save(int resourceId, String serviceType) {

        // A token that resolves to no user aborts with TOKEN_INVALID before any grant is touched.
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject personnel = userCenterService.getByToken(uaToken);
        if (personnel == null) {
            throw new KqException(KqRespCode.TOKEN_INVALID);
        }

        // Passes false, so the recorded creator comes from existing grant rows rather than from
        // the user id.
        this.save(resourceId, serviceType, personnel.getInteger("cid"), false);
    }

    /**
     * 注册文档时提供默认权限
     *
     * @param resourceId
     * @param serviceType
     * @param owner
     * @param isRegisterNode 是否系统节点调用
     */
    public synchronized void save(int resourceId, String serviceType, int owner, boolean isRegisterNode) {
        // For a system-node registration the given owner becomes the creator. Otherwise the
        // creator is read from existing rows, which must happen before the delete on the next line
        // removes them.
        Integer createId = isRegisterNode ? Integer.valueOf(owner) : getOwnerId(resourceId);
        Map<String, Object> map = MapUtil.of("resource_id", resourceId);
        // Removes every grant of the resource, of all types, so the single default row written
        // below replaces them all.
        if (this.removeByMap(map)) {
            log.info("成功删除 resource_id:{} 对应的权限项", resourceId);
        }
        // 配置为私有文档的时候需要添加私有权限
        if (PermissionGrantType.PRIVATE.getName().equalsIgnoreCase(serviceDefaultPermission)) {
            this.saveOfPrivate(resourceId, serviceType, owner, createId);
        } else {
            this.saveOfAnonymous(resourceId, serviceType, owner, createId);
        }
    }


    /**
     * Replaces grants for one or more resources with the submitted list. The first element's
     * resourceIds, when not blank, supplies a comma-separated target list; otherwise its single
     * resourceId is used.
     */
    public void save(List<ResourcePermissionDTO> list) {
        if (CollUtil.isEmpty(list)) {
            return;
        }
        String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
        JSONObject personnel = userCenterService.getByToken(uaToken);
        if (personnel == null) {
            throw new KqException(KqRespCode.TOKEN_INVALID);
        }
        // 权限人
        String userId = personnel.getString("cid");

        // Only the first element is inspected for targets, so every element is applied to the same
        // resources.
        String resourceIds = list.get(0).getResourceIds();
        if (StrUtil.isNotBlank(resourceIds)) {
            this.save(resourceIds, userId, list);
        } else {
            this.save(list.get(0).getResourceId(), userId, list);
        }

    }

    /**
     * Replaces all grants of one resource. The prior creator is captured first, then every
     * existing row is deleted, then each submitted grant is inserted with that creator.
     */
    private void save(Integer resourceId, String userId, List<ResourcePermissionDTO> list) {
        if (CollUtil.isEmpty(list)) {
            return;
        }
        Integer createId = getOwnerId(resourceId);

        this.removeByMap(MapUtil.of("resource_id", resourceId));

        for (ResourcePermissionDTO grant : list) {
            // An Anonymous element must carry the caller's own user id, otherwise the request is
            // rejected. It writes the single anonymous row, and the loop stops, so any elements
            // after it are not inserted.
            if ("Anonymous".equals(grant.getGrantType())) {
                if (!userId.equals(grant.getUserId().toString())) {
                    throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据异常，传入的 userId 和根据 token 获取的 userId 不一致！");
                }
                String uaToken = RequestDataThreadLocalUtil.get().getUaToken();
                this.saveOfAnonymous(resourceId, grant.getServiceType(), uaToken, createId);
                break;
            }

            ResourcePermissionEntity permission = new ResourcePermissionEntity();
            BeanUtils.copyProperties(grant, permission);
            // createBy keeps the previous owner, which is null when the resource had no grants.
            // updateBy is the caller's cid parsed as an int.
            permission.setResourceId(resourceId).setCreateBy(createId).setUpdateBy(Integer.parseInt(userId));
            resourcePermissionMapper.insert(permission.setIsDeleted(false));
        }
    }

    private void save(String resourceIds, String userId, List<ResourcePermissionDTO> list) {
        if (StrUtil.isBlank(resourceIds) || CollUtil.isEmpty(list)) {
            return;
        }

        // Ids are split on commas and trimmed. For example, "3, 5" updates resources 3 and 5. A
        // non-numeric id throws NumberFormatException; resources handled before it keep their new
        // grants.
        String[] ids = resourceIds.split(",");
        for (String resourceId : ids) {
            this.save(Integer.parseInt(resourceId.trim()), userId, list);
        }
    }

    /**
     * 保存匿名权限 <br/>
     * 由于保存匿名权限需要验证用户，所以需要传入 uaToken
     *
     * @param resourceId
     * @param serviceType
     * @param uaToken
     * @param createId
     */
    private void saveOfAnonymous(int resourceId, String serviceType, String uaToken, Integer createId) {
        // Resolves the grantee from the token and fails with TOKEN_INVALID when no user is found.
        JSONObject personnel = userCenterService.getByToken(uaToken);
        if (personnel == null) {
            throw new KqException(KqRespCode.TOKEN_INVALID);
        }
        this.saveOfAnonymous(resourceId, serviceType, personnel.getInteger("cid"), createId);
    }

    /**
     * 匿名权限只能有一条，可重复保存<br/>
     *
     * @param resourceId  资源ID
     * @param serviceType 服务类型
     * @param userId      权限人
     * @param createId    数据属主
     */
    private void saveOfAnonymous(int resourceId, String serviceType, int userId, Integer createId) {

        // Builds the row with a fixed permission id string. createBy falls back to the grantee
        // when no previous owner is known.
        ResourcePermissionEntity permission = new ResourcePermissionEntity();
        permission.setUserId(userId).setGrantType("Anonymous")
                .setResourceId(resourceId).setServiceType(serviceType)
                .setCreateBy(createId == null ? userId : createId)
                .setUpdateBy(userId).setIsDeleted(false).setPermissionIds("1,2");

        // Upsert: inserts when no Anonymous row exists, otherwise overwrites that row by id,
        // keeping one row per resource. getBy throws if more than one is found.
        List<ResourcePermissionEntity> list = this.getBy(resourceId, "Anonymous");
        if (CollUtil.isEmpty(list)) {
            this.save(permission);
            log.info("保存匿名权限成功，resourceId:{}", resourceId);
        } else {
            this.updateById(permission.setId(list.get(0).getId()));
            log.info("更新匿名权限成功，resourceId:{}", resourceId);
        }
    }

    /**
     * 私有权限只能有一条，可重复保存<br/>
     *
     * @param resourceId  资源ID
     * @param serviceType 服务类型
     * @param userId      权限人
     * @param createId    数据属主
     */
    private void saveOfPrivate(int resourceId, String serviceType, int userId, Integer createId) {

        // Same pattern as the anonymous row, with grant type Private and its own fixed id string.
        ResourcePermissionEntity permission = new ResourcePermissionEntity();
        permission.setUserId(userId).setGrantType("Private")
                .setResourceId(resourceId).setServiceType(serviceType)
                .setCreateBy(createId == null ? userId : createId)
                .setUpdateBy(userId).setIsDeleted(false).setPermissionIds("1,2,3");

        // Overwrites the existing Private row by id when there is one, so repeated calls leave a
        // single row.
        List<ResourcePermissionEntity> list = this.getBy(resourceId, "Private");
        if (CollUtil.isEmpty(list)) {
            this.save(permission);
            log.info("保存私有权限成功，resourceId:{}", resourceId);
        } else {
            this.updateById(permission.setId(list.get(0).getId()));
            log.info("更新私有权限成功，resourceId:{}", resourceId);
        }
    }


    /**
     * 更新资源名称
     *
     * @param dataCategoryId 数据目录ID
     * @param name           名称
     * @param resourceId     资源id
     * @return 是否更新成功
     */
    public boolean update(Integer dataCategoryId, String name, Integer resourceId) {
        // The new name uses the same "categoryId-name" pattern as registration, and the resource
        // id is passed along with it to the existence check.
        String serviceName = dataCategoryId + "-" + name;
        Boolean isExist = resourceService.isExistByServiceName(serviceName, resourceId);
        if (isExist) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), String.format("名称[%s]已存在！", name));
        }
        // Only the resource's service name changes; its grants are left as they are.
        ResourceEntity resource = resourceService.getById(resourceId);
        return resourceService.updateById(resource.setServiceName(serviceName));
    }

    public boolean removeBy(Integer resourceId) {
        // Deletes the resource row, then all its grants. The return value reflects only the grant
        // removal.
        resourceService.removeById(resourceId);
        return this.removeByMap(MapUtil.of("resource_id", resourceId));
    }
}
