/*
 * Wraps the Consul agent API to register, remove and find service instances. Every query reads the
 * agent's local service list with getAgentServices and filters it in memory, so only instances
 * known to that agent are seen. Health is worked out separately from the agent's checks, each
 * instance taking its worst check status, and joined to queries by instance id. The ConsulClient
 * and the discovery properties are looked up on every call, so every method still returns when
 * Consul is off.
 */
package cn.com.tallera.common.consul;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.KqServerInfo;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.agent.model.Check;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.agent.model.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.stereotype.Component;

/**
 * Consul 中的实例 (经 Consul agent 注册, 查询, 注销).
 * ConsulClient 由 Spring Cloud Consul 创建 (spring.cloud.consul.enabled=true); lite 模式下没有 Consul:
 * 查询得到空列表 (可修改) / false / null, 注册与注销不做任何事.
 */
@Component
public class KqConsulClient {

    private static final Logger log = LoggerFactory.getLogger(KqConsulClient.class);

    /**
     * Consul service name of GIS nodes. query maps nodeType "2" to it.
     */
    private static final String GIS_SERVICE = "gis-service";
    /**
     * Consul service name of gateways. query maps nodeType "1" to it.
     */
    private static final String API_GATEWAY = "api-gateway";
    /**
     * Meta key that holds the node alias.
     */
    private static final String META_SERVICE_ALIAS = "service_alias";
    /**
     * Tag that makes toNodeUrl build a non-secure address.
     */
    private static final String TAG_INSECURE = "secure=false";
    /**
     * Tag that marks a third-party proxy service.
     */
    private static final String TAG_3RD_PARTY = "3rd-party";
    private static final String PASSING = "passing";
    /**
     * 健康状态由好到差.
     */
    private static final List<String> STATUSES = ListUtil.of(PASSING, "warning", "critical");

    /**
     * The ObjectProviders let this bean start without the Consul beans. Each call asks again, and
     * a null client means Consul is off.
     */
    private final ObjectProvider<ConsulClient> consulClient;
    private final ObjectProvider<ConsulDiscoveryProperties> discoveryProperties;

    /**
     * The defaults 5s, 3s and 2m apply when the spring.cloud.consul.discovery keys are absent.
     * Only the shorter registerService uses them.
     */
    @Value("${spring.cloud.consul.discovery.health-check-interval:5s}")
    private String healthCheckInterval;

    @Value("${spring.cloud.consul.discovery.health-check-timeout:3s}")
    private String healthCheckTimeout;

    @Value("${spring.cloud.consul.discovery.health-check-critical-timeout:2m}")
    private String healthCheckCriticalTimeout;

    public KqConsulClient(ObjectProvider<ConsulClient> consulClient,
                          ObjectProvider<ConsulDiscoveryProperties> discoveryProperties) {
        this.consulClient = consulClient;
        this.discoveryProperties = discoveryProperties;
    }

    /**
     * Spring Cloud Consul 的 ConsulClient; lite 模式下为 null.
     */
    public ConsulClient getConsulClient() {
        return consulClient.getIfAvailable();
    }

    /**
     * 访问 Consul 的 ACL token (spring.cloud.consul.discovery.acl-token); 没有时为 null.
     */
    public String getConsulToken() {
        ConsulDiscoveryProperties properties = discoveryProperties.getIfAvailable();
        // emptyToNull makes an empty configured token count the same as no token.
        return properties == null ? null : StrUtil.emptyToNull(properties.getAclToken());
    }

    /**
     * 注册实例, 带对 checkUrl 的 HTTP 健康检查 (间隔, 超时, 持续 critical 后注销的时长取 spring.cloud.consul.discovery 的设置).
     */
    public void registerService(NewService newService, String checkUrl, boolean tlsSkipVerify) {
        registerService(newService, checkUrl, healthCheckInterval, healthCheckTimeout, healthCheckCriticalTimeout,
                tlsSkipVerify);
    }

    /**
     * 注册实例, 带对 checkUrl 的 HTTP 健康检查; timeout 为 null 时取 Consul 的默认值, deregisterAfter 为 null 或 0 时不自动注销.
     */
    public void registerService(NewService newService, String checkUrl, String interval, String timeout,
                                String deregisterAfter, boolean tlsSkipVerify) {
        // Without a client the method logs a warning and returns, and no exception reaches the
        // caller.
        ConsulClient client = getConsulClient();
        if (client == null) {
            log.warn("### consul disabled, [{}] not registered", newService.getId());
            return;
        }
        // The new check replaces any check already set on newService.
        NewService.Check check = new NewService.Check();
        check.setHttp(checkUrl);
        check.setInterval(interval);
        check.setTimeout(timeout);
        check.setDeregisterCriticalServiceAfter(deregisterAfter);
        check.setTlsSkipVerify(tlsSkipVerify);
        newService.setCheck(check);
        // Registers with the local agent, sending the ACL token if one is set.
        client.agentServiceRegister(newService, getConsulToken());
        log.info("### consul register [{}] {}:{}, check {}", newService.getId(), newService.getAddress(),
                newService.getPort(), checkUrl);
    }

