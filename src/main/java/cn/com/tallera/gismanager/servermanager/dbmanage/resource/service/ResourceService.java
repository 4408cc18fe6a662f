/*
 * Manages resource records keyed by service name and type, and keeps their tag rows in step
 * through ResourceTagService. Queries sort types into database resources (SelfManagementDb,
 * CustodyManagementDb), big-data ones (dataflow, geocoding) and the rest: getByServiceName leaves
 * database types out, while the name checks look only at them. saveEx inserts a name only once,
 * and updateTag takes the service id from existing tag rows or, failing that, from
 * getByServiceName before replacing the tags.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resource.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.resource.dao.ResourceMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service.ResourceTagService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据资源服务
 *
 */
@Service
public class ResourceService extends ServiceImpl<ResourceMapper, ResourceEntity> {
    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);

    @Autowired
    ResourceMapper resourceMapper;
    @Autowired
    ResourceTagService resourceTagService;

    /**
     * 根据服务名称获取资源（排除数据库资源）
     *
     * @param serviceName
     * @return
     */
    public ResourceEntity getByServiceName(String serviceName) {
        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("service_name", serviceName);
        wrapper.ne("service_type", "SelfManagementDb");
        wrapper.ne("service_type", "CustodyManagementDb");
        // getOne with a wrapper alone throws when several non-database rows share the name rather
        // than returning the first.
        return this.getOne(wrapper);
    }

    /**
     * 判断某个serviceName是否存在
     *
     * @param serviceName
     * @return
     */
    public Boolean isExistByServiceName(String serviceName) {

        if (StrUtil.isBlank(serviceName)) {
            return false;
        }

        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("service_name", serviceName);
        // and(...) brackets the OR, giving name = ? AND (type = A OR type = B); unbracketed, the
        // OR would match every CustodyManagementDb row whatever its name.
        wrapper.and(w -> w.eq("service_type", "SelfManagementDb").or().eq("service_type", "CustodyManagementDb"));
        ResourceEntity resource = this.getOne(wrapper);
        return resource != null;
    }


    /**
     * 判断某个数据库资源名称是否已经存在
     *
     * @param resourceName
     * @return
     */
    public Boolean isExistDbResource(String resourceName) {

        if (StrUtil.isBlank(resourceName)) {
            return false;
        }

        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();
        // likeLeft produces LIKE '%-name', so "roads" matches a stored "x-roads" but not a bare
        // "roads".
        wrapper.likeLeft("service_name", "-" + resourceName);
        wrapper.and(w -> w.eq("service_type", "SelfManagementDb").or().eq("service_type", "CustodyManagementDb"));
        // Passing false returns the first match instead of throwing when several prefixed names
        // end with the same suffix.
        ResourceEntity resource = this.getOne(wrapper, false);

        return resource != null;
    }

    /**
     * 根据服务名，id多条件判断，某个serviceName是否存在
     *
     * @param serviceName
     * @param id
     * @return
     */
    public Boolean isExistByServiceName(String serviceName, Integer id) {

        // Only skipped when both are missing; given an id, that row is excluded so a resource
        // keeping its own name is not counted.
        if (id == null && StrUtil.isBlank(serviceName)) {
            return false;
        }

        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("service_name", serviceName).ne("id", id);
        wrapper.and(w -> w.eq("service_type", "SelfManagementDb").or().eq("service_type", "CustodyManagementDb"));
        ResourceEntity resource = this.getOne(wrapper);

        return resource != null;
    }

    /**
     * 查询服务类型为dataflow的资源
     */
    public List<ResourceEntity> getBigDataStreamResource() {
        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();

        // Only dataflow counts here, whereas getBigDataResource below also accepts geocoding.
        wrapper.eq("service_type", "dataflow");

        return this.list(wrapper);
    }

    public ResourceEntity getBigDataResource(String serviceName) {
        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("service_name", serviceName);
        wrapper.and(w -> w.eq("service_type", "dataflow")
                .or()
                .eq("service_type", "geocoding"));
        return this.getOne(wrapper);
    }


    public Boolean isBigDataServiceExist(String serviceName) {
        return getBigDataResource(serviceName) != null;
    }

    /**
     * 保存，资源存在则直接返回，不存在则执行保存，返回id
     *
     * @param entity 资源实体
     * @return integer 资源id
     */
    public synchronized Integer saveEx(ResourceEntity entity) {
        // Stamped before the lookup, so the caller's entity gets a create time even when an
        // existing id is returned.
        entity.setCreateTime(DateUtil.date().toString());

        QueryWrapper<ResourceEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("service_name", entity.getServiceName());
        // list rather than getOne, so names that are already duplicated do not throw; the first
        // row's id is returned.
        List<ResourceEntity> existing = this.list(wrapper);

        if (CollUtil.isNotEmpty(existing)) {
            return existing.get(0).getId();
        } else {
            boolean saved = save(entity);
            // Relies on the insert writing the generated key back into the entity; 0 stands for a
            // failed insert.
            return saved ? entity.getId() : 0;
        }
    }

    /**
     * Calling the other synchronized saveEx while holding the same lock works because Java
     * monitors are reentrant.
     */
    public synchronized Integer saveEx(String resourceName, String serviceType, String resourceInfo) {

        ResourceEntity resourceEntity = new ResourceEntity().setServiceName(resourceName);
        resourceEntity.setServiceType(serviceType).setServiceInfo(resourceInfo);
        int resourceId = saveEx(resourceEntity);

        log.info("资源保存成功，serviceName:{}, resourceId:{}", resourceName, resourceId);
        return resourceId;

    }


    public boolean updateTag(String serviceName, List<String> tags) {
        if (StrUtil.isBlank(serviceName)) {
            return false;
        }

        Map<String, Object> map = MapUtil.of("service_name", serviceName);
        List<ResourceTagEntity> tagRows = resourceTagService.listByMap(map);

        // 获取serviceId
        int serviceId;
        // With no tag rows yet, the id comes from getByServiceName, which skips database types, so
        // a database resource without tags yields false.
        if (CollUtil.isEmpty(tagRows)) {
            ResourceEntity resourceEntity = getByServiceName(serviceName);
            if (resourceEntity == null) {
                return false;
            }
            serviceId = resourceEntity.getId();
        }else {
            // 清空修改
            resourceTagService.removeByMap(map);
            // Every removed row carried the same name, so the first one's serviceId stands for the
            // resource.
            serviceId = tagRows.get(0).getServiceId();
        }
        return resourceTagService.save(tags, serviceId, serviceName);
    }


    /**
     * 删除停用的资源
     * 注意：若不是停用的资源不能被删除
     *
     * @return
     */
    public boolean deleteDisabled(){
       // The count is never negative, so this is true whenever the statement runs, including when
       // nothing was deleted; SQL errors reach the caller as exceptions instead.
       return resourceMapper.deleteDisabled() >=0;
    }
}
