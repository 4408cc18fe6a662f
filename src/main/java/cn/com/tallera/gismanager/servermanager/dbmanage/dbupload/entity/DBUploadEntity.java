/*
 * MyBatis-Plus row of db_upload, with one row for each uploaded file that is linked to a category,
 * a store type and a resource.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbupload.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 托管数据（导入托管数据库的上传文件）
 */
@Data
@Accessors(chain = true)
@TableName("db_upload")
public class DBUploadEntity implements Serializable {

    /**
     * Assigned by the database's auto-increment on insert.
     */
    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("description")
    String description;
    @TableField("data_category_id")
    Integer dataCategoryId;
    @TableField("datastore_type_id")
    Integer datastoreTypeId;
    @TableField("resource_id")
    Integer resourceId;
    @TableField("uuid")
    String uuid;
    @TableField("guid")
    String guid;
    /**
     * The stored location, kept apart from the uploaded name (orgFilename) and the stored name
     * (newFilename).
     */
    @TableField("file_path")
    String filePath;
    @TableField("org_filename")
    String orgFilename;
    @TableField("new_filename")
    String newFilename;
    @TableField("owner")
    String owner;
    @TableField("create_by")
    String createBy;
    @TableField("modify_by")
    String modifyBy;
    /**
     * 由数据库默认值填写，叠加到托管库连接后参与列表排序
     */
    @TableField("modify_time")
    Date modifyTime;
}
