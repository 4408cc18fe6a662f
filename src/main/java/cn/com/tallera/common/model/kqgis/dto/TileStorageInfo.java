/*
 * Cache store for storage version 2.0. The isFilePath and isFolderPath keys bind to the filePath
 * and folderPath booleans for both fastjson and Jackson.
 */
package cn.com.tallera.common.model.kqgis.dto;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 瓦片缓存存储 (TileStorageVersion 2.0). type 为存储类型, 文件类存储用 path, 数据库类用 connInfo.
 */
@Data
public class TileStorageInfo {

    private String type;
    private String path;
    /** username, database, server, instance ... */
    private JSONObject connInfo;
    /**
     * Both flags are primitive booleans, so absent isFilePath or isFolderPath keys read as false.
     */
    @JSONField(name = "isFilePath")
    @JsonProperty("isFilePath")
    private boolean filePath;
    @JSONField(name = "isFolderPath")
    @JsonProperty("isFolderPath")
    private boolean folderPath;

}
