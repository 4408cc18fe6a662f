/*
 * MyBatis-Plus row of backup_info. Chained accessors make setters return this.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.backup.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据备份记录
 */
@Data
@Accessors(chain = true)
@TableName("backup_info")
public class BackupInfoEntity implements Serializable {

    /**
     * Filled by the database's auto-increment on insert, and null before that.
     */
    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("md5")
    String md5;
    // 备份 zip 文件的绝对路径
    @TableField("download_uri")
    String downloadUri;
}
