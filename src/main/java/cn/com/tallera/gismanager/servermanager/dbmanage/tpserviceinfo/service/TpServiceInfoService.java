/*
 * Registers third-party HTTP services in Consul behind the gateway and records each one as a
 * kq_tp_service_info row keyed by its gateway proxy URL. register validates the name, builds a
 * Consul service from the parsed URL and derives the proxy URL. It then replaces the row for that
 * URL, registers with Consul, and caches the URL's query string under the proxy URL. Because the
 * row is saved first, a failed save throws before Consul or the cache is touched. At startup the
 * stored rows are registered again. deRegister removes both the Consul entry and the row, and
 * isExist asks Consul by name.
 */
package cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.service;

import cn.com.tallera.common.cache.IKanqCacheFacade;
import cn.com.tallera.common.cache.anno.KqExpCacheEvict;
import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.KQServiceInfoParseUtil;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.dao.TpServiceInfoMapper;
import cn.com.tallera.gismanager.servermanager.dbmanage.tpserviceinfo.entity.TpServiceInfoEntity;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.ecwid.consul.v1.agent.model.NewService;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TpServiceInfoService extends ServiceImpl<TpServiceInfoMapper, TpServiceInfoEntity> {

    @Autowired
    KqConsulClient kqConsulClient;

    @Autowired
    IKanqCacheFacade kanqCacheFacade;

    @Value("${spring.cloud.consul.discovery.health-check-timeout:3s}")
    private String healthCheckTimeout;

    @Value("${spring.cloud.consul.discovery.health-check-interval:5s}")
    private String healthCheckInterval;

    @Value("${spring.cloud.consul.discovery.healthCheckCriticalTimeout:2m}")
    private String healthCheckCriticalTimeout;

    @PostConstruct
    private void preRegister() {
        List<TpServiceInfoEntity> list = this.list();
        if (CollUtil.isEmpty(list)) {
            return;
        }
        for (TpServiceInfoEntity info : list) {
            String serviceUrl = info.getServiceUrl();
            boolean isHttps = serviceUrl.contains("https://");
            try {
                this.register(serviceUrl, info.getServiceName(), info.getServiceAlias(), info.getCheckUrl(), info.getProxyType(), isHttps, true);
            } catch (Exception e) {
                log.info(info.getServiceName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * @param serviceUrl  服务链接
     * @param serviceName 服务名
     * @param checkUrl    健康检查url
     * @param proxyType   代理类型
     * @param isHttps     是否https
     */
    @SneakyThrows
    public String register(String serviceUrl, String serviceName, String serviceAlias, String checkUrl, String proxyType, boolean isHttps, boolean healthCheckFlag) {
        log.info("进入第三方服务注册流程");
        log.info("serviceUrl: {}, serviceName: {}, serviceAlias: {}, checkUrl: {}, proxyType: {}, isHttps: {}", serviceUrl, serviceName, serviceAlias, checkUrl, proxyType, isHttps);
        // This check runs before anything else, so a rejected name leaves the database, Consul and
        // cache untouched.
        if (CommonUtil.isContainChinese(serviceName)) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "服务名中不允许出现中文字符！");
        }
        Map<String, String> baseInfo = KQServiceInfoParseUtil.getBaseInfo(serviceUrl);
        String host = baseInfo.get("host");
        // Integer.valueOf throws NumberFormatException if the parsed port is missing or not
        // numeric. A port of -1 becomes the scheme default: an http URL with host H and no port
        // gets 80.
        int port = Integer.valueOf(baseInfo.get("port"));
        if (port == -1) {
            port = isHttps ? 443 : 80;
        }
        NewService newService = new NewService();
        newService.setName(String.format("%s%s", serviceName, "-proxy"));
        newService.setAddress((isHttps ? "https://" : "http://") + host);
        newService.setPort(port);
        // For serviceName roads, host H and port 80, the name is roads-proxy and the id is
        // roads-proxy-H.80, so the same service on another host or port gets a separate id.
        newService.setId(String.format("%s%s%s%s", serviceName, "-proxy", "-", host + "." + port));
        Map<String, String> metaMap = MapUtil.newHashMap();
        metaMap.put("service_type", "3rd-party");
        // A blank alias falls back to the service name, and a blank proxy type falls back to
        // functionService.
        metaMap.put("service_alias", StrUtil.isNotBlank(serviceAlias) ? serviceAlias : serviceName);
        metaMap.put("proxy_type", StrUtil.isNotBlank(proxyType) ? proxyType : "functionService");
        newService.setMeta(metaMap);
        List<String> tags = ListUtil.toList("3rd-party");
        // 添加secure=false标签，走明文
        if (!isHttps) {
            tags.add("secure=false");
        }
        newService.setTags(tags);
        newService.setEnableTagOverride(Boolean.TRUE);
        // 注册并获取gateway代理地址
        String gatewayUrl = CommonUtil.getGatewayUrl(true);
        // The proxy URL is the gateway URL, then /ext/, then name-proxy, then the parsed path. For
        // example, name roads with path /api/map gives <gateway>/ext/roads-proxy/api/map, and
        // deRegister later finds the Consul name from the segment containing -proxy.
        String resultUrl = String.format("%s/%s/%s-proxy%s", gatewayUrl, "ext", serviceName, baseInfo.get("path"));
        // 获得参数
        String param = new URL(serviceUrl).getQuery();
        param = StrUtil.isBlank(param) ? " " : param;
        // 健康检查url添加
        if (healthCheckFlag) {
            // With checks on, a blank checkUrl falls back to the service URL. With checks off,
            // Consul is pointed at the gateway's own /mnt/health endpoint, and that URL is also
            // what gets stored as checkUrl.
            checkUrl = StrUtil.isBlank(checkUrl) ? serviceUrl : checkUrl;
        } else {
            checkUrl = String.format("%s%s", CommonUtil.getGatewayUrl(true), "/mnt/health");
        }
        // 保存数据库
        boolean flag = this.save(serviceUrl, serviceName, serviceAlias, checkUrl, proxyType, resultUrl);
        if (!flag) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "register fail!");
        }
        // Consul registration happens only after the row is saved.
        kqConsulClient.registerService(newService, checkUrl, "30s", null, "0m", false);
        // The cache key is the third-party prefix, a dash and the proxy URL, and it holds the
        // original query string.
        kanqCacheFacade.set(GlobalConstants.SERVICES_3RD_PARTY_HASH_NAME + "-" + resultUrl, param);
        return resultUrl;
    }

    /**
     * 保存第三方服务注册信息
     */
    private boolean save(String serviceUrl, String serviceName, String serviceAlias, String checkUrl, String proxyType, String proxyUrl) {
        // Rows already holding this proxy URL are removed before the insert, so registering the
        // same service again replaces its row instead of adding a duplicate. The method overloads
        // the inherited save(entity) and returns that insert's result.
        QueryWrapper<TpServiceInfoEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("proxy_url", proxyUrl);
        this.remove(wrapper);
        TpServiceInfoEntity service = new TpServiceInfoEntity().setServiceName(serviceName);
        service.setServiceUrl(serviceUrl).setServiceAlias(serviceAlias).setCheckUrl(checkUrl);
        return this.save(service.setProxyType(proxyType).setProxyUrl(proxyUrl));
    }

    /**
     * 查询注册服务是否存在
     */
    public boolean isExist(String serviceName) {
        // Returns true only when Consul lists the exact name serviceName plus -proxy, the name
        // register assigns. A null or empty list gives false.
        List<String> list = kqConsulClient.get3rdServiceNames(serviceName);
        if (CollUtil.isEmpty(list)) {
            return false;
        }
        for (String svcName : list) {
            if (svcName.equals(serviceName + "-proxy")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注销服务
     */
    @KqExpCacheEvict(prefix = GlobalConstants.SERVICES_3RD_PARTY_HASH_NAME, allEntries = true)
    public boolean deRegister(String proxyUrl) {
        // Returns true without contacting Consul when no row has this proxy URL. Otherwise the
        // first path segment containing -proxy, such as roads-proxy in
        // <gateway>/ext/roads-proxy/api/map, is deregistered from Consul by name and the rows are
        // deleted. If no segment matches, only the rows go. Any exception is logged and yields
        // false.
        try {
            Map<String, Object> map = MapUtil.of("proxy_url", proxyUrl);
            if (CollUtil.isEmpty(this.listByMap(map))) {
                return true;
            }
            // 获取到代理路径信息
            String[] segments = proxyUrl.split("/");
            for (String segment : segments) {
                if (segment.contains("-proxy")) {
                    kqConsulClient.deregisterServiceByServiceName(segment);
                    break;
                }
            }
            return this.removeByMap(map);
        } catch (Exception e) {
            log.error("删除代理服务异常，proxyUr:{}", proxyUrl, e);
        }
        return false;
    }

    /**
     * 获取注册服务信息
     */
    public TpServiceInfoEntity getByProxyUrl(String proxyUrl) {
        // Returns the first row with this proxy URL, or null when none matches.
        QueryWrapper<TpServiceInfoEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("proxy_url", proxyUrl);
        List<TpServiceInfoEntity> list = this.list(wrapper);
        return CollUtil.isEmpty(list) ? null : list.get(0);
    }
}
