/*
 * MyBatis-Plus mapper for ServiceTypeEntity rows that adds one query returning the service types
 * of a folder, bound to the folderId parameter.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.dao;

import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.entity.ServiceTypeEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ServiceTypeMapper extends BaseMapper<ServiceTypeEntity> {

    List<KqServiceType> getServiceTypeByFolderId(@Param("folderId") String folderId);
}
