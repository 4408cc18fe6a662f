/*
 * Exposes data-category endpoints under /v1/category. By returning the injected
 * DataCategoryService from getService, it ties the inherited generic query endpoints and those of
 * BaseEditController to DataCategoryEntity. The category-specific endpoints pass request
 * parameters straight to the same service and return its results unwrapped.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dto.DataCategoryDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service.DataCategoryService;

import com.baomidou.mybatisplus.extension.service.IService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 数据分类 控制器
 * </p>
 */
@RestController
@Api(tags = "DataCategory")
@RequestMapping(value = "/v1/category", produces = "application/json")
public class DataCategoryController extends BaseEditController<DataCategoryEntity> {
	@Autowired
	DataCategoryService dataCategoryService;

	@Override
	public IService<DataCategoryEntity> getService() {
		return dataCategoryService;
	}

	@GetMapping("/data/list")
	@ApiOperation("获取数据分类列表")
	public List<DataCategoryDTO> getCategoryList() {
		return dataCategoryService.findAll(false);
	}

	@GetMapping("/data/findById")
	@ApiOperation("根据id获取当前数据分类信息")
	public DataCategoryEntity getCategoryById(@RequestParam Integer id) {
		return dataCategoryService.getById(id);
	}

	@PostMapping("/data")
	@ApiOperation("新增/编辑数据分类")
	public boolean save(@RequestParam(required = false) Integer id,
			@RequestParam(defaultValue = "0") Integer parentId, @RequestParam String typeName,
			@RequestParam(required = false) String comments, @RequestParam(defaultValue = "1") Integer sortNo) {
		return dataCategoryService.save(id, parentId, typeName, comments, sortNo);
	}

	@PostMapping("/data/drag-save")
	@ApiOperation("拖动保存")
	public boolean dragSave(@RequestParam String dataJson) {
		// The JSON text is passed on as a string without parsing here; the overload taking a
		// single String decides how it is read.
		return dataCategoryService.save(dataJson);
	}

	@DeleteMapping("/data")
	@ApiOperation("删除数据分类")
	public boolean deleteCategory(@RequestParam Integer id) {
		// Returns the service's boolean result directly rather than wrapping it in a response
		// object.
		return dataCategoryService.removeById(id);
	}
}
