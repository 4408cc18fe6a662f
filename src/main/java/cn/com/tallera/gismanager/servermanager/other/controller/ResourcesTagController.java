/*
 * Maps /v1/kqResource/tag endpoints for tags attached to resources. It reads tag strings by
 * resource id, deletes every tag of a resource, saves one tag row, lists tags by folder and
 * replaces a named service's tags. The replace call goes through ResourceService rather than
 * ResourceTagService.
 */
package cn.com.tallera.gismanager.servermanager.other.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.resource.service.ResourceService;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service.ResourceTagService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务标签接口管理 包括标签CRUD
 */
@RestController
@RequestMapping(name = "kqResourcesTag", value = "/v1/kqResource/tag")
public class ResourcesTagController {

    @Autowired
    ResourceTagService resourceTagService;
    @Autowired
    ResourceService resourceService;

    @GetMapping("/{id}")
    public List<String> getById(@PathVariable("id") Integer resourceId) {
        return resourceTagService.getByServiceId(resourceId);
    }

    @DeleteMapping("")
    public void removeById(@RequestParam Integer resourceId) {
        // The entity's only set field, serviceId, becomes an equality condition of the
        // QueryWrapper, so every tag row of that resource is removed. Because the parameter is
        // required, Spring rejects a missing resourceId before this runs.
        ResourceTagEntity tag = new ResourceTagEntity();
        tag.setServiceId(resourceId);
        resourceTagService.remove(new QueryWrapper<>(tag));
    }

    @PostMapping("/save")
    public boolean saveKqResource(ResourceTagEntity resourceTag) {
        // saveOrUpdate inserts or updates depending on whether the bound entity carries an id.
        return resourceTagService.saveOrUpdate(resourceTag);
    }

    @GetMapping("/{folder}/list")
    public List<JSONObject> getByFolderName(@PathVariable("folder") String folderName) {
        return resourceTagService.getByFolderName(folderName);
    }

    @PostMapping("/update")
    public void updateServiceTags(String serverName, @RequestParam(required = false) List<String> serviceTags) {
        // serviceTags is optional, so updateTag receives null when no tags are sent.
        resourceService.updateTag(serverName, serviceTags);
    }
}
