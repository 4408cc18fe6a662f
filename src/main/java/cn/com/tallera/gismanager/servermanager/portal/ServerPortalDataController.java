/*
 * Serves two portal endpoints over HTTP GET: one fetches a layer's metadata from a remote map
 * service and returns it, and the other probes a list of proxy URIs and reports a health status
 * for each. For layer data, serviceType picks the request form: plain JSON via f=json, a big-data
 * catalog lookup whose host comes from the stored third-party service record, or an OGC
 * GetCapabilities request paired with the MapServer JSON. The caller's ua_token from the
 * per-request thread data is appended to every non-big-data request. For health checks, the
 * service name parsed from each URI selects a stored service record, which decides whether the
 * probe goes to the configured big-data host or to the first requestable GIS node. kqRegularURLGET
 * is the shared helper that turns a JSON GET response into a map.
 */
package cn.com.tallera.gismanager.servermanager.portal;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.dto.ServiceInfoParam;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.entity.ServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.serviceinfo.service.ServiceInfoService;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.entity.TpServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.service.TpServiceInfoService;
import cn.com.tallera.gismanager.servermanager.services.service.GISManagerService;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = {"Data"})
@RequestMapping(value = "/", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServerPortalDataController {
    private static final Logger log = LoggerFactory.getLogger(ServerPortalDataController.class);


    // Host prefix for big-data health checks, taken from BIG_DATA_SERVER; it defaults to an empty
    // string, in which case the probed URL is just the URI path.
    @Value("${BIG_DATA_SERVER:}")
    private String bigDataHost;


    @Autowired
    TpServiceInfoService tpServiceInfoService;
    @Autowired
    KqHttpClient kqHttpClient;

    @Autowired
    GISManagerService gisManagerService;
    @Autowired
    ServiceInfoService infoBaseService;

    // Returns the fetched metadata on success; every other path (rejected URL, non-200 status,
    // blank body, empty parsed map or a caught network exception) falls through to the single
    // BAD_REQUEST response at the end.
    @GetMapping("/portal-data/layerdata")
    @ApiOperation("图层解析数据")
    public KqRespEntity getLayerData(@RequestParam("url") String url,@RequestParam("serviceType")String  serviceType) {
        try {
            KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();
            // A null token becomes an empty string, so the appended parameter is then ua_token=
            // with no value.
            String uaToken = Optional.ofNullable(kqThreadData.getUaToken()).orElse("");
            // 除大数据 (地址取自数据库) 外, 只请求网关上的地址, 调用者的 ua_token 不发往别处
            if (!"bigData".equals(serviceType) && !StrUtil.startWithAny(url, CommonUtil.getGatewayUrl(false) + "/",
                    CommonUtil.getGatewayUrlByInner(false) + "/")) {
                return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "The url is not an address of the gateway");
            }

            // These types expect a JSON body that parses to a map; an empty map, which
            // kqRegularURLGET returns on any failure, is not treated as success.
            if ("kqmapping".equals(serviceType) || "OTHER".equals(serviceType)) {
                // The separator is chosen so f=json joins any existing query string; either way
                // the URL then has a query, which is why ua_token is always joined with an
                // ampersand.
                if(url.contains("?")){
                    url = url+"&f=json";
                }else{
                    url = url+"?f=json";
                }
                url += "&ua_token=" + uaToken;
                Map<String, Object> startMap = kqRegularURLGET(url);
                if(MapUtil.isNotEmpty(startMap)){
                    return KqRespEntity.success(startMap);
                }
            } else if ("bigData".equals(serviceType)) {
                //从数据库中取地址
                TpServiceInfoEntity kqTpServiceInfo = tpServiceInfoService.getByProxyUrl(url);
                String bigdataurl = kqTpServiceInfo.getServiceUrl();
                String[] urlDatas = bigdataurl.split("/");
                String urlhttp = urlDatas[0];
                String urlip = urlDatas[2];
                String[] urlDatas2 = bigdataurl.split("=");
                String urllayers = urlDatas2[1];
                String urlgetXml = urlhttp + "//" + urlip + "/bigdata/api/catalog/layer/metainfo?layerId=" + urllayers;
                HttpResponse response = null;

                try {
                    response = kqHttpClient.get(urlgetXml);
                    // Only a 200 status with a non-blank body is returned, and it is passed back
                    // as the raw string rather than a parsed map.
                    if (response.getStatus() == HttpStatus.OK.value()) {
                        String serviceData = response.body();
                        if(StringUtils.isNotBlank(serviceData)){
                            return KqRespEntity.success(serviceData);
                        }
                    }
                } catch (Exception e) {
                    log.error("网络请求异常", e);
                }

            } else if ("arcmapping".equals(serviceType)) {

                //json获取
                if(url.contains("?")){
                    url = url+"&f=json";
                }else{
                    url = url+"?f=json";
                }
                url += "&ua_token=" + uaToken;
                HttpResponse response = null;
                try {
                    response = kqHttpClient.get(url);
                    // The arcmapping body is returned as raw response text on any 200 status,
                    // without checking that it is non-empty.
                    if (response.getStatus() == HttpStatus.OK.value()) {
                        return KqRespEntity.success(response.body());
                    }
                } catch (Exception e) {
                    log.error("网络请求异常", e);
                }
            } else {

                //xml解析
                if (url.contains("?")) {
                    // Any other serviceType becomes the OGC SERVICE value, e.g. WMS gives
                    // ?REQUEST=GetCapabilities&SERVICE=WMS followed by the token.
                    url = url + "&REQUEST=GetCapabilities&SERVICE=" + serviceType;
                } else {
                    url = url + "?REQUEST=GetCapabilities&SERVICE=" + serviceType;
                }
                url += "&ua_token=" + uaToken;
                HttpResponse response = null;
                try {
                    response = kqHttpClient.get(url);
                    if (response.getStatus() == HttpStatus.OK.value()) {
                        String serviceData = response.body();
                        if(StringUtils.isNotEmpty(serviceData)){

                            // The response pairs the raw capabilities text under OGCXML with the
                            // service's JSON description under KQXML, which is an empty string
                            // when that JSON request fails or yields nothing.
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("KQXML", null);

                            //强制url为SERVICE_NAME/MapServer
                            String[] kqurls = url.split("MapServer");
                            String kqURL = kqurls[0] + "MapServer";
                            kqURL = kqURL + "?f=json";
                            kqURL += "&ua_token=" + uaToken;
                            Map<String, Object> startMap = kqRegularURLGET(kqURL);
                            if(MapUtil.isNotEmpty(startMap)){
                                map.put("KQXML", startMap);
                            }else{
                                map.put("KQXML", "");
                            }

                            map.put("OGCXML", serviceData);
                            return KqRespEntity.success(map);

                        }
                    }
                } catch (Exception e) {
                    log.error("网络请求异常", e);
                }
            }
        } finally {
        }
        return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "Failed to get the object of ServiceContext");
    }

    // Performs a GET and parses a 200 non-empty JSON body into a HashMap; a non-200 status, an
    // empty body or any exception from the request or the parsing yields an empty map, never null,
    // so callers need only an emptiness check.
    public Map<String, Object> kqRegularURLGET(String serviceUrl) {
        Map<String, Object> rs = new HashMap<>();
        try {
            HttpResponse response = kqHttpClient.get(serviceUrl);
            if (response.getStatus() == HttpStatus.OK.value()) {
                String serviceData = response.body();
                if(StringUtils.isNotEmpty(serviceData)){
                    rs = JSONUtil.toBean(serviceData, HashMap.class);
                }
            }
        } catch (Exception e) {
        }
        return rs;
    }


    // Each input URI yields exactly one result map, added in input order, holding the URI and a
    // status, plus a message for every non-zero status.
    @GetMapping("/services/checkServiceHealth")
    @ApiOperation(value = "校验所给的服务地址状态(status=0为健康；1为不健康；-1为服务不存在；2:服务地址不符合规范)")
    @ApiImplicitParam(name = "checkHealthUris", value = "服务地址uri，多个以逗号隔开(例：/{serviceName}-proxy/rest/services/{serviceName}/map)", required = true, dataType = "String", paramType = "query")
    public KqRespEntityAdapterToStandard<KqRespEntity<List<Map<String,Object>>>> checkServiceHealth(@RequestParam("checkHealthUris") String[] checkHealthUris){
        List<Map<String,Object>> result = new ArrayList<>();
        Arrays.stream(checkHealthUris).forEach(checkHealthUri -> {
            Map<String,Object> map = new HashMap<>();
            map.put("checkHealthUri", checkHealthUri);

            // Only path-style URIs are accepted, since a host is prepended to the URI below.
            if(checkHealthUri.startsWith("http://") || checkHealthUri.startsWith("https://")){
                map.put("status", 2);
                map.put("message", String.format("checkHealthUri:[%s] cannot startsWith 'http://ip:port' or 'https://ip:port'", checkHealthUri));
                result.add(map);
                return;
            }



            // A leading slash is ensured so that host plus URI joins cleanly, e.g. a-proxy/rest
            // becomes /a-proxy/rest.
            checkHealthUri = checkHealthUri.startsWith("/") ? checkHealthUri : "/" + checkHealthUri;
            log.info("original uri [{}]", checkHealthUri);

            //从proxy中获取serviceName
            String serviceName =CommonUtil.getServiceNameFromProxyUri(checkHealthUri);
            if(StringUtils.isBlank(serviceName)){
                map.put("status", 2);
                map.put("message", String.format("checkHealthUri:[%s] cannot get serviceName", checkHealthUri));
                result.add(map);
                return;
            }

            boolean isExist = false;
            String host = "";
            ServiceInfoParam param = new ServiceInfoParam().setServiceName(serviceName);
            // Only the first matching record's serviceType is consulted, so duplicate service
            // names resolve by list order.
            List<ServiceInfoEntity> services = infoBaseService.getBy(param);
            if(CollUtil.isNotEmpty(services)){
                isExist = true;
                String serviceType = services.get(0).getServiceType();
                if("dataflow".equals(serviceType) || "geocoding".equals(serviceType)){
                    //大数据需要去掉上下文路径加/bigdata的前缀
                    host = bigDataHost;
                    // replaceFirst treats its first argument as a regular expression and removes
                    // only the first match.
                    checkHealthUri = checkHealthUri.replaceFirst(GlobalConstants.GIS_SERVER_CONTEXT_PATH + "/bigdata", "");
                }else{
                    //取gis集群可以访问节点，以第一台为校验节点
                    List<String> nodes = gisManagerService.getCanRequestedServiceNodes(serviceName);
                    // With no requestable node the URI is reported unhealthy (status 1) and no
                    // request is sent.
                    if(CollUtil.isEmpty(nodes)){
                        map.put("status", 1);
                        map.put("message", "There are no available nodes for the service.");
                        result.add(map);
                        return;
                    }
                    host = nodes.get(0);
                }
            }

            if(isExist){
                String finalUrl = host + checkHealthUri;
                log.info("final url [{}]", finalUrl);
                HttpResponse httpResponse = kqHttpClient.get(finalUrl);
                // Healthy means exactly a 200 status from one GET; any other status is echoed back
                // in the message.
                if(httpResponse.getStatus() == HttpStatus.OK.value()){
                    map.put("status", 0);
                }else {
                    map.put("status", 1);
                    map.put("message", String.format("checkHealthUri responseStatus is [%s]", httpResponse.getStatus()));
                }
            }else{
                // A service name with no stored record is reported as nonexistent without any
                // request being made.
                map.put("status", -1);
                map.put("message", String.format("serviceName[%s] does not exist in the checkHealthUri.", serviceName));
            }

            result.add(map);
        });
        return KqRespEntityAdapterToStandard.success(result);
    }
}
