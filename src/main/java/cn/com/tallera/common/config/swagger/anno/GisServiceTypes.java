/*
 * Groups several GisServiceType entries on one method for the API documentation.
 */
package cn.com.tallera.common.config.swagger.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口文档: 一个接口按服务类型区分的各组参数.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GisServiceTypes {

    /** 显示名 */
    String name();

    /**
     * One entry per service type, each naming its own parameter class.
     */
    GisServiceType[] value();

}
