/*
 * Servlet filter that runs once per request. Before the rest of the chain runs, it stores the
 * caller's token, client IP and tenant code in the thread-local request data. Afterwards it
 * removes that data and the X-SERVICE-ROUTE MDC entry in a finally block, so pooled threads do not
 * carry one request's values into the next.
 */
package cn.com.tallera.common.filter;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.servlet.ServletUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 每个请求开始时把 ua_token (请求头或参数, 否则 authToken 或 uaToken 参数), 客户端 IP 和租户放入
 * RequestDataThreadLocalUtil, 结束时清除, 连同本请求的路由标识 (CanarySupport).
 */
@Component
public class RequestDataFilter extends OncePerRequestFilter {

    private static final String PARAM_TENANT = "key_current_tenant_code";

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain) throws ServletException, IOException {
        // The first non-blank source wins, in this order: the header, then the same-named
        // parameter, then authToken, then uaToken.
        String uaToken = StrUtil.firstNonBlank(request.getHeader(GlobalConstants.PARAM_TOKEN), request.getParameter(GlobalConstants.PARAM_TOKEN),
                request.getParameter("authToken"), request.getParameter("uaToken"));
        // The header is used unless it is blank; otherwise the parameter is taken, even if that is
        // itself blank or null.
        String tenantCode = StrUtil.blankToDefault(request.getHeader(PARAM_TENANT), request.getParameter(PARAM_TENANT));
        RequestDataThreadLocalUtil.set(new KqThreadData(null, uaToken, ServletUtil.getClientIP(request), tenantCode, null));
        try {
            filterChain.doFilter(request, response);
        } finally {
            // This runs even when the chain throws, so a reused thread starts without stale
            // request data.
            RequestDataThreadLocalUtil.remove();
            MDC.remove("X-SERVICE-ROUTE");
        }
    }

}
