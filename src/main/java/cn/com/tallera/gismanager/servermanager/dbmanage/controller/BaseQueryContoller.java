/*
 * Serves generic read-only REST queries for an entity type T, and every endpoint hands its query
 * to the MyBatis-Plus service that a subclass returns from getService. T is found at runtime from
 * the subclass's generic superclass. Reflection over T and its superclasses then finds the
 * @TableId field, whose type decides how keys taken from the path are parsed; that type is cached
 * in idFieldType after the first lookup. convertTo turns filter bodies into column-to-value maps,
 * which the list, page and single-row endpoints apply as equality conditions. The entity-to-key
 * helpers read the @TableId value directly and are not called by these endpoints.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.controller;

import cn.com.tallera.common.model.response.HttpResponse;
import cn.com.tallera.common.model.response.HttpResponseList;
import cn.com.tallera.common.model.response.HttpResponsePageList;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * <p>
 * GIS管理器-基本查询接口
 * </p>
 */
public abstract class BaseQueryContoller<T> extends BaseController {

	/**
	 * Every endpoint below calls this on each request, so a subclass must return a ready service
	 * bound to the same entity type T.
	 */
	public abstract IService<T> getService();

	@ApiOperationSupport(order = 1)
	@GetMapping("/get")
	@ApiOperation(value = "® 获取数据（所有）", notes = "获取所有数据")
	public HttpResponseList<T> get() {
		return new HttpResponseList<T>(getService().list());
	}

	@ApiOperationSupport(order = 2)
	@GetMapping("/get/{index}/{size}")
	@ApiOperation(value = "® 获取数据（分页）", notes = "获取分页数据")
	@ApiImplicitParams({ @ApiImplicitParam(name = "index", value = "页索引", example = "1"),
			@ApiImplicitParam(name = "size", value = "页大小", example = "10") })
	public HttpResponsePageList<T> get(@PathVariable Integer index, @PathVariable Integer size) {
		// index is the 1-based current page, so index=2, size=10 asks for rows 11 to 20.
		Page<T> page = new Page<T>(index, size);
		return new HttpResponsePageList<T>(getService().page(page));
	}

	@ApiOperationSupport(order = 3)
	@PostMapping("/get")
	@ApiOperation(value = "® 获取数据（过滤条件）", notes = "根据过滤条件获取数据")
	public HttpResponseList<T> get(@RequestBody T filter) {
		// fastjson leaves out null properties by default, so only the fields set in the filter
		// become column equality conditions; an empty filter matches all rows.
		return new HttpResponseList<T>(getService().listByMap(this.convertTo(filter)));
	}

	@ApiOperationSupport(order = 4)
	@PostMapping("/get/{index}/{size}")
	@ApiOperation(value = "® 获取数据（过滤条件&分页）", notes = "根据过滤条件获取分页数据")
	@ApiImplicitParams({ @ApiImplicitParam(name = "index", value = "页索引", example = "1"),
			@ApiImplicitParam(name = "size", value = "页大小", example = "10") })
	public HttpResponsePageList<T> get(@PathVariable Integer index, @PathVariable Integer size, @RequestBody T filter) {
		Page<T> page = new Page<T>(index, size);
		QueryWrapper<T> wrapper = new QueryWrapper<>();
		// Each remaining column becomes an AND-ed equality; with no set fields the wrapper has no
		// conditions and the whole table is paged.
		for (Map.Entry<String, Object> e : this.convertTo(filter).entrySet()) {
			wrapper.eq(e.getKey(), e.getValue());
		}
		return new HttpResponsePageList<T>(getService().page(page, wrapper));
	}

	@ApiOperationSupport(order = 5)
	@GetMapping("/getbyid/{id}")
	@ApiOperation(value = "® 获取数据（主键）", notes = "根据主键获取数据")
	@ApiImplicitParam(name = "id", value = "主键编号")
	public HttpResponse<T> getById(@PathVariable String id) {
		// A blank id yields null and short-circuits before the service is called; a non-numeric id
		// for an Integer or Long key makes valueOf throw NumberFormatException.
		Serializable idValue = getIDValue(id);
		if (idValue == null) {
			return HttpResponse.empty();
		}
		return new HttpResponse<T>(getService().getById(idValue));
	}

	@ApiOperationSupport(order = 6)
	@GetMapping("/getbyids/{ids}")
	@ApiOperation(value = "® 获取数据（主键集合）", notes = "根据主键集合获取数据")
	@ApiImplicitParam(name = "ids", value = "主键编号", example = "id1,id2,id3...")
	public HttpResponseList<T> getByIds(@PathVariable String ids) {
		// Parts are trimmed and empty ones skipped: "1, 2,,3" gives ["1","2","3"]; each is converted
		// to the key type.
		List<String> idList = StrUtil.splitTrim(ids, ',');
		if (CollUtil.isEmpty(idList)) {
			return HttpResponseList.empty();
		}
		return new HttpResponseList<T>(getService().listByIds(idList.stream().map(this::getIDValue).collect(Collectors.toList())));
	}

