/*
 * MyBatis-Plus row of db_type, describing a database kind.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.dbtype.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据库类型字典
 */
@Data
@Accessors(chain = true)
@TableName("db_type")
public class DBTypeEntity implements Serializable {

    /**
     * Referenced by DBConnEntity.dbTypeId.
     */
    @TableId(type = IdType.AUTO)
    Integer id;
    /**
     * 显示名称
     */
    @TableField("name")
    String name;
    /**
     * 类型名称，非中文环境下作为显示名称
     */
    @TableField("type")
    String type;
    /**
     * 逗号分隔的 connecttype 列表，第一个为默认值
     */
    @TableField("data_type")
    String dataType;
    /**
     * 1 文件类型，2 空间数据库，3 瓦片缓存库
     */
    @TableField("sql_type")
    Integer sqlType;
    /**
     * 1 表示可注册
     */
    @TableField("register_flag")
    Integer registerFlag;
}
