/*
 * Runs background tasks on one shared static pool of ten threads whose work queue has no bound.
 */
package com.netease.cc.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    private static final int CORE_POOL_SIZE = 10;
    private static final int MAX_POOL_SIZE = 10;
    /**
     * Core size equals max size and the LinkedBlockingQueue has no capacity limit, so tasks beyond
     * ten wait in the queue instead of adding threads.
     */
    private static ExecutorService fixedThreadPool =
            new CcThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>());

    public static void runOnThread(Runnable task){
        fixedThreadPool.execute(task);
    }
}
