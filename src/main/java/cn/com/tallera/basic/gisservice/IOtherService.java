/*
 * Declares a second Feign client on the same gis-service name, kept apart by its own contextId,
 * for node-level calls that are not about a single service. Methods with a URI argument go to that
 * node. The scale import and export take no URI, so the caller does not choose their node.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.config.CustomFeignClientConfig;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * GIS 节点的其他接口: 版本、注册地址、网关连通性、比例尺文件.
 */
@FeignClient(name = "gis-service", contextId = "otherService", path = GlobalConstants.GIS_SERVER_CONTEXT_PATH,
        configuration = CustomFeignClientConfig.class)
public interface IOtherService {

    /**
     * Reads the version of the node given by uri.
     */
    @GetMapping("/manager/version")
    KqServerVersion getVersion(URI uri);

    /**
     * 节点自己的地址 (注册到 Consul 的主机与端口).
     */
    @GetMapping("/manager/regaddress")
    KqServerInfo getRegAddress(URI uri);

    /**
     * 节点能否访问网关 (网关的 /mnt/health 是否应答).
     */
    @GetMapping("/manager/gateway/exist")
    boolean exist(@RequestParam("gatewayUrl") String gatewayUrl, URI uri);

    /**
     * 导入比例尺文件, 返回其中的比例尺设置.
     */
    @PostMapping(value = "/manager/scales/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    JSONObject importScaleConfig(@RequestPart("dataFile") MultipartFile dataFile);

    /**
     * 生成比例尺文件, 返回其在节点上的路径 (相对于 /kqgis/).
     */
    @PostMapping("/manager/scales/export")
    String exportScaleConfig(@RequestBody KqScaleModel scaleModel);

}
