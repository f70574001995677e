/*
 * Hooks crash handling into the app. initAppDump fills the crash handler's default post entity
 * with project, key, device and version fields, registers a callback that stores and reports the
 * crash time, and then starts handling. AppException marks a crash log as pending and then passes
 * the exception on to the default handler captured when it was built.
 */
package com.netease.cc.appdump;

import android.content.Context;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyCrashCallBack;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;
import com.netease.cc.common.log.Log;
import com.netease.cc.config.AppConfig;
import com.netease.cc.utils.DeviceInfo;
import com.netease.cc.utils.ReportUtil;

import java.util.Date;

public final class AppDumpUtil {

    /**
     * 初始化appdump
     *
     * @param context context
     */
    public static void initAppDump(final Context context) {
        Log.d("CCLiveTag", "initAppDump", true);

        AndroidCrashHandler handler = AndroidCrashHandler.getInstance();
        MyNetworkUtils networkUtils = handler.getNetworkUtils();
        MyPostEntity entity = networkUtils.getDefaultPostEntity();

        // The callback is set before startCrashHandle, so it is in place when handling begins. It
        // stores the crash time and the crash flag in AppConfig, where the log uploader reads
        // them.
        handler.setCallBack(new MyCrashCallBack() {
            @Override
            public void crashCallBack() {
                Log.e("AppDump", "***app崩溃，appdump crashCallBack***", true);
                String crashTime = ReportUtil.formatDate(new Date());
                AppConfig.setCrashTime(crashTime);
                AppConfig.setCrashLogFlag(true);

                ReportUtil.sendClientCrash1(context, crashTime);
                // Holds the crashing thread for 1.5 s so that the report started just above has
                // time to go out; an interrupt only ends the wait early.
                try {
                    // 休眠1.5s 尽量等待发送崩溃时间统计完成
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
        });

        entity.setParam("project", "cc");
        entity.setParam("appkey", "YOUR_APPDUMP_APPKEY");
        entity.setParam("os_type", "android");
        entity.setParam("uid", DeviceInfo.getDeviceSN());
        String appver = DeviceInfo.getAppVersionName(context);
        entity.setParam("client_v", "cc-livehelper-" + appver);
        handler.setEngineVersion(appver);
        handler.startCrashHandle(context, true);
    }

    public static class AppException implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultExHandler;

        /**
         * Captures the handler that is the default at construction time, so this object has to be
         * built before it is installed as the default, or it would hand each exception back to
         * itself.
         */
        public AppException() {
            defaultExHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {

            AppConfig.setCrashLogFlag(true);

            Log.e("AppDump", "***app java层崩溃本地捕捉***", e, true);

            if (defaultExHandler != null) {
                defaultExHandler.uncaughtException(t, e);
            }
        }
    }

}
