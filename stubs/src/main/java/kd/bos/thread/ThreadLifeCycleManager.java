// Stand-in for the Cosmic platform's kd.bos.thread.ThreadLifeCycleManager: wraps a pool so that each task runs with
// the request context of the thread that submitted it. It counts the tasks handed over and not done yet, so that the
// Host can wait for them before it ends (awaitIdle), as the platform's server keeps running.
package kd.bos.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {

    private static final AtomicInteger BUSY = new AtomicInteger();

    public static ExecutorService wrapExecutorService(ThreadPoolExecutor executor) {
        return new ContextExecutor(executor);
    }

    /** Runs the task with a copy of the submitter's request context, then drops it. */
    public static Runnable wrap(Runnable task) {
        final RequestContext ctx = RequestContext.get().copy();
        BUSY.incrementAndGet();
        return () -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
                BUSY.decrementAndGet();
            }
        };
    }

    /** Waits until every task handed to the pools is done, at most the given time; false when some still run. */
    public static boolean awaitIdle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (BUSY.get() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return BUSY.get() == 0;
    }

    private static final class ContextExecutor extends AbstractExecutorService {
        private final ExecutorService inner;

        ContextExecutor(ExecutorService inner) {
            this.inner = inner;
        }

        @Override
        public void execute(Runnable command) {
            inner.execute(wrap(command));
        }

        @Override
        public void shutdown() {
            inner.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return new ArrayList<>(inner.shutdownNow());
        }

        @Override
        public boolean isShutdown() {
            return inner.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return inner.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return inner.awaitTermination(timeout, unit);
        }
    }
}
