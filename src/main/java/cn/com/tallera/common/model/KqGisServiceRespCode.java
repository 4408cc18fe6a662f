/*
 * Result codes a GIS node reports, carried as the lowercase strings success and error.
 */
package cn.com.tallera.common.model;

/**
 * GIS 节点应答的结果码.
 */
public enum KqGisServiceRespCode {

    SUCCESS("success"),
    ERROR("error");

    private final String code;

    KqGisServiceRespCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
