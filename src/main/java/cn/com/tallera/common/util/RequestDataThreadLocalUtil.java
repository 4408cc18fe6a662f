/*
 * ThreadLocal.withInitial makes get never return null, because the first access on a thread
 * creates a new KqThreadData.
 */
package cn.com.tallera.common.util;

import cn.com.tallera.common.model.KqThreadData;

/**
 * 当前线程所处理请求的数据; 请求之外为空的 KqThreadData.
 */
public class RequestDataThreadLocalUtil {

    private static final ThreadLocal<KqThreadData> THREAD_DATA = ThreadLocal.withInitial(KqThreadData::new);

    public static KqThreadData get() {
        return THREAD_DATA.get();
    }

    public static void set(KqThreadData data) {
        THREAD_DATA.set(data);
    }

    public static void remove() {
        // Pooled threads keep their value until it is removed, so the next get on that thread
        // starts fresh instead of seeing an earlier request's data.
        THREAD_DATA.remove();
    }

}
