/*
 * Rewrites node-local addresses inside service properties into the gateway form.
 * updateServiceInfoData and updateThumbUrl skip big-data services. Every rewrite goes through the
 * private toGatewayUrl, which uses NODE_URL to drop the scheme and host and keep the path from the
 * GIS context path onward.
 */
package cn.com.tallera.common.service;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 服务属性中的地址. 节点报告的是它自己的地址 (http[s]://节点/kqgis/... 或 /kqgis/...), 给用户的是经网关转发的地址
 * {网关}/{服务名}-proxy/kqgis/... (网关按 "{服务名}-proxy" 转给运行该服务的节点).
 * 大数据服务的地址由本服务生成, 不改.
 */
@Service
public class UrlParserServiceImpl {

    /**
     * 节点上的地址: (协议和主机端口之后) 以 GIS 服务的上下文路径开头; 第 1 组为从上下文路径开始的部分.
     */
    private static final Pattern NODE_URL =
            Pattern.compile("^(?:https?://[^/?#]+)?(" + Pattern.quote(GlobalConstants.GIS_SERVER_CONTEXT_PATH) + "(?:[/?#].*)?)$");

    /**
     * 服务属性中的地址 (url, thumbUrl, wmts_url, 共享服务各能力的 serviceUrl) 换成经网关的地址; 改的是传入的对象, 并返回它.
     */
    public JSONObject updateServiceInfoData(JSONObject serviceInfo) {
        if (serviceInfo == null || ServiceType.isBigDataService(serviceInfo.getString("serviceType"))) {
            return serviceInfo;
        }
        String name = serviceInfo.getString("name");
        // The gateway is looked up once per call and shared by all fields; if it is blank, every
        // field stays unchanged.
        String gatewayUrl = CommonUtil.getGatewayUrl(true);
        toGatewayUrl(serviceInfo, "url", name, gatewayUrl);
        toGatewayUrl(serviceInfo, "thumbUrl", name, gatewayUrl);
        toGatewayUrl(serviceInfo, "wmts_url", name, gatewayUrl);
        // Shared services list their capabilities under capbilities; null entries in the array are
        // skipped.
        JSONArray capbilities = serviceInfo.getJSONArray("capbilities");
        if (capbilities != null) {
            for (int i = 0; i < capbilities.size(); i++) {
                JSONObject capbility = capbilities.getJSONObject(i);
                if (capbility != null) {
                    toGatewayUrl(capbility, "serviceUrl", name, gatewayUrl);
                }
            }
        }
        return serviceInfo;
    }

    /**
     * 同上, 服务转为 JSON (与接口输出的字段名相同) 后改.
     */
    public JSONObject updateServiceInfoData(BaseServiceInfo serviceInfo) {
        // Round-trips through a JSON string, so the output uses the serialized field names such as
        // aliasName; the BaseServiceInfo passed in is not changed.
        return updateServiceInfoData(JSON.parseObject(JSON.toJSONString(serviceInfo)));
    }

    /**
     * 缩略图地址换成经网关的地址; 改的是传入的对象, 并返回它.
     */
    public BaseServiceInfo updateThumbUrl(BaseServiceInfo serviceInfo) {
        // The NODE_URL pre-check returns early for thumbnails that are not node-local, before the
        // gateway is looked up.
        if (serviceInfo == null || ServiceType.isBigDataService(serviceInfo.getServiceType())
                || !ReUtil.isMatch(NODE_URL, StrUtil.nullToEmpty(serviceInfo.getThumbUrl()))) {
            return serviceInfo;
        }
        serviceInfo.setThumbUrl(toGatewayUrl(serviceInfo.getThumbUrl(), serviceInfo.getName(), CommonUtil.getGatewayUrl(true)));
        return serviceInfo;
    }

    /**
     * 浏览地址 viewurl: 节点给出的 viewurl, 没有时为服务地址 url, 换成经网关的地址; 改的是传入的对象, 并返回它.
     */
    public JSONObject updateViewUrl(JSONObject serviceInfo) {
        // Expects a non-null object and does not skip big-data services; blankToDefault falls back
        // to url when viewurl is null, empty or whitespace.
        String viewUrl = StrUtil.blankToDefault(serviceInfo.getString("viewurl"), serviceInfo.getString("url"));
        serviceInfo.put("viewurl", toGatewayUrl(viewUrl, serviceInfo.getString("name"), CommonUtil.getGatewayUrl(true)));
        return serviceInfo;
    }

    private void toGatewayUrl(JSONObject json, String key, String serviceName, String gatewayUrl) {
        String url = json.getString(key);
        // Absent or blank values are not written back, so missing keys stay missing.
        if (StrUtil.isNotBlank(url)) {
            json.put(key, toGatewayUrl(url, serviceName, gatewayUrl));
        }
    }

    /**
     * 节点上的地址换成 {网关}/{服务名}-proxy/kqgis/...; 其他地址 (已经是网关的, 外部的) 及没有网关或服务名时不变.
     */
    private String toGatewayUrl(String url, String serviceName, String gatewayUrl) {
        if (StrUtil.isBlank(url) || StrUtil.isBlank(serviceName) || StrUtil.isBlank(gatewayUrl)) {
            return url;
        }
        // Group 1 is the path from the context path onward; null means the URL is not on a node,
        // for example a gateway or external address.
        String path = ReUtil.get(NODE_URL, url, 1);
        if (path == null) {
            return url;
        }
        return StrUtil.removeSuffix(gatewayUrl, "/") + "/" + serviceName + "-proxy" + path;
    }

}
