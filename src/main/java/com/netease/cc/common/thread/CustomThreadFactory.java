package com.netease.cc.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2", ... so they can be told apart in logs and traces.
 */
public class CustomThreadFactory implements ThreadFactory {

    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger(1);

    public CustomThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, mName + "-" + mCount.getAndIncrement());
    }
}
