/*
 * Applies KqExpCacheable and KqExpCacheEvict through Spring AOP, reading and writing entries in
 * the injected IKanqCacheFacade. For a cached method, a key is built from the arguments with SpEL
 * and the cache is checked first. The method runs only on a miss, and a non-null result is then
 * stored with its TTL. An evicting method clears entries only after it returns normally.
 */
package cn.com.tallera.common.cache;

import cn.com.tallera.common.cache.anno.KqExpCacheEvict;
import cn.com.tallera.common.cache.anno.KqExpCacheable;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;

/**
 * As a Spring AOP aspect it sees only calls that go through a Spring proxy. Calls made from inside
 * the same object are not intercepted.
 */
@Aspect
@Component
public class KqExpCacheAspect {

    private final SpelExpressionParser parser = new SpelExpressionParser();
    private final DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();

    @Autowired
    IKanqCacheFacade kanqCacheFacade;

    @Around("@annotation(cacheable)")
    public Object cache(ProceedingJoinPoint point, KqExpCacheable cacheable) throws Throwable {
        Method method = ((MethodSignature) point.getSignature()).getMethod();
        // The root object is null, so the key expression can refer only to arguments, by name or
        // as #p0 or #a0. Referring by name needs parameter names in the class files.
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(null, method, point.getArgs(), nameDiscoverer);
        // For example, prefix "svc", key "#name" and name = "roads" give "svc::roads". A null
        // result of the expression gives "svc::null".
        String key = cacheable.prefix() + "::" + parser.parseExpression(cacheable.key()).getValue(context, String.class);
        Object value = kanqCacheFacade.get(key, Object.class);
        // A null lookup counts as a miss, so a method that returns null runs on every call.
        if (value == null) {
            value = point.proceed();
            if (value != null) {
                // ttl is parsed on every store. A value that is not a whole number throws after
                // the method has already run.
                kanqCacheFacade.set(key, value, Long.parseLong(cacheable.ttl()));
            }
        }
        return value;
    }

    /**
     * Not reached when the method throws, so the cache stays unchanged.
     */
    @AfterReturning("@annotation(cacheEvict)")
    public void evict(KqExpCacheEvict cacheEvict) {
        if (cacheEvict.allEntries()) {
            // This is a prefix match: "svc" also clears "svcs::x".
            kanqCacheFacade.removeByPrefix(cacheEvict.prefix());
        } else {
            // Removes only the entry whose whole key equals prefix.
            kanqCacheFacade.remove(cacheEvict.prefix());
        }
    }

}
