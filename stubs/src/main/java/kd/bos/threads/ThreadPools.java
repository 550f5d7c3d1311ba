// Stand-in for the Cosmic platform's kd.bos.threads.ThreadPools: a real pool of daemon worker threads; tasks run with
// the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

public class ThreadPools {

    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-pool-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /** Runs the task once on a pool thread named after it. */
    public static Future<?> executeOnce(String name, Runnable task) {
        Runnable inContext = ThreadLifeCycleManager.wrap(task);
        return POOL.submit(() -> {
            String old = Thread.currentThread().getName();
            Thread.currentThread().setName(name);
            try {
                inContext.run();
            } catch (RuntimeException e) {
                log.error(e);
                throw e;
            } finally {
                Thread.currentThread().setName(old);
            }
        });
    }
}
