/*
 * Beans for the gis-service child context of the Spring Cloud load balancer. kqRuleLoadBalancer
 * chooses instances through KqRuleLoadBalancer using ServiceInfoController. The instances come
 * from a fixed single-node list in lite mode, or otherwise from the default supplier.
 */
package cn.com.tallera.gismanager.servermanager.config.loadbalancer;

import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;
import cn.com.tallera.gismanager.servermanager.inner.controller.ServiceInfoController;

import java.util.Collections;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

import reactor.core.publisher.Flux;

/**
 * gis-service 负载均衡上下文中的 bean. 只经 @LoadBalancerClient 使用: 不加 @Configuration, 也不作为 @Configuration 类的内部类,
 * 以免被扫描进主上下文而影响其他服务 (如 api-gateway) 的负载均衡.
 */
class GisServiceLoadBalancerConfiguration {

    @Bean
    public ReactorLoadBalancer<ServiceInstance> kqRuleLoadBalancer(Environment environment,
                                                                   LoadBalancerClientFactory loadBalancerClientFactory,
                                                                   ServiceInfoController serviceInfoController) {
        // Each load-balancer child context carries its own client name, which is "gis-service"
        // here.
        String name = LoadBalancerClientFactory.getName(environment);
        // The supplier is fetched lazily, so whichever supplier the child context defines (lite or
        // default) is resolved when first needed.
        return new KqRuleLoadBalancer(name,
                loadBalancerClientFactory.getLazyProvider(name, ServiceInstanceListSupplier.class), serviceInfoController);
    }

    /**
     * lite 模式没有 Consul, 唯一的节点是本机的 lite 节点; 微服务模式用默认的 (Consul 中的实例).
     */
    @Bean
    @ConditionalOnProperty(name = "spring.cloud.consul.enabled", havingValue = "false", matchIfMissing = true)
    public ServiceInstanceListSupplier liteServiceInstanceListSupplier(Environment environment) {
        String serviceId = LoadBalancerClientFactory.getName(environment);
        // The static lite node must already be set when this child context is created, or reading
        // its fields fails.
        ServiceNodeEntity node = ClusterServiceImpl.liteServiceNode;
        // The instance id is the node name, and TLS decides whether the instance is marked secure.
        List<ServiceInstance> instances = Collections.singletonList(
                new DefaultServiceInstance(node.getName(), serviceId, node.getHost(), node.getPort(), node.isTls()));
        return new ServiceInstanceListSupplier() {
            @Override
            public String getServiceId() {
                return serviceId;
            }

            @Override
            public Flux<List<ServiceInstance>> get() {
                // The list is built when the bean is created and emitted once, so later changes to
                // the lite node are not seen.
                return Flux.just(instances);
            }
        };
    }

}