    /**
     * Removes one instance by id from the local agent. Does nothing without Consul.
     */
    public void deregisterService(String instanceId) {
        ConsulClient client = getConsulClient();
        if (client == null) {
            return;
        }
        client.agentServiceDeregister(instanceId, getConsulToken());
        log.info("### consul deregister [{}]", instanceId);
    }

    /**
     * 注销服务名为 serviceName 的所有实例.
     */
    public void deregisterServiceByServiceName(String serviceName) {
        // Deregisters the instances one by one. An exception on one stops the loop, so the
        // instances after it stay registered.
        for (Service service : getAllInstances(serviceName, null)) {
            deregisterService(service.getId());
        }
    }

    /**
     * 所有实例.
     */
    public List<Service> getAllInstances() {
        ConsulClient client = getConsulClient();
        if (client == null) {
            return ListUtil.toList();
        }
        // Agent services are keyed by instance id. A null map gives an empty list, and every path
        // returns a new list that the caller may change.
        Map<String, Service> services = client.getAgentServices().getValue();
        return services == null ? ListUtil.toList() : ListUtil.toList(services.values());
    }

    /**
     * 服务名为 serviceName 的实例; tag 不为空时只要带该 tag 的.
     */
    public List<Service> getAllInstances(String serviceName, String tag) {
        // serviceName is compared with Objects.equals, so null matches only instances that have no
        // service name. An empty tag skips the tag filter.
        return getAllInstances().stream()
                .filter(service -> Objects.equals(serviceName, service.getService()))
                .filter(service -> StrUtil.isEmpty(tag) || hasTag(service, tag))
                .collect(Collectors.toList());
    }

    public List<String> getInstancesIds(String serviceName, String tag) {
        return getAllInstances(serviceName, tag).stream().map(Service::getId).collect(Collectors.toList());
    }

    /**
     * Applies no health filter, so unhealthy instances are included.
     */
    public List<Service> queryByName(String serviceName) {
        return queryByName(serviceName, false);
    }

    /**
     * 服务名为 serviceName 的实例; passingOnly 时只要健康检查全部通过的.
     */
    public List<Service> queryByName(String serviceName, boolean passingOnly) {
        List<Service> services = getAllInstances(serviceName, null);
        // Skips the extra read of the agent checks when no filtering is asked for or nothing
        // matched.
        if (!passingOnly || services.isEmpty()) {
            return services;
        }
        Map<String, String> statuses = getHealthStatuses();
        // Instances missing from the status map are dropped as not passing, for example one
        // registered between the two agent reads.
        return services.stream()
                .filter(service -> PASSING.equals(statuses.get(service.getId())))
                .collect(Collectors.toList());
    }

    /**
     * 按条件查询实例, 条件为空时不限: nodeType "1" 网关 (api-gateway), "2" gis-service; 实例 id; 服务名;
     * 节点别名 (Meta service_alias); tags (须全部带有).
     */
    public List<Service> query(String nodeType, String instanceId, String serviceName, String serviceAlias,
                               List<String> tags) {
        // nodeType is compared as text. "1" and "2" set a service name, while "3", null or any
        // other value leaves type null, which then matches every kind of instance.
        String typeName = null;
        if (String.valueOf(GlobalConstants.NODE_TYPE_API_GATEWAY).equals(nodeType)) {
            typeName = API_GATEWAY;
        } else if (String.valueOf(GlobalConstants.NODE_TYPE_GIS_SERVICE).equals(nodeType)) {
            typeName = GIS_SERVICE;
        }
        // Effectively final copy of typeName for use inside the lambdas.
        final String type = typeName;
        // Every filter must hold. For example, nodeType "2" together with serviceName
        // "api-gateway" returns nothing, and each entry of tags must be present on the instance.
        return getAllInstances().stream()
                .filter(service -> type == null || type.equals(service.getService()))
                .filter(service -> StrUtil.isEmpty(instanceId) || instanceId.equals(service.getId()))
                .filter(service -> StrUtil.isEmpty(serviceName) || serviceName.equals(service.getService()))
                .filter(service -> StrUtil.isEmpty(serviceAlias) || serviceAlias.equals(aliasOf(service)))
                .filter(service -> CollUtil.isEmpty(tags) || tags.stream().allMatch(tag -> hasTag(service, tag)))
                .collect(Collectors.toList());
    }

