/*
 * Deployment parameters bound from the request and then completed on the server. The fields fall
 * into groups: naming, ownership, configuration, data-service, tile-cache and cache-store
 * settings. The migration constructor copies eight fields from an existing service and leaves the
 * rest at their defaults. fullServiceName resolves the folder-qualified name that is sent to the
 * node.
 */
package cn.com.tallera.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 发布服务的参数: 由请求参数绑定, 再由服务端补全 (所有者、令牌、缓存存储) 后发往 GIS 节点.
 */
@Data
@NoArgsConstructor
public class KqServiceDeployParams {

    /** 服务名 (不含目录名) */
    private String servicename;
    /** 带目录的服务名; 设置后 fullServiceName() 取它 */
    private String name;
    private String aliasname;
    private String description;
    private String serviceType;
    /** 目录名, 根目录为 {root} */
    private String foldername = "{root}";

    private String owner;
    private String ownerLoginName;
    private String cid;
    private String uaToken;

    /** 用于发服务的配置字符串 (发送前 Base64 编码) */
    private String configfile;
    /** 默认主题 (深色风格) */
    private Boolean isDefaultTheme = true;
    private Boolean isTransportService;
    private Boolean isAggrServiceGroup;
    private String startType;

    /** 节点上已有的服务文件及其所在节点的别名 */
    private String nodeFilePath;
    private String nodeFileAlias;

    /** 数据服务 (dataSourceType 2): 图层、比例尺、空间参考 */
    private String layers;
    private String scaleinfo;
    private String srs;
    /** geojson 字符串 (dataSourceType 4) */
    private String geojsonStr;

    /** 切片服务 */
    private String cacheMode;
    private String cachePath;
    private String storageInfo;
    private Integer minLevel;
    private Integer maxLevel;
    private String tileFormat;
    private String epsg;
    private String wkt;

    /** 缓存存储方式及其连接参数 */
    private String storeType;
    private String storeFolderName;
    private String uri;
    private String instance;
    private String dbName;
    private String authDb;
    private String username;
    /**
     * Excluded from the Lombok toString output, so logging the params does not print it.
     */
    @ToString.Exclude
    private String password;

    /** 由 storeType 推出, 发往节点 */
    private String tilepath;
    private String tileStorageInfo;
    private String storeVersion;
    private String cachepathtype;
    private String cachefolderName;
    private Boolean isCustomPath;

    /**
     * 迁移服务时由已有服务的信息构造.
     */
    public KqServiceDeployParams(String servicename, String aliasname, String owner, String description,
                                 String serviceType, String foldername, String cachePath, Boolean isDefaultTheme) {
        this.servicename = servicename;
        this.aliasname = aliasname;
        this.owner = owner;
        this.description = description;
        this.serviceType = serviceType;
        // Overwrites the "{root}" default; a null folder here makes fullServiceName fall back to
        // the bare servicename.
        this.foldername = foldername;
        this.cachePath = cachePath;
        // A null argument replaces the true default.
        this.isDefaultTheme = isDefaultTheme;
    }

    /**
     * 带目录的服务名: 已设置的 name, 否则 foldername.servicename (根目录下为 servicename).
     */
    public String fullServiceName() {
        // A name that is empty or only whitespace is ignored, so name takes precedence only when
        // it has content.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        }
        // Null, blank, or "{root}" in any letter case all mean the root folder.
        if (foldername == null || foldername.trim().isEmpty() || "{root}".equalsIgnoreCase(foldername)) {
            return servicename;
        }
        // Example: foldername "roads" with servicename "city" gives "roads.city".
        return foldername + "." + servicename;
    }

}
