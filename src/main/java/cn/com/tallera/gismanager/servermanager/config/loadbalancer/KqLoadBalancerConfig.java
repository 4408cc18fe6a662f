package cn.com.tallera.gismanager.servermanager.config.loadbalancer;

import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClient;
import org.springframework.context.annotation.Configuration;

/**
 * gis-service 的负载均衡用 KqRuleLoadBalancer (见 GisServiceLoadBalancerConfiguration).
 */
@Configuration
@LoadBalancerClient(name = "gis-service", configuration = GisServiceLoadBalancerConfiguration.class)
public class KqLoadBalancerConfig {

}
