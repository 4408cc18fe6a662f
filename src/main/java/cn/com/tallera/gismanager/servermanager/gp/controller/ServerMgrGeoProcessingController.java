/*
 * Exposes one POST endpoint, /services/gpserver/{methodName}, that passes the JSON request body
 * and the method name taken from the URL path to GeoProcessingService. The controller returns the
 * service's KqRespEntity unchanged. It adds no check on methodName or on the body, so whatever the
 * service accepts or rejects decides the outcome.
 */
package cn.com.tallera.gismanager.servermanager.gp.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.gp.service.GeoProcessingService;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 地理处理服务相关接口controller
 */
@RestController
@Api(tags = "geoprocessing")
@RequestMapping(value = "/services", produces = "application/json")
public class ServerMgrGeoProcessingController {

	@Autowired
	GeoProcessingService geoProcessingService;


	@PostMapping(value = "/gpserver/{methodName}")
	@ApiOperation(value = "GeoProcessingService 地理处理服务接口")
	public KqRespEntity getGeoProcessingServerResp(@RequestBody JSONObject param,@PathVariable String methodName) {
		return geoProcessingService.getGeoProcessingServerResp(param,methodName);
	}
}
