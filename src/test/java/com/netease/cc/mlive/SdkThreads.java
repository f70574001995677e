package com.netease.cc.mlive;

import android.os.Handler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * CCLiveEngine.release() only posts the release to the engine thread and returns. Robolectric runs
 * the next test in the same sandbox, with the same statics (HttpRequestMgr, CCMLGlobal, the GL
 * shadows), so a test that made an engine waits in its @After for the engine's threads to end.
 * A test that looks at what the engine thread did first lets it drain its queue.
 */
public final class SdkThreads {
    private static final List<String> NAMES = Arrays.asList("CCLiveEngineThread", "ScreenRecorderThread",
            "TextureMovieEncoder");
    private static final long TIMEOUT_MS = 30000;

    private SdkThreads() {
    }

    /** Returns once the thread has handled everything posted to the handler so far. */
    public static void drain(Handler handler) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Waits for every engine thread of this JVM to end; fails if one is still running after 30 s. */
    public static void awaitEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (NAMES.contains(thread.getName())) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
                if (thread.isAlive()) {
                    throw new AssertionError(thread.getName() + " still running after the test");
                }
            }
        }
    }
}
