/*
 * Deletes a published service from a GIS server node and then clears its local traces. apply calls
 * the node's delete through CommonUtil.call, prefixes any returned error message with the
 * delete-failure code, removes the stored record through ServiceInfoService.removeBy, deletes the
 * service's thumbnail image and returns the remote result.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除服务
 *
 */
@Service
public class DeleteService implements BiFunction<String, String, KqGisServiceRespEntity<Boolean>> {
    private static final Logger log = LoggerFactory.getLogger(DeleteService.class);

    @Autowired
    IGISService gisService;
    @Autowired
    ServiceInfoService serviceInfoService;

    @Override
    public KqGisServiceRespEntity<Boolean> apply(String serviceName, String nodeUrl) {
        ServiceInfoEntity serviceInfo = serviceInfoService.getBy(serviceName, nodeUrl);
        String serviceType = serviceInfo == null ? null : serviceInfo.getServiceType();
        URI uri = CommonUtil.getGISServerUri(nodeUrl);

        log.info("### begin deleteService for [ {} ] in [ {} ]", serviceName, nodeUrl);
        KqGisServiceRespEntity<Boolean> result = CommonUtil.call(() -> gisService.delete(serviceName, uri));
        if (StrUtil.isNotBlank(result.getMessage())) {
            result.setMessage(StrUtil.format("deleteService error[{}]: {}", KqRespCode.SERVICE_DELETE_FAILED.getCode(), result.getMessage()));
        }

        // Runs whether or not the remote delete reported an error, and with a blank nodeUrl it
        // removes the name's records on every node.
        serviceInfoService.removeBy(serviceName, nodeUrl);
        // 将图片删除
        String path = CommonUtil.toNativePath(CommonUtil.currentDir(this.getClass()), "/thumbs/" + serviceName + ".png");
        FileUtil.del(Paths.get(path));
        return result;
    }
}
