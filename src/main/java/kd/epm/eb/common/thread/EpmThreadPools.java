package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;

/** The product's thread pools; their tasks run with the submitter's request context. */
public class EpmThreadPools {

    public static final ExecutorService CommPools = newPool("epm-comm-pool", 8);

    public static final ExecutorService RULE_EXECUTION_POOL = newPool("epm-rule-execution-pool", 4);

    private static ExecutorService newPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        return ThreadLifeCycleManager.wrapExecutorService(executor);
    }
}
