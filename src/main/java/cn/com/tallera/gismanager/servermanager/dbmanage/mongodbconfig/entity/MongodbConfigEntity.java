/*
 * MyBatis-Plus row of mongodb_config, holding MongoDB tile-store connection settings for the
 * service named in serverName.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.mongodbconfig.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务的 MongoDB 瓦片存储配置
 */
@Data
@Accessors(chain = true)
@TableName("mongodb_config")
public class MongodbConfigEntity implements Serializable {

    /**
     * Assigned by the database's auto-increment on insert.
     */
    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("server_name")
    String serverName;
    // MongoDB 或 KQMongoDB
    @TableField("store_type")
    String storeType;
    /**
     * Used together with authDb, dbName and the credentials below.
     */
    @TableField("uri")
    String uri;
    @TableField("auth_db")
    String authDb;
    @TableField("db_name")
    String dbName;
    @TableField("username")
    String username;
    @TableField("password")
    String password;
}
