/*
 * Rewrites controller results from this module's packages into the standard response format. It
 * also lets through, unchanged, auth-server paths, bodies already in standard form, and the health
 * and prometheus paths. At order 10 it sorts after the order-5 advice in UnifiedResponseConfig.
 * When both apply, the body seen here is what that advice returned.
 */
package cn.com.tallera.gismanager.servermanager.config;

import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.hutool.core.util.ArrayUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

/**
 * 将本模块控制器返回的 KqRespEntity 适配为标准响应格式.
 */
@Configuration
public class UnifiedResponse4AdapterToStandardConfig {

    private static final Logger log = LoggerFactory.getLogger(UnifiedResponse4AdapterToStandardConfig.class);

    @Order(10)
    @RestControllerAdvice
    static class ResultResponseAdvice implements ResponseBodyAdvice<Object> {

        /**
         * Prefix matched against the request path; it keeps its trailing slash, so a path must
         * continue past it to match.
         */
        private final String userAuthBaseURI = "/kqgis/userAuth/kqgis-uims-auth-server/";

        @Override
        public boolean supports(@NonNull MethodParameter methodParameter, @NonNull Class<? extends HttpMessageConverter<?>> aClass) {
            final Class<?> declaringClass = methodParameter.getDeclaringClass();
            final Package aPackage = declaringClass.getPackage();
            // A class in the default package has a null package and is not handled here.
            if (Objects.nonNull(aPackage) && aPackage.getName().startsWith("cn.com.tallera.gismanager.servermanager")) {
                return true;
            }
            return false;
        }

        @Nullable
        @Override
        public Object beforeBodyWrite(Object body, @NonNull MethodParameter methodParameter,
                                      @NonNull MediaType mediaType,
                                      @NonNull Class<? extends HttpMessageConverter<?>> aClass,
                                      @NonNull ServerHttpRequest serverHttpRequest, @NonNull ServerHttpResponse serverHttpResponse) {
            // /kqgis/userAuth/kqgis-uims-auth-server/xxx
            if (serverHttpRequest.getURI().getPath().startsWith(userAuthBaseURI)) {
                // Auth-server responses keep their own format.
                return body;
            }

            // 已经是标准格式, 直接返回
            if (body instanceof KqRespEntityAdapterToStandard) {
                // Already adapted, so adapting again would wrap it twice.
                return body;
            }

            // 过滤
            if (isSkip(serverHttpRequest)) {
                log.debug("### skip deal for [ {} ]", serverHttpRequest.getURI().getPath());
                return body;
            }

            // Only KqRespEntity bodies are converted; this branch runs only after the three
            // pass-through checks above.
            if (body instanceof KqRespEntity) {
                final KqRespEntity<?> entity = (KqRespEntity<?>) body;
                if (Objects.isNull(entity)) {
                    log.warn("### 入参entity为null, 需要排查下. 相关url为: [ {} ], method is [ {}.{} ]",
                            serverHttpRequest.getURI(), methodParameter.getDeclaringClass().getSimpleName(), methodParameter.getMethod().getName());
                }
                return KqRespEntityAdapterToStandard.adapterTo(entity);
            }

            // Any other body type, including strings and raw maps, goes out unchanged with a
            // warning.
            log.warn("### other function [ {} ], it is unexpected; need deal it.", serverHttpRequest.getURI().getPath());
            return body;
        }

        private final String[] SKIP_URIS = new String[] {
                "/mnt/health", "/mnt/prometheus"
        };
        private boolean isSkip(ServerHttpRequest serverHttpRequest) {
            // Exact path comparison: "/mnt/health/" with a trailing slash or "/mnt/health/x" does
            // not match.
            return ArrayUtil.contains(SKIP_URIS, serverHttpRequest.getURI().getPath());
        }

    }

}
