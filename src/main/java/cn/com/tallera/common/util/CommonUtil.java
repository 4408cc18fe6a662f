/*
 * Static helpers shared across the program for locale checks, Spring properties, lite or
 * microservice mode, node and gateway addresses, service names in paths, and wrapping node calls
 * into response entities. Mode, property and gateway lookups go through the Spring context that
 * SpringUtil holds, so they work only once the application has started. getGatewayUrl either
 * returns a fixed local address or asks the ConsulService bean. getGatewayUrlByInner prefers the
 * current request's headers and falls back to getGatewayUrl outside a request.
 */
package cn.com.tallera.common.util;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.service.ConsulService;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class CommonUtil {

    private static final Logger log = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * 当前请求的语言是否为中文 (没有 Accept-Language 时取 spring.web.locale).
     */
    public static boolean isChinese() {
        // Only the language part is compared, so zh_CN and zh_TW both count as Chinese.
        return "zh".equals(LocaleContextHolder.getLocale().getLanguage());
    }

    public static boolean isContainChinese(String str) {
        // The range covers the basic CJK ideograph block, so "abc中" is true and "abc" is false.
        // Full-width punctuation such as "，" lies outside the range, and null or "" return false
        // before the regex runs.
        return StrUtil.isNotEmpty(str) && ReUtil.contains("[\\u4e00-\\u9fa5]", str);
    }

    /**
     * 微服务模式: 节点注册在 Consul 中 (spring.cloud.consul.enabled).
     */
    public static boolean isMicroservice() {
        // parseBoolean is true only for "true" in any case, so a missing property (null) or any
        // other value means lite mode.
        return Boolean.parseBoolean(getProperty("spring.cloud.consul.enabled"));
    }

    /**
     * lite 模式: 不用 Consul, 只有本机的一个节点.
     */
    public static boolean isLite() {
        return !isMicroservice();
    }

    public static String getProperty(String key) {
        // Reads the environment of the context that SpringUtil holds; GisManagerApplication
        // registers SpringUtil through @Import.
        return SpringUtil.getProperty(key);
    }

    /**
     * 节点地址 (http[s]://host:port) 上的 GIS 服务的根地址.
     */
    public static URI getGISServerUri(String nodeUrl) {
        // Plain concatenation with no normalising, so nodeUrl must already carry its scheme; pass
        // it through normalizeUrl first if it may lack one.
        return URLUtil.toURI(nodeUrl + GlobalConstants.GIS_SERVER_CONTEXT_PATH);
    }

    /**
     * 本机 GIS 服务的根地址 (lite 模式的节点); 不依赖 Spring, 启动前也可用.
     */
    public static String getGISServerUri() {
        return "http://" + GlobalConstants.LOCAL_HOST + ":8699" + GlobalConstants.GIS_SERVER_CONTEXT_PATH;
    }

    /**
     * 本机 GIS 服务的数据目录 (kq.service.srvspath 下的 data).
     */
    public static String getDataPath() {
        // A missing property is concatenated as the text "null", which gives "null/data".
        return FileUtil.getAbsolutePath(getProperty("kq.service.srvspath") + "/data");
    }

    public static String getUrl(String ip, Integer port) {
        return normalizeUrl(ip + ":" + port);
    }

    /**
     * 没有协议的地址补上 http://.
     */
    public static String normalizeUrl(String url) {
        return StrUtil.startWithAny(url, "http://", "https://") ? url : "http://" + url;
    }

    /**
     * 网关的地址: lite 模式为本机的网关, 否则为 Consul 中的 api-gateway; 没有时为 null.
     */
    public static String getGatewayUrl(boolean onlyPassing) {
        // The onlyPassing flag matters only in microservice mode; the lite branch ignores it.
        if (isLite()) {
            return "http://" + GlobalConstants.LOCAL_HOST + ":9800";
        }
        return SpringUtil.getBean(ConsulService.class).getGatewayUrl(onlyPassing);
    }

    /**
     * 浏览器访问网关所用的地址 (经网关转发时的 X-Forwarded-Host, 否则为请求的 Host); 请求之外为网关的地址.
     */
    public static String getGatewayUrlByInner(boolean onlyPassing) {
        // This is null on threads with no bound request, such as scheduled tasks (the application
        // enables scheduling).
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return getGatewayUrl(onlyPassing);
        }
        HttpServletRequest request = attributes.getRequest();
        // Forwarded headers win, so an address built behind the gateway matches what the browser
        // used; a blank X-Forwarded-Host falls back to Host.
        String host = StrUtil.blankToDefault(request.getHeader("X-Forwarded-Host"), request.getHeader("Host"));
        String scheme = StrUtil.blankToDefault(request.getHeader("X-Forwarded-Proto"), request.getScheme());
        return scheme + "://" + host;
    }

    /**
     * 网关代理路径 /{服务名}-proxy/... (第三方服务为 /ext/{服务名}-proxy/...) 中的服务名; 不是代理路径时为 null.
     */
    public static String getServiceNameFromProxyUri(String uri) {
        // "/map-proxy/a" and "ext/map-proxy" both give "map". "/map-proxyx" gives null, because
        // "-proxy" must be followed by "/" or the end. A null uri is treated as "" and so gives
        // null.
        return ReUtil.get("^/?(?:ext/)?([^/]+)-proxy(/.*)?$", StrUtil.nullToEmpty(uri), 1);
    }

    /**
     * 服务地址 .../rest/services/{服务名}/... 中的服务名; 没有时为 null.
     */
    public static String getServiceNameFromUrl(String url) {
        // Only the first match is used. "/rest/services/roads/MapServer?f=json" and
        // "/rest/services/roads?f=1" both give "roads", because the group stops at "/" or "?".
        return ReUtil.get("/rest/services/([^/?]+)", StrUtil.nullToEmpty(url), 1);
    }

    public static JSONObject toJSONObject(FeatureCollection featureCollection) {
        // The object goes out to a JSON string and back to get a fastjson JSONObject, so its keys
        // follow fastjson's serialisation of the DTO.
        return JSON.parseObject(JSON.toJSONString(featureCollection));
    }

    /**
     * 程序所在目录: classpath 根目录的上一级 (缩略图等文件放在其下).
     */
    public static String currentDir(Class<?> clazz) {
        // For a classpath root of "/opt/app/classes/", this returns "/opt/app".
        return FileUtil.getParent(clazz.getResource("/").getFile(), 1);
    }

    public static String toNativePath(String... parts) {
        // Parts are joined and then normalised, so ("a", "b/../c") collapses to "a/c".
        return FileUtil.normalize(String.join(File.separator, parts));
    }

    /**
     * 目录 dir 下的子目录 subDir, 作为 "file:" 开头的资源位置, 以 "/" 结尾.
     */
    public static String toNativePathWithHeader(String dir, String subDir) {
        // For example, ("/data", "thumb") gives "file:/data/thumb/".
        return "file:" + FileUtil.normalize(dir + "/" + subDir + "/");
    }

    /**
     * 调用一个节点: 结果为 success, 异常时为 error 及其消息.
     */
    public static <T> KqGisServiceRespEntity<T> call(Callable<T> nodeCall) {
        try {
            // Any Exception, checked or runtime, becomes an ERROR entity; Errors are not caught.
            return KqGisServiceRespEntity.success(nodeCall.call());
        } catch (Exception e) {
            // Only the message is logged, with no stack trace; a null message logs as "null".
            log.warn("### call failed: {}", e.getMessage());
            return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
        }
    }

}
