/*
 * Registers gis-service nodes with Consul on each context refresh, and only when
 * spring.cloud.consul.enabled is "true". It loads every service node row from the database and
 * checks each alias with the Consul client. For each alias not yet known, it registers a
 * gis-service instance and then a node-exporter instance through ClusterServiceImpl. Because known
 * aliases are skipped, a repeated refresh does not register the same node twice.
 */
package cn.com.tallera.gismanager.servermanager.config;

import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.entity.ServiceNodeEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.servicenode.service.ServiceNodeService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

@Configuration
@ConditionalOnProperty(prefix = "spring.cloud.consul", name = "enabled", havingValue = "true", matchIfMissing = false)
public class GisServiceNodeAutoRegisterConfig {

    private static final Logger log = LoggerFactory.getLogger(GisServiceNodeAutoRegisterConfig.class);

    @Autowired
    private KqConsulClient kqConsulClient;

    @Autowired
    private ClusterServiceImpl clusterServiceImpl;

    @Autowired
    private ServiceNodeService serviceNodeService;

    @EventListener(ContextRefreshedEvent.class)
    public void onEvent(ContextRefreshedEvent event) {

        // 1. 获取数据库配置的gis节点
        List<ServiceNodeEntity> serviceNodes = serviceNodeService.list();
        // 如果没有配置gis-service, 那么要告警
        if (CollUtil.isEmpty(serviceNodes)) {
            log.warn("### no gis-service node need register");
            return;
        }

        // 2. 判断数据库配置的gis节点是否已经注册
        serviceNodes.forEach(serviceNode -> {
            // The alias is the key that decides "already registered". Two rows with the same alias
            // are both registered only if the first registration is not yet visible to this check.
            boolean nodeAliasExists = kqConsulClient.isNodeAliasExists(serviceNode.getAlias());
            if (nodeAliasExists) {
                // return 相当于forEach的continue
                return;
            }
            // 3. 如果没有就注册gis-service和node-exporter
            log.warn("### register gis-service node [ {} ] with auto.", serviceNode.getHost());
            // This call and the next run in order for one node. An exception from either one
            // leaves the forEach, so the remaining nodes are not handled in this event.
            doRegisterGisServiceInstance(serviceNode);
            clusterServiceImpl.registerNodeExporterInstance(serviceNode.getHost(), serviceNode.getAlias());
        });

    }

    /**
     * Builds two server descriptions from the same row. The first carries only host and port. The
     * second adds the TLS flag taken from the row.
     */
    private void doRegisterGisServiceInstance(final ServiceNodeEntity serviceNode) {
        KqServerInfo serverInfoOfGisNode = new KqServerInfo();
        serverInfoOfGisNode.setHost(serviceNode.getHost());
        serverInfoOfGisNode.setPort(serviceNode.getPort());

        KqServerInfo gisServerInfoByUserInput = new KqServerInfo();
        gisServerInfoByUserInput.setHost(serviceNode.getHost());
        gisServerInfoByUserInput.setPort(serviceNode.getPort());
        gisServerInfoByUserInput.setTls(serviceNode.isTls());

        // The tag column holds comma-separated tags, e.g. "gis,map" becomes ["gis", "map"].
        List<String> serviceTags = StrUtil.split(serviceNode.getTag(), ',');
        String nodeAliases = serviceNode.getAlias();

        clusterServiceImpl.doRegisterGisServiceInstance(serverInfoOfGisNode, gisServerInfoByUserInput, serviceTags, nodeAliases);
    }

}
