/*
 * Exposes login-checked REST endpoints under /services for managing tile caches, and wraps every
 * result in a success response envelope. Single-service cache start, stop and status go to the
 * tile cache manager. Distributed tiling, task lists, tile storage checks and cache info go to the
 * GIS manager service. Clearing tiles and editing tile service properties go to the GIS service,
 * passing the node URI that the GIS manager service resolves for the named service.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.com.tallera.gismanager.servermanager.services.service.TileCacheManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ServerManager管理的所有服务提供API
 */
@Validated
@RestController
@Api(tags = "ServerManager")
@RequestMapping(value = "/services", produces = MediaType.APPLICATION_JSON_VALUE)
public class TilesCacheController {

    /**
     * Used only by the single-service endpoints: cacheControl and cacheStatus.
     */
    @Autowired
    TileCacheManager tileCacheManager;
    @Autowired
    GISManagerService gisManagerService;
    @Autowired
    IGISService igisService;

    /**
     * Any action other than "start" (compared case-insensitively) falls through to stop, so an
     * unknown action stops caching instead of being rejected.
     */
    @PostMapping("/cache/{action}")
    @ApiOperation(value = "启动/停止静态瓦片生成")    
    @LoginCheck
    public KqRespEntity<ClusterResponse<String>> cacheControl(
            @ApiParam(value = "操作类型", allowableValues = "start, stop") @PathVariable("action") String action, 
            @RequestParam Map<String, Object> map, 
            @ApiParam("服务名称") @RequestParam("name") String serviceName) {
        // "type" is parsed before the branch, so both start and stop need it. A missing type
        // throws NullPointerException and a non-numeric one throws NumberFormatException.
        int type = Integer.parseInt(map.get("type").toString());
        // The map holds every query parameter, including "name" and "type". Adding serviceName
        // means startCache receives the full parameter set under that key, while stopCache gets
        // only the name and parsed type.
        map.put("serviceName", serviceName);
        ClusterResponse<String> res = "start".equalsIgnoreCase(action)
                ? tileCacheManager.startCache(serviceName, map)
                : tileCacheManager.stopCache(serviceName, type);
        return KqRespEntity.success(res);
    }

    @LoginCheck
    @GetMapping("/cachestatus")
    @ApiOperation(value = "查询缓存状态")
    public KqRespEntity<Vector<JSONObject>> cacheStatus(@RequestParam("name") String serviceName, @RequestParam int type) {
        // Only the "actionStatus" entry of the manager's result is returned; any other keys in the
        // map are dropped.
        Map<String, Object> map = tileCacheManager.cacheStatus(serviceName, type);
        // The cast is unchecked, so if the entry is not a Vector the call fails with
        // ClassCastException, and a missing entry yields a null payload.
        @SuppressWarnings("unchecked")
        Vector<JSONObject> vector = (Vector<JSONObject>) map.get("actionStatus");
        return KqRespEntity.success(vector);
    }

    @PostMapping("/startdistributecache")
    @ApiOperation(value = "分布式缓存管理-启动分布式切图")
    @LoginCheck
    public KqRespEntity<JSONObject> startdistributecache(KqDistributecacheParams params) {
        return KqRespEntity.success(gisManagerService.startdistributecache(params));
    }

    @PostMapping("/stopdistributecache")
    @ApiOperation(value = "分布式缓存管理-停止分布式切图")
    @LoginCheck
    public KqRespEntity<JSONObject> stopdistributecache(@RequestParam String servicename, @RequestParam Integer tileType) {
        return KqRespEntity.success(gisManagerService.stopdistributecache(servicename, tileType));
    }

    @GetMapping("/querydistributecacheprogress")
    @ApiOperation(value = "分布式缓存管理-查询切图进度")
    @LoginCheck
    public KqRespEntity<JSONObject> querydistributecacheprogress(@RequestParam String servicename, @RequestParam Integer tileType) {
        return KqRespEntity.success(gisManagerService.querydistributecacheprogress(servicename, tileType));
    }

    @GetMapping("/tasklist")
    @ApiOperation(value = "分布式缓存管理-查询节点列表")
    @LoginCheck
    public KqRespEntity<JSONArray> tasklist() {
        return KqRespEntity.success(gisManagerService.tasklist());
    }
    
	/**
	 * Returns the connection test result as a Boolean payload; the storageInfo string is passed
	 * through unchanged.
	 */
	@GetMapping("/testConnectTileDatasource")
    @ApiOperation(value = "测试KQGIS瓦片存储数据源连接")
    @LoginCheck
    public KqRespEntity<Boolean> testConnectTileDatasource(@RequestParam String storageInfo) {
        return KqRespEntity.success(gisManagerService.testConnectTileDatasource(storageInfo));
    }

	@GetMapping("/getTiledCatalogNames")
    @ApiOperation(value = "获取KQGIS瓦片存储数据源中的瓦片目录")
    @LoginCheck
	public KqRespEntity<JSONArray> getTiledCatalogNames(@RequestParam String storageInfo) {
        return KqRespEntity.success(gisManagerService.getTiledCatalogNames(storageInfo));
    }

    @GetMapping("/getcacheinfo")
    @ApiOperation(value = "获取缓存信息")
    @LoginCheck
    public KqRespEntity<JSONObject> getcacheinfo(
        @RequestParam String cacheMode, 
        @RequestParam(defaultValue = "false") String storageInfo, 
        @RequestParam(defaultValue = "false") String cachePath,   
        @ApiParam("节点别名列表") @RequestParam(required = false) List<String> nodeAliases        
    ) {
        return KqRespEntity.success(gisManagerService.getcacheinfo(cacheMode, storageInfo, cachePath, nodeAliases));
    }

    @PostMapping("/startClearCache")
    @ApiOperation(value = "开始清除栅格/矢量瓦片")
    @LoginCheck
    public KqRespEntity<JSONObject> startClearCache(
        @RequestParam String servicename, 
        @RequestParam(required = false, defaultValue = "false") boolean clearRasterTile, 
        @RequestParam(required = false, defaultValue = "false") boolean clearMVTTile,
        @RequestParam(required = false, defaultValue = "false") boolean clearDynamicTile
    ) {
        // The node URI is looked up from the service name on every call and is handed to the GIS
        // service along with the flags.
        return KqRespEntity.success(igisService.startClearCache(servicename, clearRasterTile, clearMVTTile, clearDynamicTile, gisManagerService.getServiceNodeUri(servicename)));
    }

    @PostMapping("/stopClearCache")
    @ApiOperation(value = "停止清除栅格/矢量瓦片")
    @LoginCheck
    public KqRespEntity<JSONObject> stopClearCache(@RequestParam String servicename) {
        // Uses the same per-service node URI lookup as startClearCache, so stop is sent to the
        // node resolved for that service.
        return KqRespEntity.success(igisService.stopClearCache(servicename, gisManagerService.getServiceNodeUri(servicename)));
    }

    @PostMapping("/editService")
    @ApiOperation(value = "修改瓦片服务的属性")
    @LoginCheck
    public KqRespEntity<JSONObject> editService(
        @RequestParam String serviceName,
        @RequestParam(required = false) Integer minLevel, 
        @RequestParam(required = false) Integer maxLevel, 
        @RequestParam(required = false) String tileFormat, 
        @RequestParam(required = false) Integer epsg, 
        @RequestParam(required = false) String wkt    
    ) {
        return KqRespEntity.success(igisService.editService(serviceName, minLevel, maxLevel, tileFormat, epsg, wkt, gisManagerService.getServiceNodeUri(serviceName)));
    }

}
