/*
 * MyBatis-Plus mapper for TaskEntity; the inherited BaseMapper supplies the standard CRUD methods,
 * and @Mapper exposes it for scanning.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.task.dao;

import cn.com.tallera.gismanager.servermanager.dbmanage.task.entity.TaskEntity;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaskMapper extends BaseMapper<TaskEntity> {
}
