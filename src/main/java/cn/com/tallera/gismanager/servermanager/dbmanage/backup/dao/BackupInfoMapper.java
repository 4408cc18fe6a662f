/*
 * Exposes MyBatis-Plus base CRUD for backup records; the backup service reads and saves
 * BackupInfoEntity rows through it.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.backup.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.backup.entity.BackupInfoEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BackupInfoMapper extends BaseMapper<BackupInfoEntity> {

}
