/*
 * Describes the map-service publishing form for the API docs, on top of BasicAttribute's common
 * attributes. A map comes either as an uploaded project file or as a path already on a node.
 * dataSourceType selects the kind of source, layers, scaleinfo and srs apply to type 2, and the
 * remaining fields say where the tile cache is stored.
 */
package cn.com.tallera.gismanager.servermanager.services.dto.createService;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.web.multipart.MultipartFile;

/**
 * Only documents the map-service form of /services/createservice; the request itself is bound to
 * KqServiceDeployParams. Like the other DTOs here, equality and text form cover only the fields
 * declared in this class.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ApiModel(description = "地图服务发布相关参数")
public class MapServiceDto extends BasicAttribute {

    /**
     * file and nodeFilePath are alternatives, and no validation annotation here requires either
     * one.
     */
    @ApiModelProperty(value = "工程文件(kqmdx)，file和nodeFilePath必填一个")
    MultipartFile file;

    @ApiModelProperty(value = "缩略图")
    MultipartFile thumbfile;

    /**
     * Defaults to the literal text {root}, not null.
     */
    @ApiModelProperty(value = "目录名称")
    String foldername = "{root}";

    @ApiModelProperty(value = "节点别名,多个以逗号分割")
    String nodeAliases;

    /**
     * A primitive int with a default of 1, so it is never null, and an absent value means a file
     * source.
     */
    @ApiModelProperty(value = "数据源类型：1 文件，2 数据源(layers)，3 数据包(kqmdx)，4 geojson", example = "1")
    int dataSourceType = 1;

    /**
     * A Boolean wrapper with a default of true; Lombok names its getter getIsDefaultTheme.
     */
    @ApiModelProperty(value = "默认主题（深色风格）")
    Boolean isDefaultTheme = true;

    @ApiModelProperty(value = "节点上已有的工程文件路径")
    String nodeFilePath;

    @ApiModelProperty(value = "工程文件所在节点的别名")
    String nodeFileAlias;

    @ApiModelProperty(value = "图层配置(json数组)，数据源类型为2时必填")
    String layers;

    @ApiModelProperty(value = "比例尺信息(json)，数据源类型为2时使用")
    String scaleinfo;

    @ApiModelProperty(value = "服务空间参考，数据源类型为2时使用")
    String srs;

    @ApiModelProperty(value = "缓存存储方式：本地存储、filepath、custompath、tmszxy、zxytile、baidu、BundleTiles、MBTiles、KQSpatialDB、KQGeoPackage、MongoDB、KQMongoDB、KQMySQL、KQOracle、KQDM、KQPostgreSQL")
    String storeType;

    @ApiModelProperty(value = "缓存目录名")
    String storeFolderName;

    @ApiModelProperty(value = "缓存路径")
    String tilepath;

    /**
     * uri, instance, dbName, authDb, username and password describe a cache database, and nothing
     * in this class ties them to storeType.
     */
    @ApiModelProperty(value = "缓存数据库地址")
    String uri;

    @ApiModelProperty(value = "缓存数据库实例")
    String instance;

    @ApiModelProperty(value = "缓存数据库名")
    String dbName;

    @ApiModelProperty(value = "MongoDB认证库")
    String authDb;

    @ApiModelProperty(value = "缓存数据库用户名")
    String username;

    @ApiModelProperty(value = "缓存数据库密码")
    String password;

}
