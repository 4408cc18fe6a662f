/*
 * Maps the /v1/kqResource HTTP endpoints onto ResourceService and returns service results
 * directly, without a response wrapper. Records are read and deleted either by numeric id or by
 * service name, created through two saveEx overloads and updated by id. Two endpoints answer
 * questions about whether a name exists.
 */
package cn.com.tallera.gismanager.servermanager.other.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity.ResourceEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.hutool.core.map.MapUtil;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务资源接口
 */
@RestController
@RequestMapping(name = "kqResources", value = "/v1/kqResource")
public class ResourcesController {

    @Autowired
    ResourceService resourceService;

    @GetMapping("")
    public ResourceEntity getResource(String serviceName) {
        return resourceService.getByServiceName(serviceName);
    }

    /**
     * Here the id comes from the URL path, while removeById below reads resourceId as a query or
     * form parameter on the bare path.
     */
    @GetMapping("/{id}")
    public ResourceEntity getById(@PathVariable("id") Integer resourceId) {
        return resourceService.getById(resourceId);
    }

    @DeleteMapping("")
    public void removeById(Integer resourceId) {
        resourceService.removeById(resourceId);
    }

    /**
     * Both saveKqResource overloads share a Java name but sit on different paths. This one binds
     * request parameters onto a ResourceEntity; the other passes three strings to saveEx.
     */
    @PostMapping("/resource/save")
    public Integer saveKqResource(ResourceEntity resource) {
        return resourceService.saveEx(resource);
    }

    @PostMapping("/save")
    public Integer saveKqResource(String serviceName, String serviceType, String serviceInfo) {
        return resourceService.saveEx(serviceName, serviceType, serviceInfo);
    }

    @PostMapping("/update")
    public Boolean updateById(ResourceEntity kqResource) {
        return resourceService.updateById(kqResource);
    }

    /**
     * Performs no update itself: it returns the two-argument existence check for serviceName and
     * resourceId.
     */
    @PostMapping("/serviceName/update")
    public Boolean updateServiceNameIsExist(String serviceName, Integer resourceId) {
        return resourceService.isExistByServiceName(serviceName, resourceId);
    }

    @GetMapping("/list")
    public List<ResourceEntity> getBigDataStreamResource() {
        return resourceService.getBigDataStreamResource();
    }

    @GetMapping("/isExist")
    public Boolean serviceNameIsExist(String serviceName) {
        return resourceService.isExistByServiceName(serviceName);
    }

    @DeleteMapping("/del")
    public Boolean removeBy(String serviceName, String serviceType) {
        // Deletes by two equality conditions, so rows must match both service_name and
        // service_type; service_type is added with put before removeByMap runs.
        Map<String, Object> m = MapUtil.of("service_name", serviceName);
        m.put("service_type", serviceType);
        return resourceService.removeByMap(m);
    }
}
