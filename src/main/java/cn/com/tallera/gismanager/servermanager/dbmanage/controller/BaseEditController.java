/*
 * Generic write endpoints for a REST controller built on BaseQueryContoller; subclasses supply the
 * MyBatis-Plus IService and every endpoint delegates to it, wrapping the boolean result in
 * HttpResponse. Deletions by path-variable ids convert each id with getIDValue, entity deletions
 * take ids from getIDValue on the list, and filter deletion turns the body into a JSON object via
 * convertTo to build equality conditions.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.controller;

import cn.com.tallera.common.model.response.HttpResponse;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public abstract class BaseEditController<T> extends BaseQueryContoller<T> {

    /**
     * Redeclared abstract so each concrete controller must name the service all endpoints below
     * use.
     */
    @Override
    public abstract IService<T> getService();

    @ApiOperationSupport(order = 10)
    @PostMapping("/save")
    @ApiOperation(value = "® 保存数据（实体对象）", notes = "新增或更新单条数据")
    public HttpResponse<Boolean> save(@RequestBody T entity) {
        // MyBatis-Plus saveOrUpdate inserts when the entity has no id or no matching row, and
        // updates otherwise.
        return new HttpResponse<>(getService().saveOrUpdate(entity));
    }

    @ApiOperationSupport(order = 11)
    @PostMapping("/saves")
    @ApiOperation(value = "® 保存数据（实体集合）", notes = "批量新增或更新多条数据")
    public HttpResponse<Boolean> save(@RequestBody List<T> entities) {
        return new HttpResponse<>(getService().saveOrUpdateBatch(entities));
    }

    @ApiOperationSupport(order = 12)
    @PostMapping("/add")
    @ApiOperation(value = "® 新增数据（实体对象）", notes = "新增单条数据")
    public HttpResponse<Boolean> insert(@RequestBody T entity) {
        return new HttpResponse<>(getService().save(entity));
    }

    @ApiOperationSupport(order = 13)
    @PostMapping("/adds")
    @ApiOperation(value = "® 新增数据（实体集合）", notes = "批量新增多条数据")
    public HttpResponse<Boolean> insert(@RequestBody List<T> entities) {
        return new HttpResponse<>(getService().saveBatch(entities));
    }

    @ApiOperationSupport(order = 14)
    @PostMapping("/update")
    @ApiOperation(value = "® 更新数据（实体对象）", notes = "更新单条数据")
    public HttpResponse<Boolean> update(@RequestBody T entity) {
        // updateById matches on the entity's primary key, so the body must carry its id.
        return new HttpResponse<>(getService().updateById(entity));
    }

    @ApiOperationSupport(order = 15)
    @PostMapping("/updates")
    @ApiOperation(value = "® 更新数据（实体集合）", notes = "批量更新多条数据")
    public HttpResponse<Boolean> update(@RequestBody List<T> entities) {
        return new HttpResponse<>(getService().updateBatchById(entities));
    }

    @ApiOperationSupport(order = 16)
    @GetMapping("/deletebyid/{id}")
    @ApiOperation(value = "® 删除数据（主键）", notes = "根据主键删除数据")
    @ApiImplicitParam(name = "id", value = "主键编号")
    public HttpResponse<Boolean> delete(@PathVariable String id) {
        // Reuses comma splitting, so a single id is handled as a one-element list.
        return deleteByIds(id);
    }

    @ApiOperationSupport(order = 17)
    @GetMapping("/deletebyids/{ids}")
    @ApiOperation(value = "® 删除数据（主键集合）", notes = "根据主键集合删除数据")
    @ApiImplicitParam(name = "ids", value = "主键编号集合", example = "id1,id2...")
    public HttpResponse<Boolean> deleteByIds(@PathVariable String ids) {
        // Trims parts and drops empty ones, e.g. "1, 2,,3" gives three ids; an all-blank string
        // yields false without calling the service.
        List<String> idList = StrUtil.splitTrim(ids, ',');
        if (CollUtil.isEmpty(idList)) return new HttpResponse<>(false);
        return new HttpResponse<>(getService().removeByIds(idList.stream().map(this::getIDValue).collect(Collectors.toList())));
    }


    @ApiOperationSupport(order = 18)
    @PostMapping("/delete")
    @ApiOperation(value = "® 删除数据（实体对象）", notes = "根据实体对象删除数据")
    public HttpResponse<Boolean> delete(@RequestBody T entity) {
        // A single entity is wrapped in a list so it shares the id extraction and empty check
        // below.
        return this.delete(ListUtil.toList(entity));
    }

    @ApiOperationSupport(order = 19)
    @PostMapping("/deletes")
    @ApiOperation(value = "® 删除数据（实体集合）", notes = "根据实体集合删除数据")
    public HttpResponse<Boolean> delete(@RequestBody List<T> entities) {
        List<Serializable> ids = getIDValue(entities);
        // Entities that yield no ids return false instead of issuing an empty delete.
        if (CollUtil.isEmpty(ids)) return new HttpResponse<>(false);
        return new HttpResponse<>(getService().removeByIds(ids));
    }

    @ApiOperationSupport(order = 20)
    @PostMapping("/deletebyfilter")
    @ApiOperation(value = "® 删除数据（过滤条件）", notes = "根据过滤条件删除数据")
    public HttpResponse<Boolean> deleteByFilter(@RequestBody T filter) {
        JSONObject conditions = convertTo(filter);
        // An empty filter is refused, so this endpoint never issues a delete without conditions.
        if(MapUtil.isEmpty(conditions)) return new HttpResponse<>(false);

        QueryWrapper<T> wrapper = new QueryWrapper<>();
        for (Map.Entry<String, Object> e: conditions.entrySet()) {
            // Every key becomes a column name compared for equality, and all conditions are joined
            // with AND.
            wrapper.eq(e.getKey(),e.getValue());
        }
        return new HttpResponse<>(getService().remove(wrapper));
    }
}
