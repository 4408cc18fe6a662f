/*
 * Looks up the GIS node and gateway addresses registered in Consul, and asks each online node
 * about a service. getGisServices turns registered gis-service instances into distinct node URLs,
 * or in lite mode returns the single local node. getServiceLiteInfoInOpNodes walks the passing
 * nodes from getGisServices and queries each one through IGISService.
 */
package cn.com.tallera.common.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqServiceLiteInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.URLUtil;

import com.ecwid.consul.v1.agent.model.Service;

import java.net.URL;
import java.util.ArrayList;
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

    @Autowired
    IGISService gisService;

    /**
     * gis-service 节点的地址 (http[s]://host:port, 与 ServiceNodeEntity.toUrl() 同形); onlyPassing 时只要健康检查通过的.
     * lite 模式下为本机的 lite 节点.
     */
    public List<String> getGisServices(boolean onlyPassing) {
        if (CommonUtil.isLite()) {
            return ListUtil.toList(ClusterServiceImpl.liteServiceNode.toUrl());
        }
        // Several instances can map to the same URL, so duplicates are dropped while first-seen
        // order is kept.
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
        // Only the first gateway returned is used.
        return gateways.isEmpty() ? null : KqConsulClient.toNodeUrl(gateways.get(0));
    }

    /**
     * 服务在各在线节点上的状态, 由节点自己回答; 节点上没有该服务时状态为 NotExists.
     */
    public List<KqServiceLiteInfo> getServiceLiteInfoInOpNodes(String serviceName) {
        List<KqServiceLiteInfo> result = new ArrayList<>();
        // Only nodes whose health check passes are asked.
        for (String nodeUrl : getGisServices(true)) {
            URL url = URLUtil.url(nodeUrl);
            KqServiceLiteInfo info = new KqServiceLiteInfo();
            info.setName(serviceName);
            info.setAddr(nodeUrl);
            info.setIp(url.getHost());
            // URL.getPort returns -1 when the node URL has no explicit port.
            info.setPort(url.getPort());
            try {
                // Each node is queried at its own GIS server URI, so the row reflects that node
                // alone.
                BaseServiceInfo service = gisService.getByName(serviceName, CommonUtil.getGISServerUri(nodeUrl));
                info.setAliasName(service.getAlias());
                info.setStatus(service.getStatus());
            } catch (KqException e) {
                // A 404 marks the service as absent; any other KqException leaves status null, and
                // the row is still added.
                if (e.getCode() == 404) {
                    info.setStatus("NotExists");
                }
            }
            result.add(info);
        }
        return result;
    }

}
