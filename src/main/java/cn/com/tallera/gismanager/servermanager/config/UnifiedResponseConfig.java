/*
 * Registers a response advice, ordered 5, that applies to every controller method regardless of
 * package. It passes each body to UnifiedResponseBase, which is built with the actuator base path,
 * and returns that result. It sorts before the order-10 adapter advice, so that advice receives
 * what this one returns.
 */
package cn.com.tallera.gismanager.servermanager.config;

import cn.com.tallera.common.config.LogbackAccessCustomConverterRegistyListener;
import cn.com.tallera.common.config.UnifiedResponseBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@Configuration
public class UnifiedResponseConfig {

    private static final Logger log = LoggerFactory.getLogger(UnifiedResponseConfig.class);

    @Order(5)
    @RestControllerAdvice
    static class ResultResponseAdvice extends UnifiedResponseBase implements ResponseBodyAdvice<Object> {

        /**
         * The placeholder has no default, so context startup fails if
         * management.endpoints.web.base-path is not set.
         */
        protected ResultResponseAdvice(@Value("${management.endpoints.web.base-path}") String actuatorPath) {
            super(actuatorPath);
        }

        @Override
        public boolean supports(@NonNull MethodParameter methodParameter, @NonNull Class<? extends HttpMessageConverter<?>> aClass) {
            // Always true, so every response body passes through beforeBodyWrite, including those
            // from other packages and actuator endpoints.
            return true;
        }

        @Nullable
        @Override
        public Object beforeBodyWrite(Object body, @NonNull MethodParameter methodParameter,
                                      @NonNull MediaType mediaType,
                                      @NonNull Class<? extends HttpMessageConverter<?>> aClass,
                                      @NonNull ServerHttpRequest serverHttpRequest, @NonNull ServerHttpResponse serverHttpResponse) {
            // Writes the trace line only when the checker allows output for this logger.
            if (LogbackAccessCustomConverterRegistyListener.LogOutputChecker.isOutput(log)) {
                log.info("### beforeBodyWrite");
            }
            // The shaping of the response is done entirely by the base class.
            return super.beforeBodyWrite(body, methodParameter, mediaType, aClass, serverHttpRequest, serverHttpResponse);
        }

    }

}
