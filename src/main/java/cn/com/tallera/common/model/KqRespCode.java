package cn.com.tallera.common.model;

/**
 * 响应码. KqException 的参数接在消息之后.
 */
public enum KqRespCode {

    SUCCESS(200, "success"),
    BAD_REQUEST(400, "请求错误"),
    NO_AUTH(403, "无权限"),
    NODE_NOT_AVAILABLE(1003, "没有可用的节点"),
    UA_TOKEN_EMPTY(1001, "ua_token 为空"),
    ACCOUNT_INFO_QUERY_FAILED(1002, "账户信息查询失败");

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

}
