/*
 * Spring service for TaskEntity that adds nothing to MyBatis-Plus ServiceImpl, whose inherited
 * list, save and remove methods run through TaskMapper.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.task.service;

import cn.com.tallera.gismanager.servermanager.dbmanage.task.dao.TaskMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.task.entity.TaskEntity;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class TaskService extends ServiceImpl<TaskMapper, TaskEntity> {
}
