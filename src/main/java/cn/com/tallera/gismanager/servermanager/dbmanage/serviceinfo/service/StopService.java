/*
 * Stops a named GIS service on one node and records the outcome in the local service table. The
 * node URL is turned into a URI, the stop call's result is wrapped by CommonUtil.call, and any
 * message it carries is prefixed with the stop-failure code. The service's info is then read back
 * from the node and stored, as JSON, on the matching ServiceInfoEntity, which is marked stopped
 * and disabled. The local record is updated even when the stop returned a message.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StopService implements BiFunction<String, String, KqGisServiceRespEntity<Boolean>> {
    private static final Logger log = LoggerFactory.getLogger(StopService.class);

    @Autowired
    IGISService gisService;

    @Autowired
    ServiceInfoService serviceInfoService;

    @Override
    public KqGisServiceRespEntity<Boolean> apply(String serviceName, String nodeUrl) {
        URI uri = CommonUtil.getGISServerUri(nodeUrl);

        log.info("### begin stopService for [ {} ] in [ {} ]", serviceName, nodeUrl);
        KqGisServiceRespEntity<Boolean> result = CommonUtil.call(()-> gisService.stop(serviceName, uri));
        // A non-blank message counts as an error and is wrapped with the stop-failure code; a
        // blank one is left as is.
        if (StrUtil.isNotBlank(result.getMessage())) {
            result.setMessage(StrUtil.format("stopService error[{}]: {}", KqRespCode.SERVICE_STOP_FAILED.getCode(), result.getMessage()));
        }

        // Info is read after the stop attempt, so the stored property shows the node's state at
        // that point.
        BaseServiceInfo info= gisService.getByName(serviceName,uri);
        ServiceInfoEntity entity = serviceInfoService.getBy(serviceName, nodeUrl);
        entity
           .setServiceStatus("stopped")
           .setEnabled(false);
        // The property column holds the whole service info serialized to a JSON string.
        entity.setProperty(JSON.toJSONString(info));

        serviceInfoService.updateById(entity);
        return result;
    }
}
