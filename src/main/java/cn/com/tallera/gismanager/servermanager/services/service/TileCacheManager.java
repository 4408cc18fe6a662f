/*
 * Starts, stops and queries tile caching for a service on each of its nodes. Start and stop share
 * cacheControl, which reads the "type" entry, sends one call per node on async tasks, waits on a
 * latch, and returns per-node responses keyed by node URL. The status query covers only nodes that
 * report a status for the service, and collects each reply, tagged with the service and node
 * names, in a synchronized Vector.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqServiceLiteInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;

import com.alibaba.fastjson.JSONObject;
import lombok.SneakyThrows;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  切图相关操作实现类
 */
@Component
public class TileCacheManager {

    @Autowired
    IGISService gisService;

    @Autowired
    GISManagerService gisManagerService;

    /**
     * The map must hold a "type" entry; each node receives it without its "name" entry.
     */
    public ClusterResponse<String> startCache(String serviceName, Map<String, Object> map) {
        return cacheControl("start", serviceName, map);
    }

    /**
     * On stop, type is the only parameter sent.
     */
    public ClusterResponse<String> stopCache(String serviceName, int type) {
        Map<String, Object> map = MapUtil.of("type",type);
        return cacheControl("stop", serviceName, map);
    }

    @SneakyThrows
    private ClusterResponse<String> cacheControl(String action, String serviceName, Map<String, Object> map) {
        // A missing "type" throws NullPointerException and a non-numeric one
        // NumberFormatException, both before any node is contacted. Example: the string "2" and
        // the Integer 2 both parse to 2.
        int type = Integer.parseInt(map.get("type").toString());
        // Uses every node of the service, started or not; when there are none it throws
        // SERVICE_NODES_EMPTY.
        List<String> serverList = gisManagerService.getAllServiceNodes(serviceName);
        if (CollUtil.isEmpty(serverList)) {
            throw new KqException(KqRespCode.SERVICE_NODES_EMPTY, serviceName);
        }
        ConcurrentMap<String, KqGisServiceRespEntity<String>> actionStatus = new ConcurrentHashMap<>();
        CountDownLatch latch = new CountDownLatch(serverList.size());
        for (String server : serverList) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                KqGisServiceRespEntity<String> resp ;
                URI nodeUri = CommonUtil.getGISServerUri(server);
                switch (action) {
                    case "start":
                        // Each node is sent its own copy of the map, without "name".
                        Map<String, Object> nodeMap = new HashMap<>(map);
                        nodeMap.remove("name");
                        resp = CommonUtil.call(() -> gisService.startCache(serviceName, nodeMap,nodeUri));
                        break;
                    case "stop":
                        resp = CommonUtil.call(() -> gisService.stopCache(serviceName, type,nodeUri));
                        break;
                    default:
                        // The public methods only pass "start" or "stop", so this branch is not
                        // reached through them.
                        throw new IllegalStateException("Unexpected value: " + action);
                }
                actionStatus.put(server, resp);
                latch.countDown();
            }));
        }
        latch.await();
        return new ClusterResponse<>(serverList, actionStatus);
    }

    /**
     * Returns {"actionStatus": list}, holding one {"result": status} entry for each node that
     * answered.
     */
    @SneakyThrows
    public Map<String, Object> cacheStatus(String serviceName,int type) {
        // 只查询有该服务的节点 (没有该服务的节点无状态)
        List<KqServiceLiteInfo> serviceInfoList = CollUtil.filter(gisManagerService.getServiceLiteInfoInOpNodes(serviceName),
                info -> info.getStatus() != null);
        // A Vector because tasks append concurrently; entries come in completion order, not node
        // order.
        Vector<Map<String,Object>> actionStatus = new Vector<>();
        CountDownLatch latch = new CountDownLatch(serviceInfoList.size());
        for (KqServiceLiteInfo info : serviceInfoList) {
            String server = info.getAddr();
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                try {
                    JSONObject jsonObj = gisService.getCacheStatus(serviceName, type,CommonUtil.getGISServerUri(server));
                    // The node address is blanked, and entries are identified by service name,
                    // alias and node name instead.
                    jsonObj.put("addr","");
                    jsonObj.put("name",serviceName);
                    jsonObj.put("aliasName",info.getAliasName());
                    jsonObj.put("nodeName",info.getNodeName());
                    actionStatus.add(MapUtil.of("result",jsonObj));
                } finally {
                    // 节点无应答时不计入结果
                    latch.countDown();
                }
            }));
        }
        latch.await();
        return MapUtil.of("actionStatus",actionStatus);
    }

}
