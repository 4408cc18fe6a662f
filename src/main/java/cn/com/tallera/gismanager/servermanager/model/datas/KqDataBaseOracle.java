/*
 * Connection settings for a KqDataBaseOracle source: server address, instance, database name, user
 * and password, beside KqDataBaseEntity's fields.
 */
package cn.com.tallera.gismanager.servermanager.model.datas;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The fields are public, and the Lombok setters return the object for chaining.
 */
@Data
@Accessors(chain = true)
public class KqDataBaseOracle extends KqDataBaseEntity {
    /**
     * 服务器地址
     */
    public String server;
    /**
     * 实例名
     */
    public String instance;
    /**
     * 数据库名
     */
    public String database;
    /**
     * 用户名
     */
    public String user;
    /**
     * 密码
     */
    public String password;
}
