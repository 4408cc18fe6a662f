package cn.com.tallera.common.model;

import lombok.Data;

/**
 * 大数据服务 (dataflow 流服务 / geocoding 地理编码服务) 的发布参数, 由请求参数绑定.
 */
@Data
public class KqBigDataServiceDeployParams {

    /** dataflow 或 geocoding */
    private String serviceType;

    // dataflow
    /** 接入方式: file, kafka, http, udp, tcp, websocket, stream */
    private String inputtype;
    private String csys = "WGS84";
    /** 持久化库: elasticsearch / timescaledb / file */
    private String storetype;
    /** 文件路径、接口地址或监听地址; stream 时为上游流服务 id */
    private String path;
    /** csv, json 或 geojson */
    private String format;
    private String pretreatment;
    private String testfile;

    /** Avro schema (两类服务共用) */
    private String schema;

    // geocoding
    /** shp 或 csv */
    private String dataFormat;
    private String filepath;
    private String charset;
    /** 追加到旧服务 (serviceid) 还是新建 */
    private Boolean isappend;
    private String serviceid;

}
