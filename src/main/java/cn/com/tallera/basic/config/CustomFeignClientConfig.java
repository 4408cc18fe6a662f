/*
 * Configures the Feign clients that call gis-service nodes: routing, body decoding and error
 * mapping. When an interface is parsed, TargetUriContract binds each URI or URI[] parameter to a
 * request header whose value comes from targetOf. When a request is sent,
 * LoadBalancerFeignClientEx strips that header and either rewrites the URL onto the named node and
 * sends it with a plain client, or hands it to the load balancer. 2xx bodies go to
 * GisServiceDecoder, which parses them with fastjson through its own ParserConfig or saves them as
 * a temporary file. Other statuses go to the error decoder and become KqException. The contract
 * and the client only work as a pair, sharing TARGET_HEADER and NONE_URI.
 */
package cn.com.tallera.basic.config;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolderService;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import feign.Client;
import feign.Contract;
import feign.MethodMetadata;
import feign.Request;
import feign.Response;
import feign.Util;
import feign.codec.Decoder;
import feign.codec.ErrorDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;
import org.springframework.cloud.openfeign.support.AbstractFormWriter;
import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.ConversionService;
import org.springframework.http.MediaType;

/**
 * GIS 节点 (gis-service) 的 Feign 客户端配置. 不加 @Configuration: 只用于各客户端自己的上下文, 不影响其他 Feign 客户端.
 * <p>
 * 目标节点: 方法中类型为 URI、URI... 或 URI[] 的参数给出节点的根地址 (CommonUtil.getGISServerUri(nodeUrl), 即 nodeUrl + "/kqgis"),
 * 请求直接发往该节点; 参数为 NONE_URI、空数组、null 或方法没有该参数时, 由负载均衡在 gis-service 的节点中选一个.
 * <p>
 * 应答: 成功时 (2xx) 应答体就是结果本身的 JSON (无包装), 下载文件时为文件内容; 失败时为非 2xx 状态码,
 * 应答体为 {"message": "..."} (或纯文本), 转为带该状态码与消息的 KqException. 节点无法连接时也是 KqException (NODE_NOT_AVAILABLE).
 */
public class CustomFeignClientConfig {

    private static final Logger log = LoggerFactory.getLogger(CustomFeignClientConfig.class);

    /**
     * The conversion service named feignConversionService is handed to SpringMvcContract, which
     * uses it to turn parameter values into strings.
     */
    @Bean
    public Contract gisServiceContract(@Qualifier("feignConversionService") ConversionService feignConversionService) {
        return new TargetUriContract(feignConversionService);
    }

    /**
     * Both paths use Client.Default with no SSL socket factory and no hostname verifier, so HTTPS
     * keeps the JDK defaults. The first client sends to an explicit node URL; the wrapped one
     * resolves the gis-service host through the load balancer.
     */
    @Bean
    public Client gisServiceClient(LoadBalancerClient loadBalancerClient, LoadBalancerClientFactory loadBalancerClientFactory) {
        return new LoadBalancerFeignClientEx(new Client.Default(null, null),
                new FeignBlockingLoadBalancerClient(new Client.Default(null, null), loadBalancerClient, loadBalancerClientFactory));
    }

    @Bean
    public Decoder gisServiceDecoder() {
        return new GisServiceDecoder();
    }

    @Bean
    public ErrorDecoder gisServiceErrorDecoder() {
        // The message comes from a JSON object's message field, else the raw body, else status and
        // reason. A 404 with {"message":"not found"} gives KqException(404, "not found"). A 500
        // whose body is boom gives message boom. An empty 503 with reason Service Unavailable
        // gives "503 Service Unavailable".
        return (methodKey, response) -> {
            String text = bodyText(response);
            String message = null;
            // Only bodies whose trimmed text starts with a brace reach fastjson, so plain-text
            // errors skip parsing. A JSON object without a message field, or one that fails to
            // parse, falls back to the whole body.
            if (StrUtil.startWith(StrUtil.trim(text), "{")) {
                try {
                    message = JSON.parseObject(text).getString("message");
                } catch (Exception e) {
                    // 不是 JSON, 用原文
                }
            }
            if (StrUtil.isBlank(message)) {
                message = StrUtil.isNotBlank(text) ? text : response.status() + " " + StrUtil.nullToEmpty(response.reason());
            }
            // methodKey is Feign's config key, which includes the parameter types, so overloaded
            // methods such as the two getDataset variants are told apart in the log.
            log.warn("### {} -> {} {}", methodKey, response.status(), message);
            return new KqException(response.status(), message);
        };
    }

