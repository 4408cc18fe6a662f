/*
 * Provides the body-wrapping step for JSON controller replies. Subclasses supply the actuator
 * path, under which replies are left alone.
 */
package cn.com.tallera.common.config;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;

/**
 * 把本系统控制器返回的裸结果包装为 KqRespEntity. 监控端点, 已包装的结果, 以及不以 JSON 写出的结果
 * (字符串, 文件) 原样返回.
 */
public class UnifiedResponseBase {

    /**
     * Path prefix of the monitoring endpoints. A request whose path starts with it gets its body
     * back unchanged.
     */
    private final String actuatorPath;

    protected UnifiedResponseBase(String actuatorPath) {
        this.actuatorPath = actuatorPath;
    }

    /**
     * Takes the parameters of Spring's ResponseBodyAdvice.beforeBodyWrite. aClass is the converter
     * chosen to write the body.
     */
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter, MediaType mediaType,
                                  Class<? extends HttpMessageConverter<?>> aClass,
                                  ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        // Skips wrapping in these cases: the body is already wrapped, the path is under
        // actuatorPath, the converter is not a Jackson one, or the handler method's class lies
        // outside cn.com.tallera. A String reply is written by Spring's string converter, so it
        // stays raw.
        if (body instanceof KqRespEntity || body instanceof KqRespEntityAdapterToStandard
                || serverHttpRequest.getURI().getPath().startsWith(actuatorPath)
                || !AbstractJackson2HttpMessageConverter.class.isAssignableFrom(aClass)
                || !methodParameter.getDeclaringClass().getName().startsWith("cn.com.tallera.")) {
            return body;
        }
        // For example, a controller in cn.com.tallera that returns a List gets
        // KqRespEntity.success(list). A null body that passes the checks is wrapped as well.
        return KqRespEntity.success(body);
    }

}
