/*
 * Serves the gateway's load-balancing rule over HTTP by forwarding get, list and modify calls to
 * the api-gateway service through LbRuleFeignService. The get and modify paths first resolve the
 * gateway URL and reject the request with BAD_REQUEST when it is empty. After a successful modify,
 * the controller posts a restart request for api-gateway to the gateway, passing the active Spring
 * profiles.
 */
package cn.com.tallera.gismanager.servermanager.cluster.controller;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.aspect.RootUserCheck;
import cn.com.tallera.gismanager.servermanager.cluster.feignclient.LbRuleFeignService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@RestController
@Api(tags = "LbRule")
@RequestMapping(value="/lbrule", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServerMgrLbruleController {
	
	@Autowired
	RequestMappingHandlerMapping requestMappingHandlerMapping;
	
	/**
	 * With required=false the field stays null when no LbRuleFeignService bean exists, which
	 * happens when spring.cloud.consul.enabled is not "true" or Feign or Hystrix is absent from
	 * the classpath.
	 */
	@Autowired(required=false)
	LbRuleFeignService lbRuleFeignService;
	
	@Autowired
	KqHttpClient kqHttpClient;
	
	/**
	 * Spring splits the comma-separated property into list elements; modifyLbRule rejoins them
	 * with commas.
	 */
	@Value("${spring.profiles.active}")
	List<String> activeProfiles;
	
	@GetMapping("/get")
    @ApiOperation(value = "获取当前的负载均衡策略")
    @LoginCheck
    public KqRespEntity<Map<String, Object>> getCurrentLbRule(){
    	try {
			// The true argument is passed to CommonUtil.getGatewayUrl, and an empty or null result
			// means the gateway is treated as not started.
			String gatewayUrl = CommonUtil.getGatewayUrl(true);
			if(StringUtils.isEmpty(gatewayUrl)) {
				throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"gateway服务还没有启动！");
	    	}
			return lbRuleFeignService.getCurrentLbRule();
		} catch (Throwable e) {
			throw e;
		}
    	
    }
	
	@GetMapping("/list")
    @ApiOperation(value = "获取所有负载均衡策略")
    @LoginCheck
    public KqRespEntity<List<Map<String, Object>>> lbRuleList(){
    	try {
			return lbRuleFeignService.lbRuleList();
		} catch (Throwable e) {
			throw e;
		}
    	
    }
	
	@PutMapping("/modify")
    @ApiOperation(value = "修改负载均衡策略")
    @RootUserCheck
    public KqRespEntity<String> modifyLbRule(@RequestParam(defaultValue = "1",required = false) Integer ruleType){
    	try {
    		// The rule change is sent before the gateway URL is checked, so an empty URL throws
    		// only after modifyLbRule has already been called.
    		lbRuleFeignService.modifyLbRule(ruleType);
    		String gatewayUrl = CommonUtil.getGatewayUrl(true);
    		if(StringUtils.isEmpty(gatewayUrl)) {
    			throw new KqException(KqRespCode.BAD_REQUEST.getCode(),"gateway服务还没有启动！");
    		}
    		String url = gatewayUrl + "/vpid/restart";
    		// For example, profiles [dev, cluster] give the request
    		// gatewayUrl/vpid/restart?service=api-gateway&profile=dev,cluster.
    		String profile = String.join(",", activeProfiles);
    		kqHttpClient.post(url + "?service=" + "api-gateway" + "&profile=" + profile);
			return KqRespEntity.SUCCESS;
		} catch (Throwable e) {
			throw e;
		}
    	
    }
	
}
