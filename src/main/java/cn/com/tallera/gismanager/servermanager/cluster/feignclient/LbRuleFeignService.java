/*
 * Declares the Feign client that calls the api-gateway service under /lbrule/v1, so
 * getCurrentLbRule maps to GET /lbrule/v1/get. The bean exists only when Feign and Hystrix are
 * present and spring.cloud.consul.enabled is "true". Failed calls are routed to
 * LbRuleFallbackFactory.
 */
package cn.com.tallera.gismanager.servermanager.cluster.feignclient;

import cn.com.tallera.common.model.KqRespEntity;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *  @Description 负载均衡策略管理
 */
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled",havingValue = "true")
@FeignClient(name = "api-gateway", path = "/lbrule/v1", fallbackFactory = LbRuleFallbackFactory.class, contextId = "LbRuleFeignServiceAlias")
public interface LbRuleFeignService {
	
	@GetMapping("/get")
    KqRespEntity<Map<String, Object>> getCurrentLbRule();
    
    @GetMapping("/list")
    KqRespEntity<List<Map<String, Object>>> lbRuleList();
    
    // When ruleType is null, the gateway receives its default of 1; the request sends it as a
    // query parameter on PUT /lbrule/v1/modify.
    @PutMapping("/modify")
    KqRespEntity<String> modifyLbRule(@RequestParam(defaultValue = "1",required = false) Integer ruleType);
}
