/*
 * Holds a node's address and builds its base URL; constructors strip an http or https prefix from
 * the host, so toUrl never doubles the scheme.
 */
package cn.com.tallera.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 节点地址: 主机, 端口, 是否 https.
 */
@Data
@NoArgsConstructor
public class KqServerInfo {

    private String host;
    private int port;
    private boolean tls;

    public KqServerInfo(String host, int port) {
        this(host, port, false);
    }

    /**
     * host 可带协议头 (用户输入的 "https://ip"), 协议由 tls 表示, 这里只保留主机.
     */
    public KqServerInfo(String host, int port, boolean tls) {
        this.host = host == null ? null : host.replaceFirst("(?i)^https?://", "");
        this.port = port;
        this.tls = tls;
    }

    public String toUrl() {
        return (tls ? "https" : "http") + "://" + host + ":" + port;
    }

}