    /**
     * multipart 请求中的 fastjson 值 (如 JSONArray) 作为一个 JSON 部分发送, 不拆成多个部分.
     */
    @Bean
    public AbstractFormWriter gisServiceJsonFormWriter() {
        return new AbstractFormWriter() {
            @Override
            public boolean isApplicable(Object object) {
                // Matches every fastjson value, so both JSONObject and JSONArray are written as
                // one JSON part instead of being split into fields.
                return object instanceof JSON;
            }

            @Override
            protected MediaType getContentType() {
                return MediaType.APPLICATION_JSON;
            }

            @Override
            protected String writeAsString(Object object) {
                return ((JSON) object).toJSONString();
            }
        };
    }

    /**
     * Reads the whole body as UTF-8 whatever charset the response declares. A missing body or a
     * read failure yields null, which the error decoder then replaces with status and reason.
     */
    private static String bodyText(Response response) {
        if (response.body() == null) {
            return null;
        }
        try {
            return Util.toString(response.body().asReader(Util.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 把请求发往 URI 参数指定的节点, 其余的交给 gis-service 的负载均衡.
     */
    public static class LoadBalancerFeignClientEx implements Client {

        private static final String SERVICE_ID = "gis-service";

        /**
         * 不指定节点: 负载均衡的根地址.
         */
        public static final URI NONE_URI = URI.create("http://" + SERVICE_ID + GlobalConstants.GIS_SERVER_CONTEXT_PATH);

        /**
         * 契约把 URI 参数放在这个请求头中, 发送前去掉.
         */
        static final String TARGET_HEADER = "X-Kq-Target-Node";

        /**
         * Sends to exactly the URL it is given; it is used only after the URL has been rebased
         * onto a target node.
         */
        private final Client direct;
        /**
         * Resolves the gis-service host through the load balancer; it gets every request that has
         * no usable target.
         */
        private final Client loadBalanced;

        public LoadBalancerFeignClientEx(Client direct, Client loadBalanced) {
            this.direct = direct;
            this.loadBalanced = loadBalanced;
        }

        @Override
        public Response execute(Request request, Request.Options options) throws IOException {
            // Copying into a new map lets the target header be removed without touching the
            // original request, and keeps header order.
            Map<String, Collection<String>> headers = new LinkedHashMap<>(request.headers());
            Collection<String> targets = headers.remove(TARGET_HEADER);
            // The first non-blank value wins. targetOf yields an empty string for NONE_URI or
            // null, which leaves target null and so selects load balancing.
            String target = targets == null ? null : targets.stream().filter(StrUtil::isNotBlank).findFirst().orElse(null);
            // base is the client's own root URL, the gis-service host plus the context path.
            // NONE_URI is used when the request carries no template or no Feign target.
            String base = request.requestTemplate() == null || request.requestTemplate().feignTarget() == null
                    ? NONE_URI.toString() : request.requestTemplate().feignTarget().url();
            try {
                // A URL that does not begin with base cannot be rebased, so it also goes to the
                // load balancer, with the target header already stripped.
                if (target == null || !request.url().startsWith(base)) {
                    return loadBalanced.execute(copy(request, request.url(), headers), options);
                }
                // Swaps base for the node root. With base B, request URL B +
                // "/manager/folders?x=1" and target N + "/", the new URL is N +
                // "/manager/folders?x=1". The trailing slash is cut so no double slash appears.
                String url = StrUtil.removeSuffix(target, "/") + request.url().substring(base.length());
                return direct.execute(copy(request, url, headers), options);
            } catch (IOException e) {
                // A connection failure on either path becomes NODE_NOT_AVAILABLE, with the target
                // node, or gis-service when there is none, in brackets before the cause message.
                throw new KqException(KqRespCode.NODE_NOT_AVAILABLE.getCode(),
                        String.format("[ %s ] %s", target == null ? SERVICE_ID : target, e.getMessage()));
            }
        }

        private static Request copy(Request request, String url, Map<String, Collection<String>> headers) {
            // Keeps the method, body, charset and template; only the URL and headers change.
            return Request.create(request.httpMethod(), url, headers, request.body(), request.charset(), request.requestTemplate());
        }

        /**
         * URI 参数所指的节点: 第一个不为 null、不是 NONE_URI 的地址; 没有时为空串 (负载均衡).
         */
        static String targetOf(Object value) {
            // A varargs URI... argument arrives as URI[], and a single URI, even null, is wrapped
            // into a one-element array. Example: {NONE_URI, n1, n2} gives the text of n1 and
            // ignores n2. An empty array or {null} gives the empty string.
            URI[] uris = value instanceof URI[] ? (URI[]) value : new URI[]{(URI) value};
            for (URI uri : uris) {
                if (uri != null && !NONE_URI.equals(uri)) {
                    return uri.toString();
                }
            }
            return "";
        }

    }

    /**
     * Spring MVC 注解的契约, 另把类型为 URI / URI[] (含 URI...) 的参数作为目标节点, 经请求头交给 LoadBalancerFeignClientEx.
     * Feign 自己只认类型恰为 URI 的参数 (且不许为 null), URI[] 会被当作请求体.
     */
    static class TargetUriContract extends SpringMvcContract {

        /**
         * Name of the template variable bound to the target parameter; the header expression
         * refers to the same name.
         */
        private static final String TARGET_VARIABLE = "kqTargetNode";

        TargetUriContract(ConversionService conversionService) {
            // No extra parameter processors are added to SpringMvcContract's defaults.
            super(Collections.emptyList(), conversionService);
        }

        @Override
        public MethodMetadata parseAndValidateMetadata(Class<?> targetType, Method method) {
            // The super call runs processAnnotationsOnParameter for each parameter. The base
            // contract still records urlIndex for a parameter of exact type URI, so the clearing
            // has to come after this call.
            MethodMetadata data = super.parseAndValidateMetadata(targetType, method);
            // 目标由请求头给出, 不用 Feign 对 URI 参数的处理
            data.urlIndex(null);
            return data;
        }

        @Override
        protected boolean processAnnotationsOnParameter(MethodMetadata data, Annotation[] annotations, int paramIndex) {
            Class<?> type = data.method().getParameterTypes()[paramIndex];
            // Varargs URI... has the type URI[], so both forms match. Returning true marks the
            // parameter as handled, so the base contract does not take a URI[] as the request
            // body.
            if (type == URI.class || type == URI[].class) {
                nameParam(data, TARGET_VARIABLE, paramIndex);
                // The header value is a template expression filled from the argument at call time;
                // LoadBalancerFeignClientEx.execute removes the header again before sending.
                data.template().header(LoadBalancerFeignClientEx.TARGET_HEADER, "{" + TARGET_VARIABLE + "}");
                // targetOf builds the header value instead of the URI's own text, so NONE_URI and
                // null turn into an empty string.
                data.indexToExpander().put(paramIndex, LoadBalancerFeignClientEx::targetOf);
                return true;
            }
            return super.processAnnotationsOnParameter(data, annotations, paramIndex);
        }

    }

    /**
     * 以 fastjson 解码节点的应答. BaseServiceInfo 按 serviceType 取子类 (BaseServiceInfo.parse);
     * 服务列表中的一项 (KqBaseService) 带 "folder": true 时为文件夹 KqFolderService, 其 children 同样按类型解析.
     * 类型为 File 时把应答体存为临时文件, 文件名取自 Content-Disposition.
     */
    static class GisServiceDecoder implements Decoder {

        /**
         * A private ParserConfig keeps these deserializers out of fastjson's global configuration.
         */
        private final ParserConfig config = new ParserConfig();

        GisServiceDecoder() {
            // One deserializer serves both types and tells them apart by the requested type. It
            // also applies when these types appear as list elements or fields.
            ServiceInfoDeserializer deserializer = new ServiceInfoDeserializer();
            config.putDeserializer(BaseServiceInfo.class, deserializer);
            config.putDeserializer(KqBaseService.class, deserializer);
        }

        @Override
        public Object decode(Response response, Type type) throws IOException {
            // A response with no body decodes to null for any return type.
            if (response.body() == null) {
                return null;
            }
            // File is checked before the body is read as text, so binary content is streamed
            // unchanged.
            if (type == File.class) {
                return toFile(response);
            }
            String text = Util.toString(response.body().asReader(Util.UTF_8));
            // A blank body also decodes to null.
            if (StrUtil.isBlank(text)) {
                return null;
            }
            // A String result that is not a quoted JSON string is returned as raw text. A body of
            // abc-123 gives abc-123, while a body of "abc" is parsed and gives abc.
            if (type == String.class && !text.trim().startsWith("\"")) {
                return text;
            }
            // Everything else, including JSONObject, JSONArray and generic lists, goes through
            // fastjson with the custom config.
            return JSON.parseObject(text, type, config);
        }

        private static File toFile(Response response) throws IOException {
            String name = null;
            Collection<String> disposition = response.headers().get("Content-Disposition");
            if (disposition != null && !disposition.isEmpty()) {
                // Uses the first Content-Disposition value. The pattern accepts filename="x",
                // filename=x and filename*=UTF-8''x, capturing up to a quote or semicolon.
                // filename*=UTF-8''my%20map.tif captures my%20map.tif, which is decoded below to
                // my map.tif.
                name = ReUtil.get("filename\\*?=\"?(?:UTF-8'')?([^\";]+)\"?", disposition.iterator().next(), 1);
            }
            // A fresh temporary directory for each download lets two downloads with the same file
            // name exist side by side.
            Path dir = Files.createTempDirectory("gis-service-");
            // After URL-decoding, only the last path segment is kept, so the file is written
            // directly in the new directory. Without a name the file is called download.
            Path file = dir.resolve(StrUtil.isBlank(name) ? "download" : Path.of(URLDecoder.decode(name, Util.UTF_8)).getFileName().toString());
            try (InputStream in = response.body().asInputStream()) {
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            file.toFile().deleteOnExit();
            dir.toFile().deleteOnExit();
            return file.toFile();
        }

    }

    static class ServiceInfoDeserializer implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            // Reads the next value whatever its shape. Anything other than an object, such as null
            // or an array, yields null.
            Object value = parser.parse();
            if (!(value instanceof JSONObject)) {
                return null;
            }
            JSONObject json = (JSONObject) value;
            // Only a KqBaseService target with folder true becomes a folder. A missing folder
            // field reads as false, and a BaseServiceInfo target never takes this branch.
            if (type == KqBaseService.class && json.getBooleanValue("folder")) {
                KqFolderService folder = new KqFolderService();
                folder.setName(json.getString("name"));
                folder.setAlias(json.getString("alias"));
                folder.setDescription(json.getString("description"));
                List<BaseServiceInfo> children = new ArrayList<>();
                JSONArray array = json.getJSONArray("children");
                // A missing children array leaves an empty list, not null.
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        // Children go straight to BaseServiceInfo.parse, so a child with folder
                        // true is not turned into a KqFolderService here.
                        children.add(BaseServiceInfo.parse(array.getJSONObject(i)));
                    }
                }
                folder.setChildren(children);
                return (T) folder;
            }
            return (T) BaseServiceInfo.parse(json);
        }

        @Override
        public int getFastMatchToken() {
            // Tells fastjson the value is expected to begin with a left brace.
            return JSONToken.LBRACE;
        }

    }

}
