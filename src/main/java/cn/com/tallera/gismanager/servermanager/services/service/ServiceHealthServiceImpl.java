/*
 * Probes the health of each stored service record that matches a name and returns one result map
 * per record, sorted by service type. The probe path depends on the record: common services use
 * the manager health endpoint, aggregation services their getinfo endpoint, running non-common
 * services the service info query, and any other record the mnt health endpoint. Each probe is a
 * blocking GET against the record's node URL.
 */
package cn.com.tallera.gismanager.servermanager.services.service;

import cn.com.tallera.common.enums.KqGisServiceStateEnum;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.http.HttpResponse;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceHealthServiceImpl {

    @Autowired
    KqHttpClient kqHttpClient;

    @Autowired
    ServiceInfoService infoBaseService;


    /**
     * Records are checked one after another; the sort key is the string form of the type, so a
     * null type sorts as "null".
     */
    public List<Map<String, Object>> servicesCheckHealth(String serviceName) {
        List<ServiceInfoEntity> serviceInfoEntities = infoBaseService.getBy(serviceName);
        return serviceInfoEntities.stream()
                .map(this::checkService)
                .sorted(Comparator.comparing(m -> String.valueOf(m.get("serviceType"))))
                .collect(Collectors.toList());
    }

    private Map<String, Object> checkService(ServiceInfoEntity entity) {
        Map<String, Object> result = MapUtil.newHashMap();
        String checkUri = "/kqgis/mnt/health";
        String serviceType = entity.getServiceType();
        String name = entity.getName();
        String serviceStatus = entity.getServiceStatus();
        result.put("serviceName", name);
        result.put("serviceType", serviceType);
        // The common-service match ignores case, while the aggregation match below is
        // case-sensitive.
        boolean isCommonService = "CommonService".equalsIgnoreCase(serviceType);
        if (isCommonService) {// 如果是集合类服务
            checkUri = "/kqgis/manager/health";
        }
        boolean isAggrService = "AggrService".equals(serviceType);
        if (isAggrService) {
            checkUri = String.format("/kqgis/aggregation/manager/%s/getinfo", name);
        }

        // A running state overrides the earlier path for every type except common services,
        // aggregation services included.
        boolean isRunning = KqGisServiceStateEnum.Running.getStatus().equalsIgnoreCase(serviceStatus);
        if (isRunning && !isCommonService) {
            checkUri = String.format("/kqgis/manager/services/queryserviceinfo?serviceName=%s", name);
        }
        String nodeUrl = entity.getNodeUrl();
        // The node URL is joined directly to the path, so it must not end with a slash.
        String checkUrl = String.format("%s%s", nodeUrl, checkUri);
        HttpResponse httpResponse = kqHttpClient.get(checkUrl);
        int responseStatus = httpResponse.getStatus();
        String output = httpResponse.body();
        // The body is kept only for probes counted as failing: a 200 on a running service, or any
        // aggregation service, clears it. Example: a stopped service that answers 200 still keeps
        // its body.
        if ((responseStatus == 200 && isRunning) || isAggrService) {
            output = "";
        }
        Map<String, Object> checkMap = MapUtil.newHashMap();
        checkMap.put("host", nodeUrl);
        checkMap.put("status", serviceStatus);
        checkMap.put("checkUrl", checkUrl);
        checkMap.put("statusCode", responseStatus);
        checkMap.put("output", output);
        // checkResult is a one-element list holding this node's probe.
        result.put("checkResult", ListUtil.toList(checkMap));
        return result;
    }
}
