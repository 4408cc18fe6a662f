/*
 * REST endpoints under /v1/resource for resource records, each delegating to ResourceService or to
 * its inherited MyBatis-Plus methods. They cover lookup by name, save calls that return an
 * existing id instead of inserting again, tag replacement, name checks that look only at
 * database-type resources, deletion by name and type, and a paged listing. getService gives the
 * same service to BaseEditController.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resource.controller;

import cn.com.tallera.common.util.page.Query;
import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.hutool.core.map.MapUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 资源基础信息
 *
 */
@RestController
@RequestMapping(name = "resource", value = "/v1/resource")
@Api(tags="Resource")
public class ResourceController extends BaseEditController<ResourceEntity> {

    @Autowired
    ResourceService resourceService;

    @Override
    public IService<ResourceEntity> getService() {
        return resourceService;
    }

    /**
     * The service skips SelfManagementDb and CustodyManagementDb rows, so a database resource with
     * this name gives a null result here.
     */
    @GetMapping("getbyservicename/{serviceName}")
    @ApiImplicitParam(name = "serviceName", value = "资源名称")
    @ApiOperation(value = "获取数据（资源名称）", notes = "根据资源名称获取数据")
    public ResourceEntity getByServiceName(@PathVariable("serviceName") String serviceName){
        return resourceService.getByServiceName(serviceName);
    }

    /**
     * 保存，资源存在则直接返回，不存在则执行保存，返回id
     *
     * @param entity 资源活动的对象信息
     * @return integer 资源id
     */
    @PostMapping("/save/ex")
    public Integer saveEx(@RequestBody ResourceEntity entity) {
        return resourceService.saveEx(entity);
    }


    /**
     * Builds the entity from three required query parameters and follows the same name-based rule
     * as the POST variant.
     */
    @GetMapping("/save/ex")
    public Integer saveEx(@RequestParam(required = true) String serviceName,
                          @RequestParam(required = true) String serviceType,
                          @RequestParam(required = true) String serviceInfo) {
        return resourceService.saveEx(serviceName, serviceType, serviceInfo);
    }

    /**
     * The body replaces the stored tags for this name; the result is false for a blank name or
     * when no matching non-database resource exists.
     */
    @PostMapping("/updatetag/{serviceName}")
    @ApiOperation(value = "更新资源标签", notes = "根据资源名称更新标签")
    public Boolean updateTag(@PathVariable("serviceName") String serviceName, @RequestBody List<String> tags){
        return resourceService.updateTag(serviceName, tags);
    }

    /**
     * 判断某个serviceName是否存在
     *
     * @param serviceName
     * @return
     */
    @GetMapping("/isexistbyservicename/{serviceName}")
    public Boolean isExistByServiceName(@PathVariable("serviceName") String serviceName, @RequestParam(required = false) Integer resourceId) {

        // Without resourceId, any database-type resource with the name counts; with it, that row
        // is left out so an edit that keeps its own name is not a clash, e.g. resource 7 named "a"
        // gives false for ("a", 7) and true for ("a", 8).
        if (resourceId == null) {
            return resourceService.isExistByServiceName(serviceName);
        }

        return resourceService.isExistByServiceName(serviceName, resourceId);
    }

    // 事件大数据资源信息
    @GetMapping("/getbigdatastreamresource")
    public List<ResourceEntity> getBigDataStreamResource(){
        return resourceService.getBigDataStreamResource();
        
    }

    // 根据服务名称，服务类型删除
    @DeleteMapping("/deletebyservicenameandservicetype")
    public Boolean deleteByServiceNameAndServiceType(@RequestParam String serviceName, @RequestParam String serviceType) {
        // Hutool's MapUtil.of returns a mutable map, which the put below depends on; removeByMap
        // turns each entry into an equality condition, so only rows matching both name and type
        // are deleted.
        Map<String, Object> columns = MapUtil.of("service_name",serviceName);
         columns.put("service_type", serviceType);
        return resourceService.removeByMap(columns);
    }

    /**
     * 分页对象
     * @param resourceEntity
     * @param query
     * @return
     */
    @PostMapping(value = "/listpage")
    @ApiOperation(value = "分页",notes = "传入kqResource")
    public IPage<ResourceEntity> list(@RequestBody ResourceEntity resourceEntity,
                                      Query query){
        // A QueryWrapper built from an entity uses its non-null fields as equality conditions, so
        // an empty body lists every resource page by page.
        return resourceService.page(Query.getPage(query), new QueryWrapper<>(resourceEntity));
    }
}
