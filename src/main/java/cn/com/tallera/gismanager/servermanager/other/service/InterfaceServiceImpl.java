/*
 * Reports three addresses, each as a single-entry map: the gateway URL from CommonUtil, a Loki URL
 * built from the configured host and port, and the metrics address exactly as configured.
 */
package cn.com.tallera.gismanager.servermanager.other.service;

import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.map.MapUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 网关、日志 (Loki)、监控指标的地址.
 */
@Service
public class InterfaceServiceImpl {

    /**
     * Both properties have defaults, so the Loki address is always built.
     */
    @Value("${LokiHost:127.0.0.1}")
    private String lokiHost;

    @Value("${LokiPort:3100}")
    private int lokiPort;

    /**
     * 监控指标 (Prometheus) 的地址; 未设置时为空串.
     */
    @Value("${METRICS_SERVER:}")
    private String metricsServer;

    public Map<String, Object> getGatewayAddr() {
        return MapUtil.of("gatewayAddr", CommonUtil.getGatewayUrl(true));
    }

    public Map<String, Object> getLogAddr() {
        return MapUtil.of("logAddr", String.format("http://%s:%d", lokiHost, lokiPort));
    }

    public Map<String, Object> getMetricsAddr() {
        // With METRICS_SERVER unset the map still has its key, holding an empty string.
        return MapUtil.of("metricsAddr", metricsServer);
    }

}
