/*
 * Service for upload records that combines the mapper's DTO query with the inherited MyBatis-Plus
 * removal. Deletions are scoped by data category.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dao.DBUploadMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.dto.DBUploadDTO;
import cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity.DBUploadEntity;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBUploadService extends ServiceImpl<DBUploadMapper, DBUploadEntity> {

  @Autowired
  DBUploadMapper dbUploadDao;

  /**
   * Passes the filter straight to the mapper query.
   */
  public List<DBUploadDTO> findByParam(DBUploadDTO filter) {
    return dbUploadDao.findByParam(filter);
  }

  /**
   * The entity wrapper adds only dataCategoryId as an equality condition. Returns true when at
   * least one row was deleted and false when none matched.
   */
  public Boolean removeByDataCategoryId(int dataCategoryId) {
    DBUploadEntity filter = new DBUploadEntity().setDataCategoryId(dataCategoryId);
    return remove(new QueryWrapper<>(filter));
  }
}
