/*
 * Adds paging and a search string to the task columns; Lombok equality compares only pageNum,
 * pageSize and searchParam.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.task.dto;

import cn.com.tallera.gismanager.servermanager.dbmanage.task.entity.TaskEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 任务查询条件: 任务字段 + 分页 + 模糊搜索
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class TaskDTO extends TaskEntity {

    Integer pageNum;
    Integer pageSize;
    String searchParam;
}
