/*
 * Holds constants shared across modules: a parameter name, a context path, hosts, a port, node
 * types, an owner id and cache keys.
 */
package cn.com.tallera.common.constant;

public class GlobalConstants {

    /**
     * 用户 token 在请求头或参数中的名字.
     */
    public static final String PARAM_TOKEN = "ua_token";

    /**
     * GIS 服务节点的上下文路径.
     */
    public static final String GIS_SERVER_CONTEXT_PATH = "/kqgis";

    /**
     * 本机: lite 模式的节点与网关所在.
     */
    public static final String LOCAL_HOST = "127.0.0.1";

    /**
     * Host-name form of LOCAL_HOST.
     */
    public static final String LOCAL_HOST_ALIAS = "localhost";

    /**
     * Default port of the Prometheus node exporter.
     */
    public static final int NODE_EXPORTER_PORT = 9100;

    /**
     * 节点类型: 网关, GIS 服务, 大数据.
     */
    public static final Integer NODE_TYPE_API_GATEWAY = 1;

    /**
     * A boxed Integer, so compare it with equals, or as text the way KqConsulClient.query does
     * with "2".
     */
    public static final Integer NODE_TYPE_GIS_SERVICE = 2;

    /**
     * KqConsulClient.query maps no Consul service name to this type, so nodeType "3" does not
     * filter there.
     */
    public static final Integer NODE_TYPE_BIG_DATA = 3;

    /**
     * 桌面端 (无 token) 发布服务时的所有者.
     */
    public static final int DESKTOP_ADMIN_CID = 1;

    /**
     * 缓存键.
     */
    public static final String SERVICES_NODE_HASH_NAME = "services::node";

    /**
     * All three services keys share the "services::" prefix, so removeByPrefix("services::") would
     * clear them together.
     */
    public static final String SERVICES_OWNER_HASH_NAME = "services::owner";

    public static final String SERVICES_3RD_PARTY_HASH_NAME = "services::3rd_party_obj";

    public static final String CUSTODY_DB_STATUS = "custody_db_status";

}
