/*
 * Offers two POST endpoints under /geometry, both marked with LoginCheck, that forward their
 * parameters unchanged to GisGeometryServiceImpl. The /resp endpoint sends a method name plus a
 * JSON-format argument string and returns a KqRespEntity. The /shpexport endpoint sends a service
 * name, canary, data and a spatial reference for a shapefile export.
 */
package cn.com.tallera.gismanager.servermanager.gp.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.gp.service.GisGeometryServiceImpl;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "geometry")
@RequestMapping(value = "/geometry", produces = "application/json")
public class ServerMgrGisGeometryController {
	
	
  @Autowired
  GisGeometryServiceImpl gisGeometryService;
  
  @LoginCheck
  @PostMapping(value = "/resp")
  @ApiOperation(value = "GeometryService-几何服务接口")
  public KqRespEntity<JSONObject> getGeometryServerResp(
      @ApiParam("方法名，如：operator、project") @RequestParam String methodName,
      @ApiParam("参数（json格式的字符串）") String param) {
    return gisGeometryService.getGeometryServerResp(methodName, param);
  }
  
  
  @LoginCheck
  @PostMapping("/shpexport")
  @ApiOperation(value = "shp导出")
	public Map<String, Object> shpexport(
			@RequestParam String serviceName,
			@RequestParam String canary, 
			@RequestParam String data, 
			@RequestParam String geoSRS){
	   // The service's map is returned as the response body directly, without the KqRespEntity
	   // wrapper that /resp uses.
	   return gisGeometryService.shpexport(serviceName, canary, data, geoSRS);
  }
  
}
