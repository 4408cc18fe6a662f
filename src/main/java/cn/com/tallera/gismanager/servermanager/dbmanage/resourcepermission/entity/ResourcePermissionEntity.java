/*
 * Maps one resource_permission row: the resource a grant covers, the user and grant target it
 * names, the permission_detail ids it carries, plus who created and last updated it and an
 * is_deleted flag.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.resourcepermission.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 资源权限
 */
@Data
@Accessors(chain = true)
@TableName("resource_permission")
public class ResourcePermissionEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("resource_id")
    Integer resourceId;
    @TableField("user_id")
    Integer userId;
    // Public, Private, Anonymous, Personal
    @TableField("grant_type")
    String grantType;
    // 用户 cid，Public 时为 /**
    @TableField("grant_id")
    String grantId;
    // permission_detail 的 id，逗号分隔，如 1,2
    @TableField("permission_ids")
    String permissionIds;
    /**
     * resource has a service_type column too, and this one belongs to the grant row itself.
     */
    @TableField("service_type")
    String serviceType;
    @TableField("create_by")
    Integer createBy;
    @TableField("update_by")
    Integer updateBy;
    /**
     * A Boolean wrapper, so an unset flag stays null rather than false, and Lombok names its
     * getter getIsDeleted.
     */
    @TableField("is_deleted")
    Boolean isDeleted;
}
