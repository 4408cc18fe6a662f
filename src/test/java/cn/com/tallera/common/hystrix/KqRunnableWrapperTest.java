/*
 * Checks that KqRunnableWrapper.of carries the caller's request data into a pool thread, and that
 * the thread does not keep that data for later tasks.
 */
package cn.com.tallera.common.hystrix;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class KqRunnableWrapperTest {

    @Test
    void requestDataReachesThePoolThreadAndLeavesItAfterwards() throws Exception {
        // A single thread, so the second task runs on the same thread as the first and would see
        // any data left behind.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        AtomicReference<String> seen = new AtomicReference<>();
        RequestDataThreadLocalUtil.set(new KqThreadData(null, "token-1", "127.0.0.1", null, null));
        try {
            // get waits for the task, so seen is set before it is read.
            pool.submit(KqRunnableWrapper.of(() -> seen.set(RequestDataThreadLocalUtil.get().getUaToken()))).get();
            assertThat(seen.get()).isEqualTo("token-1");
            // A task that is not wrapped must find no token on that thread.
            pool.submit(() -> seen.set(RequestDataThreadLocalUtil.get().getUaToken())).get();
            assertThat(seen.get()).isNull();
        } finally {
            // Clears the test thread's own data so it cannot reach later tests run on the same
            // thread.
            RequestDataThreadLocalUtil.remove();
            pool.shutdown();
        }
    }

}
