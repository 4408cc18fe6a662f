/*
 * parse runs before saving and placeholderToGatewayUrl runs after reading, and both look up the
 * gateway with getGatewayUrl(true). A stored value therefore round-trips only while that lookup
 * returns the same string. getBaseInfo separately splits a URL into host, port and path strings.
 */
package cn.com.tallera.common.util;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import java.net.URL;
import java.util.Map;

/**
 * 服务属性与服务地址的解析.
 * <p>
 * 保存的服务属性 (service_info.property) 中网关的地址以占位符代替, 读出时换成当前网关的地址, 网关地址变了也不失效.
 */
public class KQServiceInfoParseUtil {

    /**
     * 服务属性中网关地址的占位符.
     */
    public static final String GATEWAY_URL_PLACEHOLDER = "${gatewayUrl}";

    /**
     * 服务属性 (JSON) 转为要保存的形式: 其中当前网关的地址换成占位符.
     */
    public static String parse(String serviceInfoJson) {
        String gatewayUrl = CommonUtil.getGatewayUrl(true);
        if (StrUtil.isBlank(serviceInfoJson) || StrUtil.isBlank(gatewayUrl)) {
            return serviceInfoJson;
        }
        // Plain text replacement of every occurrence of the gateway string. If no gateway is
        // found, or the input is blank, the JSON is stored unchanged.
        return serviceInfoJson.replace(gatewayUrl, GATEWAY_URL_PLACEHOLDER);
    }

    /**
     * 保存的服务属性中的占位符换成当前网关的地址 (没有网关时为空串, 即相对地址).
     */
    public static String placeholderToGatewayUrl(String property) {
        if (StrUtil.isBlank(property) || !property.contains(GATEWAY_URL_PLACEHOLDER)) {
            return property;
        }
        // With no gateway, "${gatewayUrl}/rest/services/x" becomes "/rest/services/x".
        return property.replace(GATEWAY_URL_PLACEHOLDER, StrUtil.nullToEmpty(CommonUtil.getGatewayUrl(true)));
    }

    /**
     * 地址的主机 (host), 端口 (port, 没有写明时为 "-1") 与路径 (path, 不含查询参数).
     */
    public static Map<String, String> getBaseInfo(String url) {
        URL u = URLUtil.url(url);
        Map<String, String> baseInfo = MapUtil.newHashMap();
        baseInfo.put("host", u.getHost());
        baseInfo.put("port", String.valueOf(u.getPort()));
        baseInfo.put("path", u.getPath());
        return baseInfo;
    }

}