	@ApiOperationSupport(order = 7)
	@PostMapping("/getone")
	@ApiOperation(value = "® 获取数据（过滤条件&单条）", notes = "根据过滤条件获取单条数据")
	public HttpResponse<T> getOne(@RequestBody T filter) {
		QueryWrapper<T> wrapper = new QueryWrapper<>();
		for (Map.Entry<String, Object> e : this.convertTo(filter).entrySet()) {
			wrapper.eq(e.getKey(), e.getValue());
		}
		return new HttpResponse<T>(getService().getOne(wrapper));
	}

	/**
	 * Cache for getIDFieldType, filled on the first successful lookup and reused for the life of
	 * the controller instance.
	 */
	protected Class<?> idFieldType;

	protected Class<?> getGenericClass() {
		Type genType = getClass().getGenericSuperclass();
		// a non-parameterized subclass (e.g. a proxy): look one level further up
		if (!(genType instanceof ParameterizedType)) {
			genType = ((Class<?>) genType).getGenericSuperclass();
		}
		// Takes the first type argument: for DataCategoryController the superclass is
		// BaseEditController<DataCategoryEntity>, which yields DataCategoryEntity. If T is not
		// bound within two levels, the cast fails.
		return ((Class<?>) ((ParameterizedType) genType).getActualTypeArguments()[0]);
	}

	protected List<Field> getAllFields(Class<?> type) {
		List<Field> allFields = new ArrayList<>();
		while (type != null) {
			Field[] fields = type.getDeclaredFields();
			if (fields.length > 0) {
				// Inserting each superclass's fields at the front orders the list from the root
				// class down, so inherited fields come before the subclass's own.
				allFields.addAll(0, ListUtil.toList(fields));
			}
			type = type.getSuperclass();
		}
		return allFields;
	}

	protected Class<?> getIDFieldType() {
		if (idFieldType != null)
			return idFieldType;

		Class<?> clazz = getGenericClass();

		List<Field> fields = getAllFields(clazz);

		// The first @TableId in root-first order wins, so an inherited key field takes precedence
		// over one declared in the subclass.
		for (Field field : fields) {
			TableId id = field.getDeclaredAnnotation(TableId.class);
			if (id != null) {
				return idFieldType = field.getType();
			}
		}

		throw new RuntimeException("实体类未设置主键字段");
	}

	protected Serializable getIDValue(String id) {
		if (StrUtil.isBlank(id)) {
			return null;
		}
		Class<?> clazz = getIDFieldType();
		if (String.class.equals(clazz)) {
			return id;
		}
		if (int.class.equals(clazz) || Integer.class.equals(clazz)) {
			return Integer.valueOf(id);
		}
		if (long.class.equals(clazz) || Long.class.equals(clazz)) {
			return Long.valueOf(id);
		}
		throw new RuntimeException("Unsupported data type: " + clazz);
	}

	protected Serializable getIDValue(T entity) {
		// Delegates to the list form and returns its first element, or null if the entity is null
		// or has no key value.
		List<Serializable> ids = getIDValue(ListUtil.toList(entity));
		if (CollUtil.isEmpty(ids)) {
			return null;
		}
		return ids.get(0);
	}

	protected List<Serializable> getIDValue(List<T> entities) {
		List<Serializable> ids = ListUtil.toList();
		if (CollUtil.isEmpty(entities)) {
			return ids;
		}
		// Unlike getIDFieldType, this search is not cached and runs again on each call.
		Class<?> clazz = getGenericClass();
		List<Field> fields = this.getAllFields(clazz);
		Field field = null;
		for (Field f : fields) {
			if (f.getDeclaredAnnotation(TableId.class) != null) {
				field = f;
				break;
			}
		}
		if (field == null) {
			return ids;
		}
		for (T e : entities) {
			// Entities whose key is null are skipped, so the result can be shorter than the input
			// and no longer lines up with it by index.
			Object id = ReflectUtil.getFieldValue(e, field);
			if (id != null) {
				ids.add((Serializable) id);
			}
		}
		return ids;
	}

	/**
	 * Keeps only the entity's own fields and renames them to their
	 * {@link TableField} column names.
	 */
	protected JSONObject convertTo(T entity) {
		if (entity == null) {
			return new JSONObject();
		}

		Class<?> clazz = this.getGenericClass();
		List<Field> fields = this.getAllFields(clazz);
		JSONObject columns = JSON.parseObject(JSON.toJSONString(entity));
		// The keys are copied first because the loop renames and removes entries in columns while
		// iterating.
		List<String> keys = ListUtil.toList(columns.keySet());
		for (String key : keys) {
			Optional<Field> declared = fields.stream().filter(f -> f.getName().equals(key)).findFirst();

			if (declared.isPresent()) {
				TableField tableField = declared.get().getDeclaredAnnotation(TableField.class);
				if (tableField != null && !tableField.exist()) {
					columns.remove(key);
				} else if (tableField != null && StrUtil.isNotEmpty(tableField.value()) && !tableField.value().equals(key)) {
					columns.put(tableField.value(), columns.get(key));
					columns.remove(key);
				}
			}

			else {
				// Serialized properties with no matching field, such as values derived from
				// getters, are dropped.
				columns.remove(key);
			}
		}
		return columns;
	}
}
