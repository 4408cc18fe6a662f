/*
 * One capability's alias and URL; UrlParserServiceImpl rewrites serviceUrl to the gateway form.
 */
package cn.com.tallera.common.model.kqgis.dto;

import lombok.Data;

/**
 * 服务的一项能力
 */
@Data
public class CapabilityInfo {

    private String alias;
    private String serviceUrl;

}
