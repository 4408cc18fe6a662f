package cn.com.tallera.common.service;

import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.hutool.core.collection.ListUtil;

import com.ecwid.consul.v1.agent.model.Service;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 注册在 Consul 中的 gis-service 节点与网关的地址.
 */
@Component
public class ConsulService {

    @Autowired
    KqConsulClient kqConsulClient;

    /**
     * gis-service 节点的地址 (http[s]://host:port, 与 ServiceNodeEntity.toUrl() 同形); onlyPassing 时只要健康检查通过的.
     * lite 模式下为本机的 lite 节点.
     */
    public List<String> getGisServices(boolean onlyPassing) {
        if (CommonUtil.isLite()) {
            return ListUtil.toList(ClusterServiceImpl.liteServiceNode.toUrl());
        }
        return kqConsulClient.queryByName("gis-service", onlyPassing).stream()
                .map(KqConsulClient::toNodeUrl)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Consul 中网关 (api-gateway) 的地址; 没有时为 null.
     */
    public String getGatewayUrl(boolean onlyPassing) {
        List<Service> gateways = kqConsulClient.queryByName("api-gateway", onlyPassing);
        return gateways.isEmpty() ? null : KqConsulClient.toNodeUrl(gateways.get(0));
    }

}
