/*
 * Exposes POST /services/sync under the same base path as ServerMappingController. It forwards the
 * optional node aliases, owner login name and token to ClusterServiceImpl.autoRegisterExistService
 * and answers with the fixed SUCCESS response.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@Api(tags = "ServerManager")
@RequestMapping(value = "/services", produces = MediaType.APPLICATION_JSON_VALUE)
public class ServerSyncServicesController {

    @Autowired
    ClusterServiceImpl clusterService;

    @PostMapping("/sync")
    @ApiOperation(value = "同步服务数据")
    public KqRespEntity synchronizeServices(@RequestParam(required = false) List<String> nodeAliases,
            @RequestParam(required = false) String ownerLoginName,
            @RequestParam(required = false) String uaToken) {
        // Absent parameters are passed as null. Unlike ServerMappingController, this handler does
        // not take the token from the request thread-local, so a caller that needs one must send
        // it explicitly.
        clusterService.autoRegisterExistService(nodeAliases,ownerLoginName,uaToken);
        return KqRespEntity.SUCCESS;
    }
}
