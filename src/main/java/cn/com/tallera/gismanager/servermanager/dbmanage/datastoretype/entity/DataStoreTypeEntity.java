/*
 * MyBatis-Plus row of datastore_type: a bare id and name.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datastoretype.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据存储类型：1 自管数据库，2 托管数据库，3 共享目录
 */
@Data
@Accessors(chain = true)
@TableName("datastore_type")
public class DataStoreTypeEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    @TableField("name")
    String name;
}
