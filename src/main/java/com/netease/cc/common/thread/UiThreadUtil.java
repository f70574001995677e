package com.netease.cc.common.thread;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {

    private static Handler sMainHandler;

    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Always posted, even from the UI thread, so the task runs after the caller returns.
     */
    public static void runOnUiThread(Runnable task) {
        getMainHandler().post(task);
    }
}
