/*
 * MyBatis-Plus row of data_category. Categories form a tree through parentId.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.datacategory.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据分类（目录）；Serializable 供 DataCategoryService.findAll 的 ObjectUtil.clone 使用
 */
@Data
@Accessors(chain = true)
@TableName("data_category")
public class DataCategoryEntity implements Serializable {

    @TableId(type = IdType.AUTO)
    Integer id;
    /**
     * 父分类id，0 为根目录
     */
    @TableField("parent_id")
    Integer parentId;
    /**
     * The display name; typeNameEn is the alternative for default categories.
     */
    @TableField("type_name")
    String typeName;
    /**
     * 英文名称，非中文环境下默认分类显示此名称
     */
    @TableField("type_name_en")
    String typeNameEn;
    @TableField("comments")
    String comments;
    /**
     * The order position within the category list.
     */
    @TableField("sort_no")
    Integer sortNo;
    /**
     * 是否默认分类
     */
    @TableField("default_type")
    Boolean defaultType;
}
