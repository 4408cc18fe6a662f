package cn.com.tallera.common.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Consul 中一个实例的注册信息.
 */
@Data
public class KqServiceRegInfo {

    private String instanceId;
    private String serviceName;
    private String ipAddress;
    private Integer port;
    private List<String> tags;
    /** 健康状态, 如 passing */
    private String health;
    /** 节点别名 */
    private String serviceAlias;
    /** 节点类型: 1 网关, 2 gis-service, 3 大数据 */
    private Integer type;
    /** gis-service 所属网关的实例 id */
    private String parentId;
    /** gis-service 的默认缓存路径 */
    private Map<String, Object> defaultCachePath;
    private String url;

}
