/*
 * Serves GET /data/openaddr, which builds one response map with four entries: metrics and log
 * addresses from InterfaceServiceImpl, plus registered node records and node exporter instances
 * from GISManagerService. The node records come from a query filtered by the request parameters.
 * Each record's URL is overwritten before the list is returned, so the response exposes node
 * metadata without node addresses.
 */
package cn.com.tallera.gismanager.servermanager.other.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.gismanager.servermanager.other.service.InterfaceServiceImpl;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 开放数据接口
 */
@RestController
@Api(tags = "Data")
@RequestMapping("/data")
public class DataMappingController {

    @Autowired
    InterfaceServiceImpl interfaceService;

    @Autowired
    GISManagerService gisManagerService;

    /**
     * 获取metrics地址、日志地址、注册的node信息及nodeExporter实例信息
     */
    @GetMapping("/openaddr")
    @ApiOperation("第三方数据提供")
    public KqRespEntity<Map<String, Object>> openaddr(String serviceName, String serviceAlias, String instanceId,
                                                      String[] tags, @RequestParam(defaultValue = "2", required = false) String nodeType, @RequestParam(required = false) String filename) {
        // The keys of this map become the field names of the response data: metricsAddr, logAddr,
        // nodesInfo and nodeExporter. When the caller omits nodeType, the node query receives "2".
        Map<String, Object> map = MapUtil.newHashMap();
        // 获取metrics地址
        Map<String, Object> metricsAddr = interfaceService.getMetricsAddr();
        map.put("metricsAddr", metricsAddr);
        // 获取log地址
        Map<String, Object> logAddr = interfaceService.getLogAddr();
        map.put("logAddr", logAddr);
        // 根据参数获取node信息
        List<KqServiceRegInfo> nodesInfo = gisManagerService.getServiceRegInfo(serviceName, serviceAlias, instanceId, tags, nodeType);
        // A null or empty node list skips the masking loop and is still stored under nodesInfo as
        // it is.
        if (!CollUtil.isEmpty(nodesInfo)) {
            for (KqServiceRegInfo kqServiceRegInfo : nodesInfo) {
                // This overwrites the objects the service returned, so every listed node reports
                // the literal URL forbidden.
                kqServiceRegInfo.setUrl("forbidden");
            }
        }
        map.put("nodesInfo", nodesInfo);
        // 获取nodeExporter实例信息
        map.put("nodeExporter", gisManagerService.getNodeExporterInstances());
        return KqRespEntity.success(map);
    }
}
