package cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity.ResourceTagEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

/**
 * ResourceTag Dao 接口类
 * 
 */
public interface ResourceTagMapper extends BaseMapper<ResourceTagEntity> {
	/**
	 * 根据文件夹查询资源标签
	 * 
	 * @param folderName 文件夹名称
	 * @return List<ResourceTagEntity> 资源标签实体列表
	 */
	List<ResourceTagEntity> getByFolderName(String folderName);

	/**
	 * 删除无效记录
	 * 
	 * @return int 删除的行数
	 */
	int deleteInvalid();
}
