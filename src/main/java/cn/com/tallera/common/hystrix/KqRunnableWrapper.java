/*
 * Captures the request data and MDC of the thread that creates it. It installs them on whichever
 * thread runs the task, then restores that thread's previous values. Creation must therefore
 * happen on the submitting thread, because the capture happens in the constructor.
 */
package cn.com.tallera.common.hystrix;

import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 把创建者线程的请求数据 (RequestDataThreadLocalUtil) 与日志 MDC 带入执行任务的线程池线程, 任务结束后恢复该线程原有的值.
 */
public class KqRunnableWrapper implements Runnable {

    private final Runnable task;
    private final KqThreadData threadData;
    private final Map<String, String> mdc;

    private KqRunnableWrapper(Runnable task) {
        this.task = task;
        // Read at construction, so a later run on another thread sees this snapshot, not that
        // thread's own value.
        this.threadData = RequestDataThreadLocalUtil.get();
        this.mdc = MDC.getCopyOfContextMap();
    }

    /**
     * 须在调用方线程中创建 (提交任务之前).
     */
    public static KqRunnableWrapper of(Runnable task) {
        return new KqRunnableWrapper(task);
    }

    @Override
    public void run() {
        // Saved first so a pool thread that already had data gets it back afterwards instead of
        // losing it.
        KqThreadData previousData = RequestDataThreadLocalUtil.get();
        Map<String, String> previousMdc = MDC.getCopyOfContextMap();
        RequestDataThreadLocalUtil.set(threadData);
        setMdc(mdc);
        try {
            task.run();
        } finally {
            RequestDataThreadLocalUtil.set(previousData);
            setMdc(previousMdc);
        }
    }

    private static void setMdc(Map<String, String> context) {
        // A null map means there was no context, so the MDC is emptied instead of keeping another
        // task's entries.
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }

}
