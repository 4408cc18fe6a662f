/*
 * Keeps the current GIS service name in the SLF4J MDC under the key X-SERVICE-ROUTE, so it is
 * scoped to the calling thread and can be tagged, read back, or checked for presence.
 */
package cn.com.tallera.gismanager.servermanager.util;

import cn.hutool.core.util.StrUtil;

import org.slf4j.MDC;

/**
 * 金丝雀灰度标识
 *
 */
public class CanarySupport {

    public static void tagCurrentGisServiceName(final String serviceName) {
        MDC.put("X-SERVICE-ROUTE", serviceName);
    }

    public static String getCurrentGisServiceName() {
        return MDC.get("X-SERVICE-ROUTE");
    }

    /**
     * False when no name was tagged on this thread or when the tagged name is empty.
     */
    public static boolean hasTagCurrentGisServiceName() {
        return StrUtil.isNotEmpty(getCurrentGisServiceName());
    }

}
