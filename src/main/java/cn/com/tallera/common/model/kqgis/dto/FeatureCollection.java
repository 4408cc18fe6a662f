package cn.com.tallera.common.model.kqgis.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * GeoJSON FeatureCollection, 由 GIS 节点返回. features 为 GeoJSON Feature 对象
 * ({"type":"Feature","id":..,"geometry":{..},"properties":{..}}), 原样保留;
 * totalCount 为满足条件的要素总数 (非 GeoJSON 成员, 下载时去掉).
 */
@Data
public class FeatureCollection {

    private String type;
    private List<Map<String, Object>> features;
    private Integer totalCount;

}
