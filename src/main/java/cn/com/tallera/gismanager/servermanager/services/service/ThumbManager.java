/*
 * Creates or replaces a service's thumbnail on each node where the service is started, and returns
 * each node's result keyed by node URL in a ClusterResponse. Creation calls the nodes in parallel
 * on async tasks and waits on a latch; upload calls them one after another in the calling thread.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.hystrix.KqRunnableWrapper;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.thread.ThreadUtil;
import lombok.SneakyThrows;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ThumbManager {

    @Autowired
    GISManagerService gisManagerService;

    @Autowired
    IGISService gisService;

    @SneakyThrows
    public ClusterResponse<Boolean> createThumb(String serviceName) {
        // With no started nodes the latch count is zero, so await returns at once with an empty
        // result.
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);
        ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();
        CountDownLatch latch = new CountDownLatch(serverList.size());
        for (String server : serverList) {
            ThreadUtil.execAsync(KqRunnableWrapper.of(() -> {
                actionStatus.put(server, CommonUtil.call(() ->
                        gisService.createThumb(serviceName, CommonUtil.getGISServerUri(server))));
                latch.countDown();
            }));
        }
        latch.await();
        return new ClusterResponse<>(serverList, actionStatus);
    }

    @SneakyThrows
    public ClusterResponse<Boolean> thumbedit(String serviceName, MultipartFile thumbfile){
        // An empty node list or a missing file each fail with BAD_REQUEST before any node is
        // called.
        List<String> serverList = gisManagerService.getStartedServiceNodes(serviceName);
        if (CollUtil.isEmpty(serverList)){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "no node!");
        }
        if (thumbfile == null){
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "no file!");
        }
        ConcurrentHashMap<String, KqGisServiceRespEntity<Boolean>> actionStatus = new ConcurrentHashMap<>();
        // The same MultipartFile is passed to every node in turn, and each result is stored before
        // the next call.
        for (String server : serverList) {
            actionStatus.put(server, CommonUtil.call(() ->
                    gisService.updateThumb(serviceName, thumbfile,CommonUtil.getGISServerUri(server))));
        }
        return new ClusterResponse<>(serverList, actionStatus);
    }
}
