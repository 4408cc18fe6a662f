package cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.service;

import cn.com.tallera.common.enums.KqFolderType;
import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.dao.ServiceFolderMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity.ServiceFolderEntity;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ServiceFolder Service 实现类
 * 
 */
@Service
public class ServiceFolderService extends ServiceImpl<ServiceFolderMapper, ServiceFolderEntity> {

	@Autowired
	ServiceFolderMapper serviceFolderMapper;

	/**
	 * 更新（用户可配置字段）
	 * 
	 * @param folderName  文件夹名称
	 * @param alias       别名
	 * @param description 描述
	 * @return boolean 是否更新成功
	 */
	public synchronized boolean updateBy(String folderName, String alias, String description) {
		UpdateWrapper<ServiceFolderEntity> wrapper = new UpdateWrapper<ServiceFolderEntity>();
		wrapper.eq("name", folderName);
		// A null alias or description leaves that column unchanged, but an empty string is still
		// written. save instead ignores blank values.
		wrapper.set(alias != null, "alias", alias);
		wrapper.set(description != null, "description", description);
		// The entity is null, so only the columns set on the wrapper are updated, on every row
		// with this name.
		return update(null, wrapper);
	}

	/**
	 * 根据文件夹名称和节点URL删除文件夹记录
	 * 
	 * @param folderName 文件夹名称
	 * @param nodeUrl    节点URL
	 * @return boolean 是否删除成功
	 */
	public synchronized boolean removeBy(String folderName, String nodeUrl) {
		QueryWrapper<ServiceFolderEntity> wrapper = new QueryWrapper<ServiceFolderEntity>();
		// A blank argument drops that condition instead of matching blank column values.
		wrapper.eq(StrUtil.isNotBlank(folderName), "name", folderName);
		wrapper.eq(StrUtil.isNotBlank(nodeUrl), "node_url", nodeUrl);
		return remove(wrapper);
	}

	/**
	 * 根据文件夹名称获取节点URL列表
	 * 
	 * @param folderName 文件夹名称
	 * @return List<String> 节点URL列表
	 */
	public List<String> getNodeUrlBy(String folderName) {
		QueryWrapper<ServiceFolderEntity> wrapper = new QueryWrapper<ServiceFolderEntity>();
		// Yields one node URL per row with this name.
		wrapper.eq("name", folderName);
		List<ServiceFolderEntity> folders = list(wrapper);
		if (CollUtil.isEmpty(folders)) {
			return ListUtil.toList();
		}
		return folders.stream().map(ServiceFolderEntity::getNodeUrl).collect(Collectors.toList());
	}

	/**
	 * 根据条件获取服务文件夹列表
	 * 
	 * @param folderName  文件夹名称
	 * @param aliasName   别名
	 * @param description 描述
	 * @param nodeUrls    节点URL
	 * @return List<ServiceFolderEntity> 服务文件夹信息
	 */
	public List<ServiceFolderEntity> getBy(String folderName, String aliasName, String description,
			List<String> nodeUrls) {
		return serviceFolderMapper.getFolderBy(folderName, aliasName, description, nodeUrls);
	}

	/**
	 * 获取文件夹id
	 * 
	 * @param folderName 文件夹名称
	 * @return Integer 文件夹id
	 */
	public Integer getRootIdBy(String folderName) {
		QueryWrapper<ServiceFolderEntity> wrapper = new QueryWrapper<ServiceFolderEntity>();
		wrapper.eq("name", folderName);
		// Returns null when no row has this name; with a row per node, the first.
		ServiceFolderEntity entity = getOne(wrapper, false);
		return Objects.isNull(entity) ? null : entity.getId();
	}

	/**
	 * 保存或更新服务文件夹
	 * 
	 * @param folderName  文件夹名称
	 * @param aliasName   别名
	 * @param description 描述
	 * @param nodeUrl     节点URL
	 * @return Integer 服务文件夹id，失败时为0
	 */
	public synchronized Integer save(String folderName, String aliasName, String description, String nodeUrl) {
		// A blank name returns 0, the same value as a failed save.
		if (StrUtil.isBlank(folderName)) {
			return 0;
		}
		QueryWrapper<ServiceFolderEntity> wrapper = new QueryWrapper<ServiceFolderEntity>();
		// 每个节点一行 (getNodeUrlBy、removeBy 按节点读写)
		ServiceFolderEntity folder = getOne(wrapper.eq("name", folderName).eq(StrUtil.isNotBlank(nodeUrl), "node_url", nodeUrl), false);
		if (folder != null) {
			// On an existing folder, blank arguments keep the stored values rather than clearing
			// them.
			if (StrUtil.isNotBlank(aliasName)) {
				folder.setAlias(aliasName);
			}
			if (StrUtil.isNotBlank(description)) {
				folder.setDescription(description);
			}
		} else {
			// A new folder uses its name as aliasEn and is typed as a user service folder.
			folder = new ServiceFolderEntity().setName(folderName).setAlias(aliasName).setAliasEn(folderName)
					.setFolderType(KqFolderType.UserServiceFolder.getDesc()).setDescription(description)
					.setNodeUrl(nodeUrl);
		}
		// After an insert, the generated id is read back from the entity.
		return saveOrUpdate(folder) ? folder.getId().intValue() : 0;
	}

	/**
	 * 获取文件夹列表
	 * 
	 * @return List<KqFolder> 文件夹列表
	 */
	public List<KqFolder> getKqFolderList() {
		return serviceFolderMapper.getFolderAndType();

	}
}
