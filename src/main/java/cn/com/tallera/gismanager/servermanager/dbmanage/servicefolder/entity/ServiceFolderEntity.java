/*
 * Maps service_folder rows: a name, alias, alias_en, folder type, description, node_url and two
 * text timestamps. serviceCount is marked exist = false, so MyBatis-Plus leaves it out of inserts,
 * updates and its generated selects.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicefolder.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务文件夹表
 */
@Data
@Accessors(chain = true)
@TableName("service_folder")
public class ServiceFolderEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("alias")
    String alias;
    @TableField("alias_en")
    String aliasEn;
    @TableField("folder_type")
    String folderType;
    @TableField("description")
    String description;
    @TableField("node_url")
    String nodeUrl;
    /**
     * create_time and modify_time are plain strings, and nothing in this class fills them in.
     */
    @TableField("create_time")
    String createTime;
    @TableField("modify_time")
    String modifyTime;

    // 文件夹下的服务数, 由 ServiceFolderMapper.getFolderBy 填入
    @TableField(exist = false)
    Integer serviceCount;
}
