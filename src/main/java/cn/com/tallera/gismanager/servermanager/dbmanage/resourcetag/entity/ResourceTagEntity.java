/*
 * Maps resource_tag rows, so a resource with three tags has three rows that share its service_id,
 * each also storing the service name beside the id.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcetag.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 资源标签，一个标签一行
 */
@Data
@Accessors(chain = true)
@TableName("resource_tag")
public class ResourceTagEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    // 资源id（resource.id）
    @TableField("service_id")
    Integer serviceId;
    @TableField("service_name")
    String serviceName;
    @TableField("service_tag")
    String serviceTag;
    /**
     * A Boolean wrapper, so it can be null, and Lombok names its getter getIsDeleted.
     */
    @TableField("is_deleted")
    Boolean isDeleted;
}
