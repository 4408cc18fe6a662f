/*
 * Pairs each service type with its desc and an optional gateway path template; only the two
 * big-data types have a template, and TILE_SERVICE has none.
 */
package cn.com.tallera.common.enums;

/**
 * 带访问地址的服务类型. serviceUrl 为网关下的地址模板, %s 为服务名; 无地址的类型 serviceUrl 为 null.
 */
public enum KqServiceTypeEnum {

    BIGDATASTREAM_SERVICE("dataflow", "/bigdata/streaming/rest/services/%s/dataflow"),
    BIGDATAGEO_SERVICE("geocoding", "/bigdata/geosearch/rest/services/%s/geocoding"),
    TILE_SERVICE("TileService", null);

    private final String desc;
    private final String serviceUrl;

    KqServiceTypeEnum(String desc, String serviceUrl) {
        this.desc = desc;
        this.serviceUrl = serviceUrl;
    }

    public String getDesc() {
        return desc;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * 网关地址 + 地址模板
     */
    public String getServiceUrl(String gatewayUrl) {
        // This is plain concatenation, so a gatewayUrl of "gw" plus the dataflow template gives
        // "gw/bigdata/streaming/rest/services/%s/dataflow". A trailing slash on gatewayUrl would
        // give a double slash. The %s is left for the caller to fill.
        return serviceUrl == null ? null : gatewayUrl + serviceUrl;
    }

}
