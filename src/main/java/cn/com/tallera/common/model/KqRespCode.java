/*
 * Enumerates response codes with their messages: HTTP-like codes first, then 1001-1007 for general
 * request and account errors, 1101-1106 for nodes and 1201-1211 for services. KqException reads
 * code and msg from here, and getMsgByCode does the reverse lookup.
 */
package cn.com.tallera.common.model;

/**
 * 响应码. KqException 的参数接在消息之后.
 */
public enum KqRespCode {

    SUCCESS(200, "success"),
    BAD_REQUEST(400, "请求错误"),
    TOKEN_INVALID(401, "token 无效"),
    NO_AUTH(403, "无权限"),
    INTERNAL_SERVER_ERROR(500, "服务器内部错误"),
    /**
     * From here on the codes are specific to this application rather than HTTP statuses.
     */
    UA_TOKEN_EMPTY(1001, "ua_token 为空"),
    ACCOUNT_INFO_QUERY_FAILED(1002, "账户信息查询失败"),
    NODE_NOT_AVAILABLE(1003, "没有可用的节点"),
    ACCOUNT_NOT_FOUND(1004, "账户不存在"),
    PARAM_MISSING(1005, "缺少参数"),
    PARAM_VALUE_INVALID(1006, "参数值无效"),
    NO_ANONYMOUS_PERMISSION(1007, "没有匿名访问权限"),
    NODE_NOT_EXISTS(1101, "节点不存在"),
    NODE_REGISTERED(1102, "节点无法访问网关, 注册失败"),
    NODE_REGADDR_DUP(1103, "节点地址已注册"),
    NODE_HEALTHY_CHECK_FAILED(1104, "节点健康检查失败"),
    NODE_HEALTHY_CHECK_TIMEOUT(1105, "节点健康检查超时"),
    SERVICE_ALIAS_EXIST(1106, "节点别名已存在"),
    SERVICE_NOT_EXISTS(1201, "服务不存在"),
    SERVICE_NAME_DUP(1202, "服务名重复"),
    SERVICE_START_FAILED(1203, "服务启动失败"),
    SERVICE_STOP_FAILED(1204, "服务停止失败"),
    SERVICE_DELETE_FAILED(1205, "服务删除失败"),
    SERVICE_UPDATE_FAILED(1206, "服务更新失败"),
    SERVICE_KQMD_GET_FAILED(1207, "获取服务文件失败"),
    SERVICE_NODES_EMPTY(1208, "服务不在任何节点上"),
    SERVICE_LIST_NOT_EXISTS(1209, "服务列表不存在"),
    SERVICE_DIR_NOT_EXIST(1210, "服务目录不存在"),
    FOLDER_NO_DATA(1211, "目录下没有数据");

    private final int code;
    private final String msg;

    KqRespCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 响应码对应的消息; 未知的响应码为 null.
     */
    public static String getMsgByCode(int code) {
        // Linear scan over all constants. The codes are distinct, so the first match is the only
        // one: 1003 returns the no-available-node message, and 999 returns null.
        for (KqRespCode respCode : values()) {
            if (respCode.code == code) {
                return respCode.msg;
            }
        }
        return null;
    }

}
