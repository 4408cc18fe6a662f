/*
 * Declares the gis-service endpoints for service groups and their sub-services as a Feign client
 * built with CustomFeignClientConfig. Every method ends in URI.... A call with no URI, an empty
 * array, NONE_URI or only nulls goes to a load-balanced node, while the first other URI sends it
 * straight to that node. Bodies are decoded by GisServiceDecoder, and non-2xx answers arrive as
 * KqException.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;

import java.net.URI;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;

/**
 * GIS 节点上的聚合服务 (服务组) 及其子服务.
 */
@FeignClient(name = "gis-service", contextId = "aggrService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IAggrService {

    /**
     * Called with no arguments, the empty varargs array makes targetOf return an empty string, so
     * the list comes from a load-balanced node.
     */
    @GetMapping("/manager/aggrservices")
    List<AggrServiceInfo> get(URI... uris);

    /**
     * serviceGroup goes in the query string. A blank body decodes to null rather than to an empty
     * AggrServiceInfo.
     */
    @GetMapping("/manager/aggrservices/info")
    AggrServiceInfo getByName(@RequestParam("serviceGroup") String serviceGroup, URI... uris);

    /**
     * 新建服务组, 返回其 guid.
     */
    @PostMapping("/manager/aggrservices/add")
    String add(@RequestBody KqServiceDeployParams params,
               @RequestParam(value = "serviceTags", required = false) List<String> serviceTags, URI... uris);

    /**
     * 删除服务组; deleteSubServices 为 true 时连同其子服务.
     */
    @PostMapping(value = "/manager/aggrservices/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean delete(@RequestPart("guid") String guid, @RequestPart("serviceGroup") String serviceGroup,
                   @RequestPart("deleteSubServices") boolean deleteSubServices, URI... uris);

    /**
     * serviceGroup and serviceUrl are required query parameters, and the four optional ones are
     * left out when null. The deploy params travel as the JSON body alongside them.
     */
    @PostMapping("/manager/aggrservices/subservices/add")
    AggrServiceInfo addSubService(@RequestParam("serviceGroup") String serviceGroup,
                                  @RequestParam("serviceUrl") String serviceUrl,
                                  @RequestParam(value = "aliasName", required = false) String aliasName,
                                  @RequestParam(value = "description", required = false) String description,
                                  @RequestParam(value = "metersperdegree", required = false) String metersperdegree,
                                  @RequestParam(value = "serviceToken", required = false) String serviceToken,
                                  @RequestBody KqServiceDeployParams params, URI... uris);

    /**
     * The group and sub-service guid go in the query and the deploy params as JSON. The Boolean
     * result is read from the body and is null if the body is blank.
     */
    @PostMapping("/manager/aggrservices/subservices/start")
    Boolean startSubService(@RequestParam("serviceGroup") String serviceGroup, @RequestParam("serviceGuid") String serviceGuid,
                            @RequestBody KqServiceDeployParams params, URI... uris);

    /**
     * Same shape as startSubService; only the endpoint differs.
     */
    @PostMapping("/manager/aggrservices/subservices/stop")
    Boolean stopSubService(@RequestParam("serviceGroup") String serviceGroup, @RequestParam("serviceGuid") String serviceGuid,
                           @RequestBody KqServiceDeployParams params, URI... uris);

    /**
     * Unlike start and stop, deletion sends its two values as form fields and carries no deploy
     * params.
     */
    @PostMapping(value = "/manager/aggrservices/subservices/delete", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    Boolean deleteSubService(@RequestPart("serviceGroup") String serviceGroup, @RequestPart("serviceGuid") String serviceGuid,
                             URI... uris);

}
