/*
 * Holds the version string that a GIS node reports.
 */
package cn.com.tallera.common.model.kqgis;

import lombok.Data;

/**
 * GIS 节点的版本
 */
@Data
public class KqServerVersion {

    private String version;

}
