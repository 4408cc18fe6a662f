/*
 * One member of a service group: its guid, address, access token, names and status.
 */
package cn.com.tallera.common.model.kqgis.dto;

import lombok.Data;

/**
 * 聚合服务中的子服务
 */
@Data
public class AggrSubServiceInfo {

    private String guid;
    private String url;
    private String token;
    private String aliasName;
    private String description;
    private String status;

}
