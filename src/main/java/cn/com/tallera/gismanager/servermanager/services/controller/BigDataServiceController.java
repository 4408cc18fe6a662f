/*
 * Serves big-data streaming endpoints under /rest/services. They return the WebSocket address, the
 * list of stream-capable services and health status, and add or remove emulator data for a stream.
 * Each handler makes one call to BigDataServiceImpl and converts the result with
 * KqRespEntityAdapterToStandard, using success for plain values and adapterTo for the two emulator
 * calls.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.gismanager.servermanager.services.service.BigDataServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * gis-server-services-manager(大数据服务)
 */
@RestController
@Api(tags = "Streaming")
@RequestMapping(value = "/rest/services", produces = "application/json")
public class BigDataServiceController {

    @Autowired
    BigDataServiceImpl bigDataServiceImpl;


    /**
     * 获取大数据服务的ip和端口
     *
     * @param serviceName 服务名称
     */
    @GetMapping(value = "/{serviceName}/dataflow/getwebsocketurl")
    @ApiOperation(value = "获取大数据服务的ip和端口")
    public KqRespEntityAdapterToStandard<KqRespEntity<String>> getWebSocketUrl(@ApiParam("服务名称") @PathVariable String serviceName) {
        return KqRespEntityAdapterToStandard.success(bigDataServiceImpl.getWebSocketUrl());
    }

    /**
     * 获取可以发stream类型流服务列表
     */
    @GetMapping(value = "/getStreamList")
    @ApiOperation(value = "获取可以发stream类型流服务列表")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<BaseServiceInfo>>> getStreamList() {
        // The stream list is wrapped as success as the service returns it, with no null or empty
        // check.
        return KqRespEntityAdapterToStandard.success(bigDataServiceImpl.getStreamList());
    }

    /**
     * 获取大数据服务健康状况
     */
    @GetMapping(value = "/getBigDataStatus")
    @ApiOperation(value = "获取大数据服务健康状况")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<Map<String, Object>>>> getBigDataStatus() {
        // Health entries come back from the service as one map per item and are wrapped unchanged
        // as success.
        return KqRespEntityAdapterToStandard.success(bigDataServiceImpl.getBigDataStatus());
    }

    /**
     * 添加大数据流服务模拟数据
     */
    @GetMapping(value = "/bigdata/emulator/add")
    @ApiOperation(value = "添加大数据流服务模拟数据")
    public KqRespEntityAdapterToStandard<KqRespEntity<String>> addEmulator(@ApiParam("服务Id") @RequestParam String streamId, @ApiParam("文件路径") @RequestParam String path) {
        // Uses adapterTo instead of success, so the service's result is converted as returned
        // rather than wrapped as a success. Adding is exposed through GET, with streamId and the
        // file path both required.
        return KqRespEntityAdapterToStandard.adapterTo(bigDataServiceImpl.addEmulator(streamId, path));
    }

    /**
     * 删除大数据流服务模拟数据
     */
    @GetMapping(value = "/bigdata/emulator/del")
    @ApiOperation(value = "删除大数据流服务模拟数据")
    public KqRespEntityAdapterToStandard<KqRespEntity<String>> delEmulator(@ApiParam("服务Id") @RequestParam String streamId) {
        // Removal also goes through GET and needs only the stream id.
        return KqRespEntityAdapterToStandard.adapterTo(bigDataServiceImpl.delEmulator(streamId));
    }
}
