// Stand-in for the maker's crash-report library (com.netease.androidcrashhandler), which no registry
// serves: catches uncaught Java exceptions, runs the callback, then hands the crash on to the handler
// that was installed before.
package com.netease.androidcrashhandler;

import android.content.Context;

public class AndroidCrashHandler {

    private static AndroidCrashHandler sInstance;

    private final MyNetworkUtils mNetworkUtils = new MyNetworkUtils();
    private MyCrashCallBack mCallBack;
    private String mEngineVersion;
    private boolean mStarted;

    public static synchronized AndroidCrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidCrashHandler();
        }
        return sInstance;
    }

    public MyNetworkUtils getNetworkUtils() {
        return mNetworkUtils;
    }

    public void setCallBack(MyCrashCallBack callBack) {
        mCallBack = callBack;
    }

    public void setEngineVersion(String engineVersion) {
        mEngineVersion = engineVersion;
    }

    public synchronized void startCrashHandle(Context context, boolean debug) {
        // Installed once: a second start keeps the first handler, which runs the latest callback.
        if (mStarted) {
            return;
        }
        mStarted = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (mCallBack != null) {
                    mCallBack.crashCallBack();
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }
}
