/*
 * Maps service_type rows: a type's name and alias, the folder it belongs to, and a type_index.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicetype.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务类型表, folder_id 为其所属的服务文件夹
 */
@Data
@Accessors(chain = true)
@TableName("service_type")
public class ServiceTypeEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("alias")
    String alias;
    @TableField("folder_id")
    Integer folderId;
    /**
     * A nullable Integer like folderId; this class sets no default for it.
     */
    @TableField("type_index")
    Integer typeIndex;
}
