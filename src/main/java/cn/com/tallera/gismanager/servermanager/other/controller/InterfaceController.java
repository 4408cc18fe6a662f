/*
 * Exposes three read-only GET endpoints under /servermanager. Each one calls a single
 * InterfaceServiceImpl lookup and wraps its map, unchanged, in a success response. The log and
 * metrics lookups are the same ones that /data/openaddr bundles together.
 */
package cn.com.tallera.gismanager.servermanager.other.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.other.service.InterfaceServiceImpl;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * gateway、log、metrics地址
 */
@RestController
@RequestMapping("/servermanager")
public class InterfaceController {

    @Autowired
    InterfaceServiceImpl interfaceService;

    /**
     * The gateway address is served only here; it is not part of the /data/openaddr bundle.
     */
    @GetMapping("/gatewayaddr")
    public KqRespEntity<Map<String, Object>> getGatewayAddr() {
        Map<String, Object> gatewayAddr = interfaceService.getGatewayAddr();
        return KqRespEntity.success(gatewayAddr);
    }

    @GetMapping("/logaddr")
    public KqRespEntity<Map<String, Object>> getLogAddr() {
        Map<String, Object> logAddr = interfaceService.getLogAddr();
        return KqRespEntity.success(logAddr);
    }

    @GetMapping("/metricsaddr")
    public KqRespEntity<Map<String, Object>> getMetricsAddr() {
        Map<String, Object> metricsAddr = interfaceService.getMetricsAddr();
        return KqRespEntity.success(metricsAddr);
    }
}
