package cn.com.tallera.common.cache.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法正常返回后清除缓存: allEntries 为 true 时清除键以 prefix 开头的全部对象, 否则清除键为 prefix 的对象.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface KqExpCacheEvict {

    String prefix();

    boolean allEntries();

}
