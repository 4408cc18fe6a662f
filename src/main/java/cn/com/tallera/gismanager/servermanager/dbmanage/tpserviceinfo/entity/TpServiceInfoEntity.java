/*
 * Maps one row of kq_tp_service_info: a registered third-party service with its original URL,
 * name, alias, health-check URL, proxy type and the gateway proxy URL used as its lookup key.
 * Chained Lombok accessors make setters return this, which save relies on, and the id is generated
 * by the database.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@TableName("kq_tp_service_info")
public class TpServiceInfoEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("service_url")
    String serviceUrl;
    @TableField("service_name")
    String serviceName;
    @TableField("service_alias")
    String serviceAlias;
    @TableField("check_url")
    String checkUrl;
    @TableField("proxy_type")
    String proxyType;
    @TableField("proxy_url")
    String proxyUrl;
}
