package cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.dao;

import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity.ServiceFolderEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * ServiceFolder Dao 接口类
 * 
 */
public interface ServiceFolderMapper extends BaseMapper<ServiceFolderEntity> {
	/**
	 * 根据条件获取服务文件夹列表
	 * 
	 * @param folderName 文件夹名称
	 * @param aliasName  别名
	 * @param descr      描述
	 * @param nodes      节点URL列表
	 * @return List<ServiceFolderEntity> 服务文件夹信息
	 */
	List<ServiceFolderEntity> getFolderBy(@Param("name") String folderName, @Param("alias") String aliasName,
			@Param("descr") String description, @Param("nodes") List<String> nodeUrls);

	/**
	 * 获取文件夹和文件夹类型
	 * 
	 * @return List<KqFolder> kq文件夹实体
	 */
	List<KqFolder> getFolderAndType();
}
