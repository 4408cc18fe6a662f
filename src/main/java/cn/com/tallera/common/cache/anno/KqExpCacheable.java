package cn.com.tallera.common.cache.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法结果以 prefix + "::" + key (SpEL, 可引用参数) 缓存 ttl 秒; 结果为 null 时不缓存.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface KqExpCacheable {

    String prefix();

    String key();

    String ttl();

}
