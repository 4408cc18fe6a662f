/*
 * A reactive Spring Cloud load balancer that first narrows the instance list by a canary route and
 * then picks one instance by round robin. choose takes the first list the supplier emits and
 * passes it through processInstanceResponse, getInstanceResponse, customChoose and
 * getRoundRobinInstance. The route is read from the MDC key "X-SERVICE-ROUTE". A value without ':'
 * is treated as a GIS service and checked against metadata fetched through ServiceInfoController,
 * while a value with ':' is a list of name-to-IP pairs. The position counter is shared by every
 * call on one balancer.
 */
package cn.com.tallera.gismanager.servermanager.config.loadbalancer;

import cn.com.tallera.common.model.inner.ServiceInfoInner;
import cn.com.tallera.gismanager.servermanager.inner.controller.ServiceInfoController;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapBuilder;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.netflix.util.Pair;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Mono;

@Slf4j
class KqRuleLoadBalancer implements ReactorServiceInstanceLoadBalancer {

    private final String serviceId;

    private final ServiceInfoController serviceInfoController;

    private final AtomicInteger position;

    private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;


    public KqRuleLoadBalancer(
        String serviceId,
        ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
        ServiceInfoController serviceInfoController
    ) {
        // The round-robin counter starts at a random value from 0 to 999, and the other
        // constructor lets a fixed seed be passed instead.
        this(serviceId, new Random().nextInt(1000), serviceInstanceListSupplierProvider, serviceInfoController);
    }

    public KqRuleLoadBalancer(
        String serviceId,
        int seedPosition,
        ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
        ServiceInfoController serviceInfoController
    ) {
        this.serviceId = serviceId;
        // Every choose call increments this counter atomically, so concurrent selections each
        // advance it by one.
        this.position = new AtomicInteger(seedPosition);
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
        this.serviceInfoController = serviceInfoController;
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        // When no supplier bean is available, a no-op supplier is used, which emits no list, so
        // the returned Mono completes empty.
        ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider
            .getIfAvailable(NoopServiceInstanceListSupplier::new);
        return supplier.get(request).next()
            .map(serviceInstances -> processInstanceResponse(supplier, serviceInstances,request));
    }

    private Response<ServiceInstance> processInstanceResponse(
        ServiceInstanceListSupplier supplier,
        List<ServiceInstance> serviceInstances,
        Request request) 
    {
        Response<ServiceInstance> serviceInstanceResponse = getInstanceResponse(serviceInstances,request);
        // The callback runs only when a server was picked; an EmptyResponse has no server.
        if (supplier instanceof SelectedInstanceCallback && serviceInstanceResponse.hasServer()) {
            ((SelectedInstanceCallback) supplier)
                .selectedServiceInstance(serviceInstanceResponse.getServer());
        }
        return serviceInstanceResponse;
    }

