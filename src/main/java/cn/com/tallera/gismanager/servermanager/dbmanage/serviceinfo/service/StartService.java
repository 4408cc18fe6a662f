/*
 * Starts a published service on a GIS server node and records the result locally. apply calls the
 * node's start through CommonUtil.call, prefixes any error message with the start-failure code,
 * then reads the service's info back from the node and, only when a stored record exists and no
 * error message came back, marks that record running and enabled.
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

/**
 * 启动服务
 *
 */
@Service
public class StartService implements BiFunction<String, String, KqGisServiceRespEntity<Boolean>> {
    private static final Logger log = LoggerFactory.getLogger(StartService.class);

    @Autowired
    IGISService gisService;
    @Autowired
    ServiceInfoService serviceInfoService;

    @Override
    public KqGisServiceRespEntity<Boolean> apply(String serviceName, String nodeUrl) {
        URI uri = CommonUtil.getGISServerUri(nodeUrl);

        log.info("### begin startService for [ {} ] in [ {} ]", serviceName, nodeUrl);
        KqGisServiceRespEntity<Boolean> result = CommonUtil.call(() -> gisService.start(serviceName, uri));
        if (StrUtil.isNotBlank(result.getMessage())) {
            result.setMessage(StrUtil.format("startService error[{}]: {}", KqRespCode.SERVICE_START_FAILED.getCode(), result.getMessage()));
        }

        // Fetched even when the start reported an error, though it is used only on success.
        BaseServiceInfo info = gisService.getByName(serviceName, uri);
        ServiceInfoEntity entity = serviceInfoService.getBy(serviceName, nodeUrl);

        // 启动失败或没有记录时不改记录
        if (entity != null && StrUtil.isBlank(result.getMessage())) {
            entity.setServiceStatus("running").setEnabled(true);
            // Replaces the stored property JSON wholesale with the node's info serialized by
            // fastjson.
            entity.setProperty(JSON.toJSONString(info));

            serviceInfoService.updateById(entity);
        }
        // Returns the remote result; whether the record was updated is not reported.
        return result;
    }
}
