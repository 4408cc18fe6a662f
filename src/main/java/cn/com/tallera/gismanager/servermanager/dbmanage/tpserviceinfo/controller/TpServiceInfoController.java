/*
 * REST endpoints under /third/service for registering, checking and removing third-party services
 * behind the gateway. Each handler delegates to TpServiceInfoService, and getService hands the
 * inherited BaseEditController that same service. Registration answers with the gateway proxy URL,
 * and that URL is the key the lookup and removal endpoints take.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.controller;

import cn.com.tallera.gismanager.servermanager.dbmanage.controller.BaseEditController;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.entity.TpServiceInfoEntity;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.service.TpServiceInfoService;
import cn.hutool.core.map.MapUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "TPServiceInfo")
@RequestMapping(name = "tpServiceInfo", value = "/third/service")
public class TpServiceInfoController extends BaseEditController<TpServiceInfoEntity> {

    @Autowired
    TpServiceInfoService tpServiceInfoService;

    @Override
    public IService<TpServiceInfoEntity> getService() {
        return tpServiceInfoService;
    }

    @GetMapping("/getBigDataByProxyUrl/{proxyUrl}")
    public TpServiceInfoEntity getBigDataByProxyUrl(@PathVariable String proxyUrl) {
        return tpServiceInfoService.getByProxyUrl(proxyUrl);
    }

    @GetMapping("/removeByProxyUrl/{proxyUrl}")
    public Boolean removeByProxyUrl(@PathVariable String proxyUrl) {
         QueryWrapper<TpServiceInfoEntity> wrapper = new QueryWrapper<>();
         wrapper.eq("proxy_url", proxyUrl);
        return tpServiceInfoService.remove(wrapper);
    }

    @PostMapping("/service/register")
    @ApiOperation(value = "服务注册")
    public Map<String, Object> register(
            @ApiParam(value = "服务url") @RequestParam String serviceUrl,
            @ApiParam(value = "服务名") @RequestParam String serviceName,
            @ApiParam(value = "服务别名") @RequestParam String serviceAlias,
            @ApiParam(value = "健康检查url") @RequestParam String checkUrl,
            @ApiParam(value = "是否进行健康检查") @RequestParam(defaultValue = "true") boolean healthCheckFlag,
            @RequestParam(required = false, defaultValue = "functionService") String proxyType) {
        boolean isHttps = serviceUrl.contains("https://");
        return MapUtil.of("proxyUrl", tpServiceInfoService.register(serviceUrl, serviceName, serviceAlias, checkUrl, proxyType, isHttps, healthCheckFlag));
    }

    @GetMapping("/service/exists")
    @ApiOperation("服务检查注册是否已存在")
    public Boolean checkRegister(@ApiParam(value = "服务名") @RequestParam String serviceName) {
        return tpServiceInfoService.isExist(serviceName);
    }

    @PostMapping("/service/deregister")
    @ApiOperation(value = "服务注销")
    public Boolean deRegister(@ApiParam(value = "代理地址") @RequestParam String proxyUrl) {
        return tpServiceInfoService.deRegister(proxyUrl);
    }

}