    private Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances, Request request) {
        // An empty list returns early, so customChoose and the counter are never reached.
        if (instances.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("No servers available for service: " + this.serviceId);
            }
            return new EmptyResponse();
        }
        // The filtered list can be empty when no instance matches the route, and
        // getRoundRobinInstance then returns an EmptyResponse.
        List<ServiceInstance> useInstances = customChoose(instances,request);
        // 这里还是保持原始的负载均衡方式
        return getRoundRobinInstance(useInstances);
    }

    /**
     * MDC is per thread, so the route is seen only if it was set on the thread that runs the
     * selection. A GIS service name gets the "canary-" prefix; a route of micro components
     * ("name:ip;name:ip") is kept as it is.
     */
    private static Pair<Boolean,String> isCanaryForGisServiceByFeign() {
        String gisServiceName = MDC.get("X-SERVICE-ROUTE");
        return new Pair<>(StrUtil.isNotEmpty(gisServiceName), StrUtil.contains(gisServiceName, ':') ? gisServiceName : "canary-" + gisServiceName);
    }

    private List<ServiceInstance> customChoose(List<ServiceInstance> instances, Request request) {
        if (CollectionUtils.isEmpty(instances)) {
            return instances;
        }
        // With only one instance, canary filtering is skipped entirely, even if that instance
        // would not match the route.
        if (CollUtil.isNotEmpty(instances) && instances.size() == 1) {
            log.info("### 只存在一个server [ {} ], 不再进行灰度选举",instances.get(0).getHost());
            return instances;
        }
        List<ServiceInstance> grayscaleInstances = instances;
        Pair<Boolean,String> canaryForGisServiceByFeignPair = isCanaryForGisServiceByFeign();
        // Without a route the unfiltered list is passed on.
        if (canaryForGisServiceByFeignPair.first()) {
            String versionName = canaryForGisServiceByFeignPair.second();
            grayscaleInstances = instances.stream()
                .filter(instance -> {
                    // The branch depends only on versionName, so every instance takes the same
                    // one.
                    if (isCanaryForGisService(versionName)) {
                        log.info("### canary for gis node. canary is [ {} ]",versionName);
                        return 
                            isCurrentServerCanCanaryForGisService(versionName, instance);
                    }else {
                        return 
                            isCurrentServerCanCanaryForMicroComponents(versionName,instance);
                    }
                })
                .collect(Collectors.toList());
        }
        return grayscaleInstances;
    }


    private boolean isCanaryForGisService(final String canaryKey) {
        return StrUtil.isNotEmpty(canaryKey) && canaryKey.startsWith("canary-");
    }

    private boolean isCurrentServerCanCanaryForGisService(final String versionName,ServiceInstance instance) {
        // This strips the prefix, for example "canary-gis-a" becomes "gis-a".
        String serverName = StrUtil.subAfter(versionName, "canary-", false);
        List<ServiceInfoInner> serviceInfoIns = serviceInfo(serverName);
        // Missing metadata throws from inside the stream filter, so the Mono from choose errors
        // instead of returning an empty response.
        if (serviceInfoIns.isEmpty()) {
            RuntimeException ex = new RuntimeException(StrUtil.format("服务节点[{}]未找到元信息",serverName));
            log.error(ex.getMessage(),ex);
            throw ex;
        }
        // This flag is computed once per instance check from the full metadata list.
        boolean allStoppedOrNoState = isAllStoppedOrNoState(serviceInfoIns);
        return consulServerMatchToServer(instance, serviceInfoIns, allStoppedOrNoState);
    }

    private static boolean isCurrentServerCanCanaryForMicroComponents(final String serviceRoute,ServiceInstance instance) {
        String lbName = instance.getServiceId();
        log.info("### canary for Micro Component, lbName [ {} ], serviceRoute [ {} ]",lbName,serviceRoute);
        // step 1 : 先判断需要灰度的ServiceName是针对当前实例的 ( serviceRoute = "kanq-license-manager:192.168.0.245;kanq-customizeauthentication-authgateway:192.168.0.245" )
        if (!StrUtil.contains(serviceRoute, instance.getServiceId())) {
            // The test is a substring match on the whole route string, and instances whose service
            // id is not found pass through unfiltered.
            return true;
        }
        // step 2 : 判断ip地址是否满足
        List<String> split = StrUtil.split(serviceRoute, ';');
        MapBuilder<String, String> builder = MapUtil.builder();
        split.forEach(s -> {
            String[] splitToArray = StrUtil.splitToArray(s, ':');
            builder.put(splitToArray[0],splitToArray[1]);
        });
        Map<String, String> serviceNameWithIpMapping = builder.build();
        // This is null when the service id matched only as part of another entry's text; the
        // equals check then fails and the instance is excluded.
        String expectTargetIp = serviceNameWithIpMapping.get(lbName);

        // Only the host is compared, and the instance port is ignored.
        return instance.getHost().equals(expectTargetIp);
    }

    private List<ServiceInfoInner> serviceInfo(final String serverName) {
        return 
            serviceInfoController.serviceInfoInner(serverName).getData();
    }

    private boolean isAllStoppedOrNoState(final List<ServiceInfoInner> serviceInfos) {
        // This is true only when every record is "stopped" or "noState".
        return serviceInfos.stream().allMatch(s -> StrUtil.equals("stopped", s.getStatus())
            || StrUtil.equals("noState", s.getStatus()));
    }

    static boolean consulServerMatchToServer(ServiceInstance instance, final List<ServiceInfoInner> serviceInfoInners,
        final boolean allStoppedOrNoState) {
        // Host and port must both match a record, and that record must be "running" unless all
        // records are stopped or stateless. Example: with records (h1:80 stopped, h2:80 running),
        // only h2:80 qualifies, but if both were stopped, either would.
        return serviceInfoInners.stream().anyMatch(s ->
            instance.getHost().equals(s.getHost()) 
                && instance.getPort() == s.getPort()
                && (allStoppedOrNoState || "running".equals(s.getStatus())));
    }

    private Response<ServiceInstance> getRandomInstance(List<ServiceInstance> instances) {
        // The index is uniform from 0 to size-1, so an empty list cannot be passed in here.
        int index = ThreadLocalRandom.current().nextInt(instances.size());
        ServiceInstance instance = instances.get(index);
        return new DefaultResponse(instance);
    }

    private Response<ServiceInstance> getRoundRobinInstance(List<ServiceInstance> instances) {
        if (instances.isEmpty()) {
            return new EmptyResponse();
        }
        // 自增取下标, 去掉符号位保证非负
        int pos = this.position.incrementAndGet() & Integer.MAX_VALUE;
        ServiceInstance instance = instances.get(pos % instances.size());
        // 返回当前消费的实例对象
        return new DefaultResponse(instance);
    }

}
