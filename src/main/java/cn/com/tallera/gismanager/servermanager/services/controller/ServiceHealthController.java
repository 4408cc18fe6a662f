/*
 * Exposes a single GET endpoint, /servicesCheckHealth, that forwards an optional service name to
 * ServiceHealthServiceImpl and wraps the returned list of maps in a success response.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.services.service.ServiceHealthServiceImpl;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务健康度检测
 *
 */
@Validated
@RestController
@Api(tags = { "GisManager" })
@RequestMapping(value = "/", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServiceHealthController {

    @Autowired
    ServiceHealthServiceImpl serviceHealthService;

    // serviceName may be absent, in which case null is forwarded; unlike the other service
    // controllers, this one neither carries LoginCheck nor extends BaseController.
    @GetMapping("/servicesCheckHealth")
    public KqRespEntity<List<Map<String, Object>>> servicesCheckHealth(@RequestParam(value = "serviceName", required = false) String serviceName) {
        return KqRespEntity.success(serviceHealthService.servicesCheckHealth(serviceName));
    }
}
