/*
 * Thin wrapper over Hutool HTTP requests. Each GET and POST variant builds a request and passes it
 * through execute, which applies a 5 s connect timeout and a 60 s read timeout before sending.
 * Responses are returned whatever their status.
 */
package cn.com.tallera.common.httpclient;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.ContentType;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 对节点、网关、大数据平台等的 HTTP 请求. 非 2xx 的应答照常返回 (由调用方看 getStatus), 连接失败或超时抛出异常.
 */
@Component
public class KqHttpClient {

    private static final Logger log = LoggerFactory.getLogger(KqHttpClient.class);

    /**
     * 连接超时: 节点不在时健康检查等很快失败.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * 读超时: 节点上的地理处理等同步执行的请求.
     */
    private static final int READ_TIMEOUT = 60000;

    public HttpResponse get(String url) {
        log.debug("### GET {}", url);
        return execute(HttpRequest.get(url));
    }

    /**
     * 无请求体的 POST.
     */
    public HttpResponse post(String url) {
        log.debug("### POST {}", url);
        return execute(HttpRequest.post(url));
    }

    /**
     * 以 JSON 为请求体的 POST.
     */
    public HttpResponse post(String url, String jsonBody) {
        log.debug("### POST {}", url);
        // jsonBody is sent as given, with a JSON content type; the string is not checked for
        // validity.
        return execute(HttpRequest.post(url).body(jsonBody, ContentType.JSON.getValue()));
    }

    private static HttpResponse execute(HttpRequest request) {
        // Every request method goes through here, so all calls get the same two timeouts.
        return request.setConnectionTimeout(CONNECT_TIMEOUT).setReadTimeout(READ_TIMEOUT).execute();
    }

    /**
     * 下载到本地文件 path (上级目录不存在时创建); 应答不是 2xx 时抛出异常.
     *
     * @return 文件的字节数
     */
    public long downloadFile(String url, String path) {
        log.debug("### download {} -> {}", url, path);
        // Only the 60 s value is passed as the timeout here; the separate 5 s connect limit is not
        // applied to downloads.
        return HttpUtil.downloadFile(url, FileUtil.file(path), READ_TIMEOUT);
    }

}
