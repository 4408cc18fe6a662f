/*
 * Declares the database access for service records: MyBatis-Plus BaseMapper supplies single-table
 * CRUD, and four custom queries take a ServiceInfoParam filter, the paged two also a Page that
 * ServiceInfoService builds with ServiceInfoParam.getPageInfo.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 服务表 Mapper 接口
 * </p>
 *
 */
public interface ServiceInfoMapper extends BaseMapper<ServiceInfoEntity> {

    List<ServiceInfoEntity> getServices(@Param("param") ServiceInfoParam param);

    Page<ServiceInfoEntity> query(@Param("page") Page<ServiceInfoEntity> page, @Param("param") ServiceInfoParam param);

    List<ServiceInfoDTO> queryWithPermission(@Param("param") ServiceInfoParam param);

    Page<ServiceInfoDTO> queryWithPermission(@Param("page") Page<ServiceInfoEntity> page, @Param("param")ServiceInfoParam param);
}
