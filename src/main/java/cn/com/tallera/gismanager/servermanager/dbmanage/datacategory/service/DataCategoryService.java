/*
 * Keeps the category list in a shared cache under the key "data_category" and serves reads from
 * it, while writes go to the database through MyBatis-Plus and then reload that cache. findAll
 * fills the cache at startup and after every save or delete; getById reads only the cache, so it
 * finds nothing until findAll has run. Deleting a category also removes its connection and upload
 * records and walks its subcategories recursively. The JSON save flattens a submitted tree and
 * renumbers siblings before a batch upsert.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.service;

import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dao.DataCategoryMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.dto.DataCategoryDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity.DataCategoryEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.dao.DBConnMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.entity.DBConnEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.service.DBUploadService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataCategoryService extends ServiceImpl<DataCategoryMapper, DataCategoryEntity>{
	private static final Logger log = LoggerFactory.getLogger(DataCategoryService.class);

	@Autowired DataCategoryMapper dataCategoryDao;//数据分类信息表
	@Autowired DBConnMapper dbConnDao;//数据库连接信息表
	@Autowired DBUploadService dbUploadService;//数据转移信息表
	@Autowired
	IKanqCacheFacade kanqCacheFacade;//缓存门面

	/**
	 * Runs once after injection so that getById has cached data from startup.
	 */
	@PostConstruct
	public void initDataCategoryCache(){//初始化数据分类缓存
		findAll(false);
	}

	private void refreshDataCategoryCache(){//刷新数据分类缓存
		findAll(true);
	}
	//查询所有数据分类
	public List<DataCategoryDTO> findAll(boolean isRefresh){
		// With isRefresh true the cache is skipped and overwritten by a fresh database read;
		// otherwise the database is queried only when the cache has no entry.
		List<DataCategoryDTO> list = null;
		if(!isRefresh){
			list = (List<DataCategoryDTO>) kanqCacheFacade.get("data_category", List.class);
		}
		if(list == null){
			list = dataCategoryDao.findAll();
			kanqCacheFacade.set("data_category", list);
		}
		// The English-name swap below works on these clones, not on the list handed to the cache,
		// and the final JSON round trip returns new DTO instances, so changes made by callers do
		// not reach these objects.
		list = list.stream().map(d->(DataCategoryDTO) ObjectUtil.clone(d)).collect(Collectors.toList());
		//非中文环境下，默认分类使用英文名称
		for(DataCategoryDTO c : list){
			// Rows whose defaultType is false or null keep their typeName in every locale.
			if(Boolean.TRUE.equals(c.getDefaultType()) && !CommonUtil.isChinese()){
				c.setTypeName(c.getTypeNameEn());
			}
		}
		return  JSON.parseArray(JSON.toJSONString(list), DataCategoryDTO.class);
	}

	//根据传入的 对象,获取符合条件的 结果列表
	public List<DataCategoryEntity> list(DataCategoryEntity category){
		return list(new QueryWrapper<DataCategoryEntity>(category));
	}

	//判断同一父分类下是否已存在同名分类
	private boolean isExist(Integer id, Integer parentId, String typeName){
		// Example: one match with id 5 gives false when id is 5, a category keeping its own name,
		// and true when id is 7 or null, as a new category has no id yet.
		DataCategoryEntity filter = new DataCategoryEntity().setParentId(parentId).setTypeName(typeName);
		List<DataCategoryEntity> categories = list(filter);
		if(CollUtil.isEmpty(categories)){
			return false;
		}
		// Two or more matches always mean a clash, since at most one of them can be the category
		// being edited.
		if(categories.size() > 1){
			return true;
		}
		//仅有一条记录
		return !categories.get(0).getId().equals(id);//id不同代表是其他分类
	}

	//开启一个事务 进行控制 且 一切异常 抛出
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeById(Serializable id){
		// Callers must pass an Integer id, or this cast throws ClassCastException. All levels of
		// the recursion run inside this one transaction, so an exception anywhere rolls back the
		// whole subtree.
		Integer categoryId = (Integer) id;
		DataCategoryEntity category = new DataCategoryEntity().setParentId(categoryId);
		// Children are read before the parent is deleted; each child's own children are removed
		// with it.
		List<DataCategoryEntity> categories = list(category);

		//删除数据分类本身
		dataCategoryDao.deleteById(categoryId);
		//删除数据分类下的数据库连接信息
		dbConnDao.delete(new QueryWrapper<DBConnEntity>(new DBConnEntity().setDataCategoryId(categoryId)));
		//删除数据分类下的数据转移信息
		dbUploadService.removeByDataCategoryId(categoryId);

		// Each child and its records are deleted here, then the recursive call repeats those
		// deletes for that child, which now match no rows, and goes on to its own children; the
		// cache is refreshed at every level.
		if(!CollUtil.isEmpty(categories)){
			for (DataCategoryEntity c : categories) {
				//删除数据分类下所有子类
				dataCategoryDao.deleteById(c.getId());
				//删除数据分类下的数据库连接信息
				dbConnDao.delete(new QueryWrapper<DBConnEntity>(new DBConnEntity().setDataCategoryId(c.getId())));
				//删除数据分类下的数据转移信息
				dbUploadService.removeByDataCategoryId(c.getId());
				//删除子类的下级分类
				removeById(c.getId());
			}
		}
		//刷新缓存
		refreshDataCategoryCache();
		return true;
	}

	//从缓存中查询指定分类id的详细信息
	@Override
	public DataCategoryEntity getById(Serializable id){
		// Reads only the cache, never the database, so it returns null whenever the cache is empty
		// or lacks the id.
		if(id == null){
			return null;
		}
		List<DataCategoryDTO> categories = (List<DataCategoryDTO>) kanqCacheFacade.get("data_category",List.class );
		if (CollUtil.isEmpty(categories)){
			return null;
		}
		// id.equals compares type as well as value, so an Integer 3 matches a category with id 3
		// but a Long 3 does not.
		DataCategoryDTO result = categories.stream().filter(c -> id.equals(c.getId())).findFirst().orElse(null);
		// Hands back a separate DTO rather than the cached element, and unlike findAll it keeps
		// the stored typeName without the English swap.
		return JSON.parseObject(JSON.toJSONString(result), DataCategoryDTO.class);
	}


	/**
	 * 保存分类数据
	 * @param id 分类id
	 * @param parentId 父分类id
	 * @param typeName 分类名称
	 * @param comments 分类说明
	 * @param sortNo 排序号
	 * @return
	 */
	public boolean save(Integer id,Integer parentId,String typeName,String comments,Integer sortNo) {
		// The duplicate check runs before any write, so a clash throws a BAD_REQUEST KqException
		// and nothing is saved.
		boolean flag = isExist(id, parentId, typeName);
		if(flag){
			throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "数据重复！");
		}
		// A null id makes saveOrUpdate insert a new row; a non-null id updates that row if it
		// exists.
		DataCategoryEntity category = new DataCategoryEntity().setId(id);
		category.setParentId(parentId).setTypeName(typeName);
		category.setSortNo(sortNo).setComments(comments);
		//新增或更新分类
		saveOrUpdate(category);
		refreshDataCategoryCache();
		return true;
	}

	/**
	 * 保存json格式的分类数据
	 * @param dataJson json格式的数据库分类对象
	 * @return
	 */
	public boolean save(String dataJson) {
		// Input is a JSON array of root nodes, each possibly with nested children; unlike the
		// other save, no duplicate-name check is made.
		List<DataCategoryDTO> categories = JSON.parseArray(dataJson, DataCategoryDTO.class);
		//将树形结构展开为列表
		List<DataCategoryEntity> list = flatList(categories, new ArrayList<>());
		if(CollUtil.isEmpty(list)){
			throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "无数据！");
		}
		// Each entity keeps the id and parentId it was sent with; only sortNo has been rewritten.
		saveOrUpdateBatch(list);
		refreshDataCategoryCache();
		return true;
	}

	/**
	 * Walks the tree depth-first, adding each node before its children to the shared list and
	 * returning that same list. sortNo restarts at 1 for each sibling group: roots [A, B], with
	 * A's children [C, D], come out as A=1, C=1, D=2, B=2.
	 */
	private List<DataCategoryEntity> flatList(List<DataCategoryDTO> categories, List<DataCategoryEntity> list){
		if(CollUtil.isEmpty(categories)){
			return list;
		}
		for (int i = 0; i < categories.size(); i++) {
			//按顺序设置排序号，从1开始
			list.add(categories.get(i).setSortNo(i+1));
			List<DataCategoryDTO> children = categories.get(i).getChildren();
			if(!CollUtil.isEmpty(children)){
				//递归展开子节点
				flatList(children, list);
			}
		}
		return list;
	}

	/**
	 * 根据分类路径递归查询，返回第一个节点的id，无结果时返回0
	 */
	@SneakyThrows
	public  int getCategoryTree(String categoryPath) {
		//解码
		categoryPath = URLDecoder.decode(categoryPath, StandardCharsets.UTF_8.name());
		// The path arrives URL-encoded, e.g. %2F, and is decoded as UTF-8 before the query.
		List<Map<String, Object>> maps = dataCategoryDao.treeRECURSIVE(categoryPath);
		Optional<Map<String, Object>> firstElement = maps.stream().findFirst();
		// Only the first row counts, and its "id" must be an Integer; a path matching no rows
		// yields 0.
		return firstElement.map(map -> ((Integer) map.get("id")).intValue()).orElse(0);
	}
}
