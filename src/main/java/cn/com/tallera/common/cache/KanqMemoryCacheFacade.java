/*
 * Implements the cache facade on a Hutool TimedCache held in this bean. Entries live only as long
 * as the process and are not shared with other instances.
 */
package cn.com.tallera.common.cache;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 进程内的缓存; 不设过期时间的对象一直保留.
 */
@Component
public class KanqMemoryCacheFacade implements IKanqCacheFacade {

    /**
     * A default timeout of 0 means that entries put without a TTL do not expire.
     */
    private final TimedCache<String, Object> cache = CacheUtil.newTimedCache(0);

    @Override
    public <T> T get(String key, Class<T> type) {
        // Passing false leaves the last-access time unchanged, so the TTL keeps counting from the
        // put. A missing key yields null, and an entry of another type throws ClassCastException.
        return type.cast(cache.get(key, false));
    }

    @Override
    public void set(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public void set(String key, Object value, long ttlSeconds) {
        // Seconds are converted to milliseconds, so 300 becomes 300000.
        cache.put(key, value, TimeUnit.SECONDS.toMillis(ttlSeconds));
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public void removeByPrefix(String prefix) {
        // Matching keys are first copied into a list, so nothing is removed from the key set while
        // it is being streamed.
        cache.keySet().stream().filter(key -> key.startsWith(prefix)).collect(Collectors.toList()).forEach(cache::remove);
    }

}
