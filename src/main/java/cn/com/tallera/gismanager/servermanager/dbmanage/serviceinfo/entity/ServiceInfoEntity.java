package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务表, 一个节点上的一个服务一行
 */
@Data
@Accessors(chain = true)
@TableName("service_info")
public class ServiceInfoEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
    @TableField("alias")
    String alias;
    @TableField("node_url")
    String nodeUrl;
    @TableField("folder_id")
    Integer folderId;
    @TableField("service_type")
    String serviceType;
    @TableField("service_status")
    String serviceStatus;
    @TableField("description")
    String description;
    @TableField("owner")
    String owner;
    @TableField("cid")
    Integer cid;
    @TableField("enabled")
    Boolean enabled;
    @TableField("start_type")
    String startType;
    @TableField("property")
    String property;
    @TableField("hits")
    Integer hits;
    @TableField("service_tag")
    String serviceTag;
    @TableField("create_time")
    String createTime;
    @TableField("modify_time")
    String modifyTime;

    // service_status 列, 由 mapper XML 的查询填入
    @TableField(exist = false)
    String status;
    // resource.id, 由 mapper XML 的查询按服务名关联填入
    @TableField(exist = false)
    Integer resourceId;
}
