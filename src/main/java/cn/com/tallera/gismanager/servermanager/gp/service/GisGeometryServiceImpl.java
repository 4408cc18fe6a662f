/*
 * Thin Spring service that passes geometry operations and shapefile export to the GIS client.
 */
package cn.com.tallera.gismanager.servermanager.gp.service;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.util.CommonUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GisGeometryServiceImpl {


	@Autowired
	IGISService gisService;

	public KqRespEntity<JSONObject> getGeometryServerResp(String methodName,final String param) {


		// The parameter text is parsed as JSON and passed with an empty URI array, and the
		// client's result is wrapped as success.
		return KqRespEntity.success(gisService.execGeometryMethod(methodName, JSON.parseObject(param), new URI[0]));
	}

	public Map<String,Object> shpexport(String serviceName, String canary, String data, String geoSRS) {
		// serviceName is used only to build the download URL. That URL appends the returned
		// "filename", e.g. service roads and file a.zip give gateway/roads-proxy/a.zip.
		Map<String,Object> resp = gisService.exportShp(canary, data, geoSRS, CustomFeignClientConfig.LoadBalancerFeignClientEx.NONE_URI);
		// 下载地址：网关地址/服务名-proxy/文件名
		resp.put("url", CommonUtil.getGatewayUrl(true) + "/" + serviceName + "-proxy" +"/"+ resp.get("filename"));
		return resp;
	}
}