    /**
     * 实例的健康状态 (passing / warning / critical, 取其各项检查中最差的); 没有检查时为 passing, 实例不存在时为 null.
     */
    public String getInstanceHealthStatus(String instanceId) {
        // Builds the whole status map, which takes two agent reads, to answer for one id.
        return getHealthStatuses().get(instanceId);
    }

    public boolean isInstanceHealthy(String instanceId) {
        // An unknown id gives null, and so false.
        return PASSING.equals(getInstanceHealthStatus(instanceId));
    }

    /**
     * 是否已有别名为 alias 的 gis-service 实例.
     */
    public boolean isNodeAliasExists(String alias) {
        // A null alias also matches any gis-service instance that lacks the service_alias meta
        // key.
        return getAllInstances(GIS_SERVICE, null).stream().anyMatch(service -> Objects.equals(alias, aliasOf(service)));
    }

    /**
     * 以 serviceName 开头的第三方代理服务 (tag 3rd-party) 的服务名.
     */
    public List<String> get3rdServiceNames(String serviceName) {
        // A null serviceName becomes "", which every name starts with, so all third-party names
        // are returned. distinct merges instances that share a name.
        return getAllInstances().stream()
                .filter(service -> hasTag(service, TAG_3RD_PARTY))
                .map(Service::getService)
                .filter(name -> StrUtil.startWith(name, StrUtil.nullToEmpty(serviceName)))
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * 别名为 aliases 之一的 gis-service 实例的节点地址 (http[s]://host:port); aliases 为空时为全部 gis-service 实例.
     */
    public String[] getGisServiceAddrByAlias(String[] aliases) {
        // When aliases is given, instances without an alias are left out. distinct merges
        // instances reached at the same address.
        return getAllInstances(GIS_SERVICE, null).stream()
                .filter(service -> ArrayUtil.isEmpty(aliases) || ArrayUtil.contains(aliases, aliasOf(service)))
                .map(KqConsulClient::toNodeUrl)
                .distinct()
                .toArray(String[]::new);
    }

    /**
     * 实例的节点地址, 与 ServiceNodeEntity.toUrl() 同形: 不带 tag secure=false 的为 https.
     */
    public static String toNodeUrl(Service service) {
        // For example, tags ["secure=false"] give a secure flag of false. No tags, or only other
        // tags, give true.
        return new KqServerInfo(service.getAddress(), service.getPort(), !hasTag(service, TAG_INSECURE)).toUrl();
    }

    /**
     * 各实例 id 的健康状态: 该实例各项检查中最差的, 没有检查的实例为 passing.
     */
    private Map<String, String> getHealthStatuses() {
        // Returned empty when Consul is off, so every lookup in it gives null.
        Map<String, String> statuses = new HashMap<>();
        ConsulClient client = getConsulClient();
        if (client == null) {
            return statuses;
        }
        // Seeds every instance as passing, so an instance with no checks stays passing.
        for (Service service : getAllInstances()) {
            statuses.put(service.getId(), PASSING);
        }
        Map<String, Check> checks = client.getAgentChecks().getValue();
        if (checks == null) {
            return statuses;
        }
        for (Check check : checks.values()) {
            // Checks whose service id was not seeded are ignored, such as node-level checks that
            // have no service id.
            String current = statuses.get(check.getServiceId());
            if (current == null) {
                continue;
            }
            // 不认识的状态按 critical 计
            String status = check.getStatus() == null ? null : check.getStatus().name().toLowerCase();
            // The status is the enum constant name in lower case, so WARNING gives "warning". A
            // null status also fails this test and becomes critical.
            if (!STATUSES.contains(status)) {
                status = STATUSES.get(STATUSES.size() - 1);
            }
            // Keeps the worse status by its list index: passing 0, warning 1, critical 2. So a
            // warning check followed by a passing one stays warning.
            if (STATUSES.indexOf(status) > STATUSES.indexOf(current)) {
                statuses.put(check.getServiceId(), status);
            }
        }
        return statuses;
    }

    private static boolean hasTag(Service service, String tag) {
        // Null tags count as no tags.
        return service.getTags() != null && service.getTags().contains(tag);
    }

    private static String aliasOf(Service service) {
        // Null meta gives a null alias.
        return service.getMeta() == null ? null : service.getMeta().get(META_SERVICE_ALIAS);
    }

}
