/*
 * Maps one resource table row with MyBatis-Plus: a service name and type, free-form service info,
 * a big-data service id and a creation time. Lombok's chained setters let a row be built in one
 * expression.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resource.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 资源（服务、数据库资源）
 */
@Data
@Accessors(chain = true)
@TableName("resource")
public class ResourceEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("service_name")
    String serviceName;
    @TableField("service_type")
    String serviceType;
    @TableField("service_info")
    String serviceInfo;
    /**
     * A String column, unlike the Integer id of this table.
     */
    @TableField("big_data_service_id")
    String bigDataServiceId;
    // 文本时间，如 2024-01-01 12:00:00
    @TableField("create_time")
    String createTime;
}
