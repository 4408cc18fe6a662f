/*
 * Exposes HTTP endpoints for registering GIS server nodes, looking up registration info by file
 * path, syncing existing services and reading the big-data service URL. Each endpoint does no work
 * of its own: it passes its request parameters to ClusterServiceImpl or BigDataServiceImpl and
 * wraps the result in a success response. Class-level @Validated makes Spring check constraint
 * annotations on method parameters, such as @KqNotBlank on filePath, before the method body runs.
 * The registration and lite auto-registration endpoints carry @RootUserCheck.
 */
package cn.com.tallera.gismanager.servermanager.cluster.controller;

import cn.com.tallera.common.anno.constraint.KqNotBlank;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.gismanager.servermanager.aspect.RootUserCheck;
import cn.com.tallera.gismanager.servermanager.cluster.service.ClusterServiceImpl;
import cn.com.tallera.gismanager.servermanager.services.service.BigDataServiceImpl;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 注册agent
 *
 */
@Validated
@RestController
@Api(tags = "ServerManager")
@RequestMapping(value = "/", produces = MediaType.APPLICATION_JSON_VALUE)
public class ClusterController {

    @Autowired
    ClusterServiceImpl clusterService;

    @Autowired
    BigDataServiceImpl bigDataServiceImpl;

    /**
     * The URL comes from bigDataServiceImpl.getWebSocketUrl() and is wrapped by
     * KqRespEntityAdapterToStandard. That makes its response type differ from the other endpoints
     * here, which return KqRespEntity directly.
     */
    @GetMapping(value = "/getbigdataurl")
    @ApiOperation(value = "获取大数据服务的ip和端口")
    public KqRespEntityAdapterToStandard<KqRespEntity<String>> getBigdataUrl() {
        return KqRespEntityAdapterToStandard.success(bigDataServiceImpl.getWebSocketUrl());

    }

    /**
     * 自动注册轻量版的GIS服务节点
     */
    @RootUserCheck
    @ApiOperation(value = "自动注册轻量化GIS服务节点")
    @GetMapping(value = "/services/nodes/lite/autoregister")
    public KqRespEntity<Boolean> autoRegisterAgentService(){
        // The Boolean from autoRegisterGISNodeForLite is returned as the response data, so a false
        // result still travels in a success response.
        return KqRespEntity.success(clusterService.autoRegisterGISNodeForLite());
    }

    /**
     * 服务器注册，仅限GIS服务器的注册
     */
    @RootUserCheck
    @ApiOperation(value = "注册gis服务集群节点")
    @PostMapping(value = "/services/nodes/register")
    public KqRespEntity<Boolean> registerAgentService(@RequestParam @ApiParam(value = "服务别名") String serviceAlias,
                                                      @RequestParam @ApiParam(value = "ip地址") String ipAddress,
                                                      @RequestParam @ApiParam(value = "端口号") int port,
                                                      @RequestParam(defaultValue = "false") @ApiParam(value = "是否自动注册已存在的服务") boolean autoReg,
                                                      @RequestParam(required = false, defaultValue = "root") @ApiParam(value = "服务所有者") String ownerLoginName,
                                                      @RequestParam(required = false, value = "tags") @ApiParam(value = "标签列表，以‘tag1,tag2’的形式传参") String[] tags,
                                                      @RequestParam(required = false) @ApiParam(value = "服务类型名称") String serverTypeId,
                                                      @RequestParam(defaultValue = "false") @ApiParam(value = "是否在节点已存在的情况下强制注册") boolean isForceReg){
        // isForceReg is passed before serverTypeId, the reverse of their order in this method's
        // signature. A tags value such as "tag1,tag2" binds to a two-element array, and tags is
        // null when omitted. Unset flags default to false and ownerLoginName defaults to "root".
        clusterService.registerGisService(serviceAlias, ipAddress, port, autoReg, ownerLoginName, tags, isForceReg, serverTypeId);
        // True is reached only when registerGisService returns without throwing, so the response
        // always carries true.
        return KqRespEntity.success(true);
    }

    /**
     * 判断路径在集群节点是否存在
     */
    @GetMapping(value = "/nodes/infoByPath")
    @ApiOperation(value = "路径在集群节点是否存在")
    public KqRespEntity<List<JSONObject>> getServiceRegInfoByPath(@RequestParam @ApiParam(value = "路径") @KqNotBlank String filePath){
        // A blank filePath fails validation before the service is called, and each matching
        // registration comes back as one JSONObject in the list.
        return KqRespEntity.success(clusterService.getServiceRegInfoByPath(filePath));
    }

    /**
     * All three parameters are optional, so autoRegisterExistService may receive null for any of
     * them; the endpoint returns no body.
     */
    @PostMapping(value = "/sync")
    public void synchronizeServices(@RequestParam(required = false) List<String> nodeAliases, @RequestParam(required = false) String ownerLoginName, @RequestParam(required = false) String uaToken){
        clusterService.autoRegisterExistService(nodeAliases, ownerLoginName, uaToken);
    }
}
