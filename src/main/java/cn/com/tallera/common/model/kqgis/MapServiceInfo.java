/*
 * Adds cache storage, spatial reference, unit and theme settings to single-entity services;
 * BaseServiceInfo.parse uses this class for every remaining single service type. Each annotated
 * field pairs a fastjson name with a Jackson name, so both libraries read and write the node's
 * spelling, such as TileStorageVersion or cachepath.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.model.kqgis.dto.CRSInfo;
import cn.com.tallera.common.model.kqgis.dto.TileStorageInfo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 地图类服务的属性 (缓存、空间参考、主题). 非聚合、共享、大数据的服务都按此类解析.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class MapServiceInfo extends EntitySingleServiceInfo {

    /** 缓存存储版本: "2.0" 用 tileStorageInfo, 空或 "1.0" 用 cachePathType/cachePath */
    @JSONField(name = "TileStorageVersion")
    @JsonProperty("TileStorageVersion")
    private String tileStorageVersion;
    @JSONField(name = "TileStorageInfo")
    @JsonProperty("TileStorageInfo")
    private TileStorageInfo tileStorageInfo;
    @JSONField(name = "cachepathtype")
    @JsonProperty("cachepathtype")
    private String cachePathType;
    @JSONField(name = "cachepath")
    @JsonProperty("cachepath")
    private String cachePath;
    /**
     * Primitive boolean, so a missing isDefaultTheme key reads as false.
     */
    @JSONField(name = "isDefaultTheme")
    @JsonProperty("isDefaultTheme")
    private boolean defaultTheme;
    /** 空间参考 */
    private CRSInfo sr;
    /** degree / meter */
    private String unitType;
    private Boolean useNewViewer;

}
