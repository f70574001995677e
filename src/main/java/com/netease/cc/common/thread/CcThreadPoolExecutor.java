/*
 * A thread pool that works as a plain ThreadPoolExecutor, except that its threads come from
 * CustomThreadFactory.
 */
package com.netease.cc.common.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose threads are named after it.
 */
public class CcThreadPoolExecutor extends ThreadPoolExecutor {

    public CcThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                BlockingQueue<Runnable> workQueue) {
        // Each pool gets its own factory, so each pool names its threads CcThreadPoolExecutor-1,
        // -2 and so on, and two pools can repeat the same names.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                new CustomThreadFactory(CcThreadPoolExecutor.class.getSimpleName()));
    }
}
