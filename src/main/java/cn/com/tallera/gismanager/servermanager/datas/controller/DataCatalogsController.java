/*
 * Exposes REST endpoints under /category/data for listing, reading, saving, drag-saving and
 * deleting data categories. Each handler passes its request parameters straight to
 * DataCategoryService and wraps the service result with KqRespEntityAdapterToStandard.success, so
 * validation and persistence happen in the service.
 */
package cn.com.tallera.gismanager.servermanager.datas.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dto.DataCategoryDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service.DataCategoryService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "category")
@RequestMapping(value = "/category", produces = MediaType.APPLICATION_JSON_VALUE)
public class DataCatalogsController {

    @Autowired
    DataCategoryService dataCategoryService;

    /**
     * 获取数据分类列表
     */
    @GetMapping(value = "/data/list")
    @ApiOperation("获取数据分类列表")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<DataCategoryDTO>>> getCategoryList() {
        // Always calls findAll with false and returns the service's list unchanged.
        return KqRespEntityAdapterToStandard.success(dataCategoryService.findAll(false));
    }

    @GetMapping(value = "/data/findById")
    @ApiOperation("根据id获取当前数据分类信息")
    public KqRespEntityAdapterToStandard<KqRespEntity<DataCategoryEntity>> getCategoryById(@RequestParam Integer id) {
        // id is a required parameter; the service result is wrapped as a success without further
        // checks.
        return KqRespEntityAdapterToStandard.success(dataCategoryService.getById(id));
    }

    /**
     * 保存数据分类
     */
    @PostMapping(value = "/data")
    @ApiOperation("新增/编辑数据分类")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> saveCategory(@RequestParam(required = false) Integer id,
                                                                             @RequestParam(defaultValue = "0") Integer parentId,
                                                                             @RequestParam String typeName,
                                                                             @RequestParam(required = false) String comments,
                                                                             @RequestParam(defaultValue = "1") Integer sortNo) {
        // Only typeName is required. id may be omitted, parentId defaults to 0 and sortNo to 1
        // before the service is called, and the service's Boolean result is returned.
        return KqRespEntityAdapterToStandard.success(dataCategoryService.save(id, parentId, typeName, comments, sortNo));
    }

    /**
     * 拖动保存数据分类
     */
    @PostMapping(value = "/data/drag-save")
    @ApiOperation("拖动保存")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> dragSaveAllCategory(@RequestParam String dataJson) {
        // The whole dragged tree arrives as one JSON string in dataJson and goes unparsed to the
        // single-argument save overload.
        return KqRespEntityAdapterToStandard.success(dataCategoryService.save(dataJson));
    }

    /**
     * 删除数据分类
     */
    @DeleteMapping(value = "/data")
    @ApiOperation("删除数据分类")
    public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> deleteCategory(@RequestParam Integer id) {
        // Returns the service's Boolean from removeById; the id parameter is required.
        return KqRespEntityAdapterToStandard.success(dataCategoryService.removeById(id));
    }

}
