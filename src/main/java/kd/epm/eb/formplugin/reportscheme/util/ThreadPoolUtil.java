/*
 * Builds a thread pool and returns it wrapped by the platform's ThreadLifeCycleManager. Each call
 * to getExecutorService creates a new pool, so callers never share one.
 */
package kd.epm.eb.formplugin.reportscheme.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.thread.ThreadLifeCycleManager;

import org.jetbrains.annotations.NotNull;

public class ThreadPoolUtil {

    /**
     * 创建线程池
     */
    private static ThreadPoolExecutor createThreadPoolExecutor() {
        // 核心线程数
        final int corePoolSize = 3;
        // 最大线程数
        final int maximumPoolSize = Math.max(corePoolSize, Runtime.getRuntime().availableProcessors() + 1);
        // 线程存活时长
        final long keepAliveTime = 30;

        // The deque has no capacity bound, so once the three core threads are busy, new tasks wait
        // in the queue instead of starting extra threads up to maximumPoolSize.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(@NotNull Runnable r) {
                        // Every thread gets the same localized name from the resource bundle, so
                        // threads cannot be told apart by name.
                        return new Thread(r, ResManager.loadKDString("全面预算-构造报表编制列表单据体行线程池任务", "BgTaskExportTemplateService_1", "epm-eb-business"));
                    }
                });
        // Core threads also end after 30 idle seconds, letting an unused pool drop to zero
        // threads.
        poolExecutor.allowCoreThreadTimeOut(true);

        return poolExecutor;
    }

    public static ExecutorService getExecutorService() {
        ThreadPoolExecutor poolExecutor = createThreadPoolExecutor();
        // 包装线程池以管理线程生命周期
        return ThreadLifeCycleManager.wrapExecutorService(poolExecutor);
    }
}
