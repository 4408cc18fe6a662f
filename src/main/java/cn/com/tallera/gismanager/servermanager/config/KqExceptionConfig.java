/*
 * Maps exceptions thrown from controllers to KqRespEntity responses through the nested advice
 * class. KqException keeps its own code, and argument-check failures become bad requests.
 */
package cn.com.tallera.gismanager.servermanager.config;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespEntity;

import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Configuration
public class KqExceptionConfig {

    private static final Logger log = LoggerFactory.getLogger(KqExceptionConfig.class);

    /**
     * KqException 转为带其错误码与消息的响应; 响应随后与正常结果一样被适配为标准格式.
     */
    @RestControllerAdvice
    static class KqExceptionAdvice {

        @ExceptionHandler(KqException.class)
        public KqRespEntity<Object> handle(KqException e) {
            // Logged at warn with code and message only, with no stack trace.
            log.warn("### {}: {}", e.getCode(), e.getMessage());
            return KqRespEntity.makeResp(e.getCode(), e.getMessage(), null);
        }

        /**
         * 代码自己的入参检查 (hutool Assert, bean validation) 未通过: 请求错误, 带检查的消息.
         */
        @ExceptionHandler({IllegalArgumentException.class, ConstraintViolationException.class})
        public KqRespEntity<Object> handleCheck(RuntimeException e) {
            log.warn("### {}", e.getMessage());
            return KqRespEntity.badRequest(e.getMessage());
        }

    }

}
