/*
 * Reads and writes resource tag rows, each tying one tag string to a service id and name.
 * getByServiceId narrows rows from getByResourceId to bare tag names, and getByFolderName counts
 * tags over rows returned by a custom mapper query. The write methods removeBy and save are
 * synchronized on this bean, so they never interleave with each other. deleteInvalid hands off to
 * a mapper statement and reports success regardless of how many rows it removed.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.dao.ResourceTagMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ResourceTag Service 实现类
 * 
 */
@Service
public class ResourceTagService extends ServiceImpl<ResourceTagMapper, ResourceTagEntity> {
	/**
	 * Used for the custom statements getByFolderName and deleteInvalid; list, remove and saveBatch
	 * come from the inherited ServiceImpl.
	 */
	@Autowired
	ResourceTagMapper resourceTagMapper;

	/**
	 * 获取资源标签
	 * 
	 * @param serviceId 资源ID
	 * @return List<String> 标签列表
	 */
	public List<String> getByServiceId(Integer serviceId) {
		// A null id returns a new empty list without touching the database.
		if (serviceId == null) {
			return ListUtil.toList();
		}
		List<ResourceTagEntity> tags = getByResourceId(Arrays.asList(serviceId));
		if (CollUtil.isEmpty(tags)) {
			return ListUtil.toList();
		}
		return tags.stream().map(t -> t.getServiceTag()).collect(Collectors.toList());
	}

	/**
	 * 根据资源ID查询标签
	 * 
	 * @param resourceIds 资源ID列表
	 * @return List<ResourceTagEntity> 资源标签列表
	 */
	public List<ResourceTagEntity> getByResourceId(List<Integer> resourceIds) {
		// A null or empty id list returns an empty list, so no query with an empty IN clause is
		// ever built.
		if (CollUtil.isEmpty(resourceIds)) {
			return ListUtil.toList();
		}
		QueryWrapper<ResourceTagEntity> queryWrapper = new QueryWrapper<ResourceTagEntity>();
		// For example, [7] gives service_id = 7, while [7, 9] gives service_id IN (7, 9).
		if (resourceIds.size() > 1) {
			queryWrapper.in("service_id", resourceIds);
		} else {
			queryWrapper.eq("service_id", resourceIds.get(0));
		}
		return list(queryWrapper);
	}

	/**
	 * 根据文件夹名称统计标签数量
	 * 
	 * @param folderName 文件夹名称
	 * @return List<JSONObject> 标签统计结果列表
	 */
	public List<JSONObject> getByFolderName(String folderName) {
		// Blank names and folders without tags both yield this empty list rather than null.
		List<JSONObject> list = ListUtil.toList();
		if (StrUtil.isBlank(folderName)) {
			return list;
		}
		List<ResourceTagEntity> tags = resourceTagMapper.getByFolderName(folderName);
		if (CollUtil.isEmpty(tags)) {
			return list;
		}
		List<String> tagNames = tags.stream().map(t -> t.getServiceTag()).collect(Collectors.toList());
		// For example, tags ["road", "road", "river"] count to road → 2 and river → 1.
		Map<String, Integer> countMap = CollUtil.countMap(tagNames);
		for (Map.Entry<String, Integer> e : countMap.entrySet()) {
			JSONObject tagMap = new JSONObject();
			tagMap.put("serviceTagName", e.getKey());
			tagMap.put("serviceTagCounts", e.getValue());
			list.add(tagMap);
		}
		return list;
	}

	/**
	 * No filter is applied, so every tag row is loaded.
	 */
	public List<ResourceTagEntity> getAllResourceTags() {
		return list();
	}

	/**
	 * 删除资源标签
	 * 
	 * @param serviceId 资源ID
	 * @return boolean 是否成功
	 */
	public synchronized boolean removeBy(Integer serviceId) {
		ResourceTagEntity tag = new ResourceTagEntity().setServiceId(serviceId);
		return remove(new QueryWrapper<>(tag));
	}

	/**
	 * 保存标签
	 * 
	 * @param resourceTags 标签列表
	 * @return boolean 是否成功
	 */
	public synchronized boolean save(List<String> resourceTags, Integer resourceId, String resourceName) {
		// A null or empty list writes nothing and reports success.
		if (CollUtil.isEmpty(resourceTags)) {
			return true;
		}
		List<ResourceTagEntity> tags = ListUtil.toList();
		for (String tag : resourceTags) {
			// Existing rows for resourceId are left untouched, so calling save twice adds a second
			// set of rows.
			tags.add(new ResourceTagEntity().setServiceId(resourceId).setServiceName(resourceName).setServiceTag(tag)
					.setIsDeleted(false));
		}
		return saveBatch(tags);
	}

	public boolean deleteInvalid() {
		// The mapper returns the number of deleted rows, so any count, including 0, yields true.
		return resourceTagMapper.deleteInvalid() >= 0;
	}
}
