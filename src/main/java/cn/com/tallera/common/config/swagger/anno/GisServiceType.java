package cn.com.tallera.common.config.swagger.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口文档: 一个接口按服务类型接受的一组参数.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GisServiceType {

    /** 显示名 */
    String name();

    /** 服务类型 (或其说明) */
    String value();

    /** 该类型的参数类 */
    Class<?> dataTypeClass();

}
