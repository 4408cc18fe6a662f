/*
 * Maps service_node rows, where a node is addressed by host, port and a TLS flag. toUrl builds the
 * base URL from those three, and toId derives the key from that URL.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * GIS 服务节点表. id 为 toUrl() 的 hashCode (十进制字符串, 可为负).
 */
@Data
@Accessors(chain = true)
@TableName("service_node")
public class ServiceNodeEntity implements Serializable {

    /**
     * IdType.INPUT means MyBatis-Plus generates no key, so set id, for example from toId, before
     * inserting.
     */
    @TableId(value = "id", type = IdType.INPUT)
    String id;
    @TableField("name")
    String name;
    @TableField("alias")
    String alias;
    @TableField("host")
    String host;
    @TableField("port")
    Integer port;
    @TableField("tag")
    String tag;
    // primitive: callers use isTls()
    @TableField("tls")
    boolean tls;

    public String toUrl() {
        return (tls ? "https" : "http") + "://" + host + ":" + port;
    }

    public String toId() {
        return String.valueOf(toUrl().hashCode());
    }
}
