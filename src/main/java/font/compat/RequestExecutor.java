/*
 * Background-thread helpers for font loading. createExecutor makes a lazily started pool with a
 * single thread. execute runs a task on an executor and posts its result to the main thread.
 * submit runs a task and blocks for its result with a time limit. With a pool from createExecutor,
 * tasks queue and run one at a time in order.
 */
package font.compat;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs font requests off the main thread.
 */
class RequestExecutor {

    private RequestExecutor() {
    }

    /**
     * A pool of at most one thread, named name, running at the given Android thread priority; the
     * thread ends after keepAliveMs without work.
     */
    static ExecutorService createExecutor(final String name, final int priority, int keepAliveMs) {
        // Core size 0 with an unbounded queue means the first task starts the only thread and
        // later tasks wait in order; the pool never grows past one thread.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMs,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
                runnable -> new Thread(() -> {
                    // The priority is set inside the new thread because Process.setThreadPriority
                    // applies to the calling thread.
                    Process.setThreadPriority(priority);
                    runnable.run();
                }, name));
        // Lets the idle thread end after keepAliveMs. This call throws IllegalArgumentException
        // unless keepAliveMs is above 0.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs callable on executor and hands its result to consumer on the main thread; a callable
     * that throws hands over null.
     */
    static <T> void execute(Executor executor, final Callable<T> callable,
            final Consumer<T> consumer) {
        // The Handler is bound to the main looper, so it can be created on any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // Any exception becomes null, so the consumer must treat null as failure.
                result = null;
            }
            // Copied into a final local because result is assigned on two paths and the lambda
            // needs an effectively final value.
            final T delivered = result;
            mainHandler.post(() -> consumer.accept(delivered));
        });
    }

    /**
     * Runs callable on executor and waits up to timeoutMs for its result. Running out of time
     * counts as an interruption.
     */
    static <T> T submit(ExecutorService executor, Callable<T> callable, int timeoutMs)
            throws InterruptedException {
        try {
            return executor.submit(callable).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A failure inside callable comes out unchecked, wrapping the ExecutionException.
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            // On timeout the task is not cancelled and may still finish on the pool thread.
            throw new InterruptedException("timeout");
        }
    }
}
