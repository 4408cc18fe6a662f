/*
 * Abstracts a key-value cache so that callers such as the caching aspect do not depend on one
 * store.
 */
package cn.com.tallera.common.cache;

/**
 * 缓存. 对象按引用保存.
 */
public interface IKanqCacheFacade {

    <T> T get(String key, Class<T> type);

    /**
     * Stores the value with no expiry given by the caller.
     */
    void set(String key, Object value);

    /**
     * ttlSeconds 秒后过期.
     */
    void set(String key, Object value, long ttlSeconds);

    /**
     * Removes only the entry with exactly this key.
     */
    void remove(String key);

    /**
     * 清除键以 prefix 开头的全部对象.
     */
    void removeByPrefix(String prefix);

}
