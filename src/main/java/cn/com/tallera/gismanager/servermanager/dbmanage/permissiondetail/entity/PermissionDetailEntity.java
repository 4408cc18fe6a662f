/*
 * Maps one permission_detail row through MyBatis-Plus annotations, and Lombok supplies the
 * accessors, with setters that return the entity so calls can be chained.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.permissiondetail.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 权限明细（browse、search、edit），id 即 resource_permission.permission_ids 中的值
 */
@Data
@Accessors(chain = true)
@TableName("permission_detail")
public class PermissionDetailEntity implements Serializable {

    /**
     * The database assigns this key on insert (IdType.AUTO), so leave it null on a new row.
     */
    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("description")
    String description;
}
