/*
 * MyBatis-Plus mapper for upload records, with an extra query that returns DTOs rather than
 * entities.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dto.DBUploadDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DBUploadMapper extends BaseMapper<DBUploadEntity> {

  /**
   * Matches on the fields of the given DTO; the SQL mapping is not shown.
   */
  List<DBUploadDTO> findByParam(DBUploadDTO filter);
}
