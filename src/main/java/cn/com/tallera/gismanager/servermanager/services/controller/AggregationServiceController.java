/*
 * Exposes REST endpoints under /aggregation for managing aggregation service groups and their
 * sub-services across cluster nodes. Groups can be created, deleted and listed; sub-services can
 * be registered, paused, resumed and deleted; and group or sub-service info can be read. Each
 * handler forwards its request parameters to AggregationServiceImpl. Every endpoint that gets a
 * ClusterResponse turns a null response into BAD_REQUEST with a message, and otherwise passes it
 * to processClusterResponse inherited from BaseController. addservice returns the service's own
 * response entity, and the two read endpoints wrap their result with KqRespEntity.success.
 */
package cn.com.tallera.gismanager.servermanager.services.controller;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.gismanager.controller.BaseController;
import cn.com.tallera.gismanager.servermanager.aspect.LoginCheck;
import cn.com.tallera.gismanager.servermanager.model.ClusterResponse;
import cn.com.tallera.gismanager.servermanager.services.service.AggregationServiceImpl;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 聚合服务接口
 */
@RestController
@Api(tags = "aggregation")
@RequestMapping(value = "/aggregation", produces = "application/json")
public class AggregationServiceController extends BaseController {

    /**
     * The single service bean that performs all cluster work behind these endpoints.
     */
    @Autowired
    AggregationServiceImpl kqAggregationService;

    /**
     * 删除服务组以及所有子服务
     *
     * @param serviceGroupName   服务组名称
     * @param nodeAliases 节点名称
     */
    @LoginCheck
    @DeleteMapping(value = "/deleteservicegroup")
    @ApiOperation(value = "删除聚合服务组")
    public KqRespEntity<String> deleteservicegroup(@RequestParam String serviceGroupName,
                                                   @RequestParam(required = false) List<String> nodeAliases) {
        // nodeAliases is optional and is handed over as-is, so the service decides what an absent
        // list means. A null result is reported as BAD_REQUEST, naming an invalid node or
        // group_guid.
        ClusterResponse<Boolean> response = kqAggregationService.deleteservicegroup(serviceGroupName, nodeAliases);
        if (response == null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "无效节点或无效 group_guid");
        }
        return processClusterResponse(response);
    }


    /**
     * 获取 聚合服务组/子服务 信息
     *
     * @param servicegroup 服务组名称
     * @param service_guid 服务唯一编号
     * @param nodes        需要访问的节点，为空时访问全部节点
     */
    @LoginCheck
    @GetMapping(value = "/{servicegroup}/getinfo")
    @ApiOperation(value = "获取 服务组/服务 信息")
    public KqRespEntity<Map<String, JSONObject>> getinfo(@PathVariable("servicegroup") String servicegroup, String service_guid, @RequestParam(required = false) List<String> nodes) {
        // service_guid has no annotation, so Spring binds it as an optional request parameter of
        // the same name. The per-node info map is wrapped as success without any null check.
        return KqRespEntity.success(kqAggregationService.getInfo(servicegroup, service_guid, nodes));
    }

    /**
     * 注册（子）服务
     *
     * @param servicegroup 服务组名称
     * @param service_url  服务地址
     * @param aliasname    服务别名
     * @param description  服务描述
     */
    @LoginCheck
    @PostMapping(value = "/{servicegroup}/addservice")
    @ApiOperation(value = "注册（子）服务")
    public KqRespEntity<String> addservice(@PathVariable("servicegroup") String servicegroup,
                                           @RequestParam String service_url,
                                           @RequestParam(required = false) String aliasname,
                                           @RequestParam(required = false) String description,
                                           @RequestParam(required = false) String metersperdegree,
                                           @RequestParam(required = false,value = "service_token") String serviceToken ) {

        // Unlike the other mutating endpoints, the service builds the response entity itself, so
        // there is no null check here. The request parameter service_token is mapped onto
        // serviceToken, and metersperdegree is passed on as a string.
        return kqAggregationService.addservice(servicegroup, service_url, aliasname, description,metersperdegree,serviceToken);
    }

    /**
     * 停止（子）服务
     *
     * @param servicegroup 服务组名称
     * @param service_guid 子服务 guid
     */
    @LoginCheck
    @PostMapping(value = "/{servicegroup}/pauseservice")
    @ApiOperation(value = "停止（子）服务")
    public KqRespEntity<String> pauseservice(@PathVariable("servicegroup") String servicegroup,
                                             @RequestParam String service_guid,
                                             @RequestParam(required = false) String[] nodes) {
        // nodes arrives as an optional array, and a null response is answered the same way as in
        // the other sub-service operations.
        ClusterResponse<Boolean> response = kqAggregationService.pauseservice(servicegroup, service_guid, nodes);
        if (response == null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "无效节点或无效servicegroup");
        }
        return processClusterResponse(response);
    }

    /**
     * 恢复（子）服务
     *
     * @param servicegroup 服务组名称
     * @param service_guid 子服务 guid
     */
    @LoginCheck
    @PostMapping(value = "/{servicegroup}/resumeservice")
    @ApiOperation(value = "恢复（子）服务")
    public KqRespEntity<String> resumeservice(@PathVariable("servicegroup") String servicegroup,
                                              @RequestParam String service_guid,
                                              @RequestParam(required = false) String[] nodes) {

        // Same flow as pauseservice: forward the group, guid and optional nodes, then map a null
        // response to BAD_REQUEST.
        ClusterResponse<Boolean> response = kqAggregationService.resumeservice(servicegroup, service_guid, nodes);
        if (response == null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "无效节点或无效servicegroup");
        }
        return processClusterResponse(response);

    }

    /**
     * 删除（子）服务
     *
     * @param servicegroup 服务组名称
     * @param service_guid 子服务 guid
     */
    @LoginCheck
    @DeleteMapping(value = "/{servicegroup}/deleteservice")
    @ApiOperation(value = "删除（子）服务")
    public KqRespEntity<String> deleteservice(@PathVariable("servicegroup") String servicegroup,
                                              @RequestParam String service_guid,
                                              String[] nodes) {
        // nodes has no @RequestParam, yet Spring still binds it from request parameters as an
        // optional array; a null response becomes BAD_REQUEST.
        ClusterResponse<Boolean> response = kqAggregationService.deleteservice(servicegroup, service_guid, nodes);
        if (response == null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "无效节点或无效servicegroup");
        }
        return processClusterResponse(response);
    }


    /**
     * 获取聚合服务组列表
     */
    @GetMapping(value = "/getservicegrouplist")
    @ApiOperation(value = "获取聚合服务组列表")
    KqRespEntity<List<AggrServiceInfo>> getservicegrouplist(String nodeAliases) {
        // nodeAliases here is a single optional string rather than a list and is passed to the
        // service unparsed. The returned list is wrapped as success.
        return KqRespEntity.success(kqAggregationService.getServiceGroupList(nodeAliases));
    }





    /**
     * 创建聚合服务组
     */
    @PostMapping(value = "/addservicegroup")
    @ApiOperation(value = "创建聚合服务组")
    @LoginCheck
    public KqRespEntity<String> addservicegroup(KqServiceDeployParams params, @RequestParam(required = false) List<String> nodeAliases, @RequestParam(required = false) List<String> serviceTags) {
        // Spring fills KqServiceDeployParams from request parameters by data binding, and
        // nodeAliases and serviceTags are optional lists. A null response is taken to mean an
        // invalid node.
        ClusterResponse<String> response = kqAggregationService.addservicegroup(params, nodeAliases, serviceTags);
        if (response == null) {
            return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, "无效节点");
        }
        return processClusterResponse(response);
    }


}
