/*
 * Maps task rows: an auto-numbered key beside a separate task_id string, a name, a description, a
 * numeric type and status, progress and params as text, and times and authors kept as strings.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.task.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 任务表
 */
@Data
@Accessors(chain = true)
@TableName("task")
public class TaskEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("task_id")
    String taskId;
    @TableField("task_name")
    String taskName;
    @TableField("task_desc")
    String taskDesc;
    /**
     * taskType and taskStatus are Integer codes, and this class defines no values for them.
     */
    @TableField("task_type")
    Integer taskType;
    @TableField("task_progress")
    String taskProgress;
    @TableField("task_status")
    Integer taskStatus;
    @TableField("task_params")
    String taskParams;
    @TableField("start_time")
    String startTime;
    @TableField("create_time")
    String createTime;
    @TableField("modify_time")
    String modifyTime;
    @TableField("create_by")
    String createBy;
    @TableField("modify_by")
    String modifyBy;
}
