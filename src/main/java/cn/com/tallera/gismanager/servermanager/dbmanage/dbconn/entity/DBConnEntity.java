/*
 * MyBatis-Plus row of db_conn. It holds a database connection or a file or folder path, together
 * with its category, store type, database type and ownership. The last three fields exist only in
 * memory, to carry workspace-creation input.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbconn.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据库连接信息（自管数据库 datastoreTypeId=1，托管数据库 datastoreTypeId=2）
 */
@Data
@Accessors(chain = true)
@TableName("db_conn")
public class DBConnEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("description")
    String description;
    @TableField("data_category_id")
    Integer dataCategoryId;
    /**
     * 数据存储类型id：1 自管数据库，2 托管数据库
     */
    @TableField("datastore_type_id")
    Integer datastoreTypeId;
    /**
     * This id and dbTypeName refer to a DBTypeEntity row.
     */
    @TableField("db_type_id")
    Integer dbTypeId;
    @TableField("db_type_name")
    String dbTypeName;
    /**
     * One of the comma-separated values in DBTypeEntity.dataType.
     */
    @TableField("connecttype")
    String connecttype;
    @TableField("server")
    String server;
    @TableField("instance")
    String instance;
    /**
     * 数据库名；文件类型（6、16）存文件路径，文件夹类型（15）存目录路径
     */
    @TableField("database")
    String database;
    /**
     * The field is named user but maps to the username column.
     */
    @TableField("username")
    String user;
    @TableField("password")
    String password;
    @TableField("uuid")
    String uuid;
    @TableField("resource_id")
    Integer resourceId;
    @TableField("owner")
    String owner;
    @TableField("create_by")
    String createBy;
    @TableField("modify_by")
    String modifyBy;
    /**
     * 由数据库默认值填写，列表按此排序
     */
    @TableField("modify_time")
    Date modifyTime;
    /**
     * 创建托管数据库工作空间时的参数，不入库
     */
    @TableField(exist = false)
    String tablespace;
    /**
     * Like tablespace, this field and syspassword are never written to or read from db_conn.
     */
    @TableField(exist = false)
    String sysuser;
    @TableField(exist = false)
    String syspassword;
}
