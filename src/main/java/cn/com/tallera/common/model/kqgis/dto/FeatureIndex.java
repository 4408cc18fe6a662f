package cn.com.tallera.common.model.kqgis.dto;

import java.util.List;

import lombok.Data;

/**
 * 数据集的索引, 由 GIS 节点返回: 空间索引 (类型, 是否自动更新) 与属性索引列表.
 * 成员与新增/更新/删除索引的参数同名.
 */
@Data
public class FeatureIndex {

    /** 空间索引类型, 无空间索引时为空 */
    private String spatialIndexType;
    private Boolean autoUpdateSpatialIndex;
    private List<AttributeIndex> attributeIndex;

    /**
     * 属性索引, fieldNames 为逗号分隔的字段名
     */
    @Data
    public static class AttributeIndex {

        private String name;
        private Boolean isUnique;
        private Boolean isAscending;
        private String fieldNames;

    }

}
