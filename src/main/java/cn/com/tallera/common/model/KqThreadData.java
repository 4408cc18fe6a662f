/*
 * Per-request identity values with an untyped extra data slot; the all-args constructor takes them
 * in field order.
 */
package cn.com.tallera.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前请求的数据: 用户, ua_token, 客户端 IP, 租户.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KqThreadData {

    private String userId;
    private String uaToken;
    private String cip;
    private String tenantCode;
    private Object data;

}
