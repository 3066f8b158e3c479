/*
 * Runs a task supplied by the caller on a shared pool of five threads and, while it keeps failing,
 * submits it again up to three times with a growing pause between attempts. retry blocks the
 * calling thread on each attempt's Future, so the task runs on a pool thread while the caller
 * waits. A success returns at once, and the third failure is rethrown to the caller. The pool is
 * static and shared by every caller.
 */
package com.huawei.bsp.data;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 重新执行线程。执行失败时等待后重试，最多执行MAX_TRY_TIME次
 */
@SuppressWarnings("checkstyle:DesignForExtensionCheck")
public final class RetryExecutor {

    private static final OssLog LOGGER = OssLogFactory.getLogger(RetryExecutor.class);

    private static final int MAX_TRY_TIME = 3;

    private static final ExecutorService RETRY_POOL = Executors.newFixedThreadPool(5);

    private RetryExecutor() {
    }

    /**
     * 重试指定的逻辑executor
     */
    public static void retry(final Executor executor) {
        int tryTime = 0;
        // An interrupt on the caller's thread ends the loop, and retry then returns without
        // throwing and without another attempt.
        while (tryTime < MAX_TRY_TIME && !Thread.currentThread().isInterrupted()) {
            tryTime++;
            Future<Void> future = RETRY_POOL.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    executor.doExe();
                    return null;
                }
            });
            try {
                future.get();
                return;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the loop condition stops further attempts.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                if (tryTime == MAX_TRY_TIME) {
                    LOGGER.error("retry failed {} times", MAX_TRY_TIME, e.getCause());
                    // Unchecked exceptions from doExe are rethrown unchanged. Any other cause,
                    // such as an Error, is wrapped in IllegalStateException.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                }
                retrySleep(tryTime);
            }
        }
    }

    private static void retrySleep(int tryTime) {
        try {
            // The pause grows linearly: 100 ms after the first failure and 200 ms after the
            // second. The third failure throws before any sleep.
            TimeUnit.MILLISECONDS.sleep(100L * tryTime);
        } catch (InterruptedException ex) {
            LOGGER.error("retry sleep interrup", ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 逻辑执行器接口，(通过客户业务逻辑来实现)
     */
    public interface Executor {
        void doExe();
    }

}
