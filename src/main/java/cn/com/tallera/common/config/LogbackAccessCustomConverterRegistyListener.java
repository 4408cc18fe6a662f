/*
 * Holds a helper that tells whether a logger would write info messages.
 */
package cn.com.tallera.common.config;

import org.slf4j.Logger;

public class LogbackAccessCustomConverterRegistyListener {

    public static class LogOutputChecker {

        /**
         * 该 logger 是否输出 info 日志.
         */
        public static boolean isOutput(Logger log) {
            return log.isInfoEnabled();
        }

    }

}
