package com.netease.cc.mlive;

import java.util.Arrays;
import java.util.List;

/**
 * CCLiveEngine.release() only posts the release to the engine thread and returns. Robolectric runs
 * the next test in the same sandbox, with the same statics (HttpRequestMgr, CCMLGlobal, the GL
 * shadows), so a test that made an engine waits in its @After for the engine's threads to end.
 */
public final class SdkThreads {
    private static final List<String> NAMES = Arrays.asList("CCLiveEngineThread", "ScreenRecorderThread",
            "TextureMovieEncoder");
    private static final long TIMEOUT_MS = 30000;

    private SdkThreads() {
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
