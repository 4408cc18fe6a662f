/*
 * REST endpoints for resource tags: listing a service's tag names, deleting a service's tags, and
 * counting tags within a folder. Lookups go straight to ResourceTagService, while deletion goes
 * through the inherited deleteByFilter, which reaches the same service through getService().
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service.ResourceTagService;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.IService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ResourceTagController Controller 控制器.
 * 
 */
@RestController
@Api(tags = "ResourceTag")
@RequestMapping(name = "resourceTag", value = "/v1/resource/tag")
public class ResourceTagController extends BaseEditController<ResourceTagEntity> {

	@Autowired
	ResourceTagService resourceTagService;

	/**
	 * Supplies the injected tag service to BaseEditController so its inherited operations,
	 * including deleteByFilter, act on resource tag rows.
	 */
	@Override
	public IService<ResourceTagEntity> getService() {
		return resourceTagService;
	}
	
	@GetMapping("/getbyserviceid/{serviceid}")
	@ApiImplicitParam(name = "serviceid", value = "资源id")
    @ApiOperation(value = "获取数据（资源id）", notes = "根据资源id获取数据")
	public List<String> getByServiceId(@PathVariable("serviceid") Integer serviceId) {
		// Returns only the tag strings, one per stored row, so a tag saved twice for the same
		// service appears twice.
		return resourceTagService.getByServiceId(serviceId);
	}
	
	@GetMapping("/deletebyserviceid/{serviceid}")
	@ApiImplicitParam(name = "serviceid", value = "资源id")
    @ApiOperation(value = "删除数据（资源id）", notes = "根据资源id删除数据")
	public Boolean deleteByServiceId(@PathVariable("serviceid") Integer serviceId) {
		// The filter entity carries only serviceId; every other field stays null.
		ResourceTagEntity tag = new ResourceTagEntity().setServiceId(serviceId);
		// Unwraps the data carried by the inherited deleteByFilter result and returns it as the
		// response.
		return deleteByFilter(tag).getData();
	}
	
	@GetMapping("/getbyfoldername/{foldername}")
	@ApiImplicitParam(name = "foldername", value = "文件夹名称")
    @ApiOperation(value = "获取数据（文件夹名称）", notes = "根据文件夹名称获取数据")
	public List<JSONObject> getByFolderName(@PathVariable("foldername") String folderName) {
		// Returns one JSON object per distinct tag, holding its name and how many rows in the
		// folder carry it.
		return resourceTagService.getByFolderName(folderName);
	}
}
