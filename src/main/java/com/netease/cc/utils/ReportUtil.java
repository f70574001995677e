/*
 * Sends diagnostic reports to a server as URL-encoded form posts, each carrying one info string
 * built from fixed device fields plus event-specific key=value entries. The public helpers build
 * their entries and all pass through sendReport, which sends only while the network is available
 * and the online-report flag in AppConfig is set. A failed post clears that flag and schedules a
 * message on a main-thread handler that sets it again after a delay, so failures suspend reporting
 * for a while instead of retrying.
 */
package com.netease.cc.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.common.log.Log;
import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.callbacks.OkStringCallBack;
import com.netease.cc.config.AppConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportUtil {
    private static final String TAG = "ReportUtil";
    private static SimpleDateFormat sDateFormat = DateUtils.getSimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    /**
     * Created on the first failed post and then reused, so it keeps the context passed at that
     * time.
     */
    private static Handler mHandler = null;

    public ReportUtil() {
    }

    public static String formatDate(Date dt) {
        return sDateFormat.format(dt);
    }

    /**
     * Entries are joined with ",," into one string, for example
     * id=http_failed,,time=...,,src=android,,...,,url=...,,rc=404, which is sent as the info field
     * beside a fixed app field; urs is always sent with an empty value.
     */
    public static void sendReport(final Context context, String id, List<String> otherInfo) {
        Log.i(TAG, "begin sendReport id: " + id + StringUtil.join(otherInfo, ",,"), true);
        if (NetworkUtil.isNetworkAvailable(context) && AppConfig.getOnlineLogReportState()) {
            List<String> list = new ArrayList<>();
            list.add("id=" + id);
            list.add("time=" + formatDate(new Date()));
            list.add("src=android");
            list.add("device_type=" + DeviceInfo.getDeviceName());
            list.add("sys_version=" + DeviceInfo.getSdkVersion());
            list.add("version=" + DeviceInfo.getAppVersionName(context));
            list.add("deviceid=" + DeviceInfo.getDeviceSN());
            list.add("urs=");
            list.add("network=" + NetworkUtil.getConnectedTypeName(context));
            // With a null otherInfo nothing is posted even when the checks above pass; only the
            // begin line is logged.
            if (otherInfo != null) {
                list.addAll(otherInfo);
                Log.i(TAG, "sendReport info: " + StringUtil.join(list, ",,"), true);
                Map<String, String> params = new HashMap<>();
                params.put("info", StringUtil.join(list, ",,"));
                params.put("app", "cc-livehelper");
                OkHttpUtils.postUrlEncodeForm().url(AppConstants.cgi_report)
                        .content(params).build()
                        .execute(new OkStringCallBack() {
                            @Override
                            public void onError(Exception e, int statusCode) {
                                Log.e(TAG, "sendReport onError", e, false);
                                // Runs only on failure; a successful response is just logged.
                                pauseReport(context);
                            }

                            @Override
                            public void onResponse(String response, int statusCode) {
                                Log.i(TAG, "sendReport onResponse  " + response, true);
                            }
                        });
            }
        }
    }

    public static void sendClientCrash1(Context context, String crashTime) {
        List<String> list = new ArrayList<>();
        list.add("crash_time=" + crashTime);
        sendReport(context, "client_crash_1", list);
    }

    private static void pauseReport(Context context) {
        Log.d(TAG, "pauseReport", false);
        // Clearing the flag first makes sendReport skip every report until the handler restores
        // it.
        AppConfig.saveOnlineLogReportState(false);
        if (mHandler == null) {
            mHandler = new ReportHandler(context);
        }
        // RESET_TIME is 600000 ms, ten minutes. Each failure queues its own message, and any of
        // them firing sets the flag back to true.
        mHandler.sendEmptyMessageDelayed(ReportHandler.RESET_ONLINE_LOG_REPORT_STATE, ReportHandler.RESET_TIME);
    }

    public static void sendHttpFailedReport(final Context context, String url, int resultCode, String reason) {
        List<String> list = new ArrayList<>();
        list.add("url=" + url);
        list.add("rc=" + resultCode);
        // A null or empty reason is left out, so the entry list may hold only url and rc.
        if (StringUtil.isNotNullOrEmpty(reason)) {
            list.add("reason=" + reason);
        }
        sendReport(context, "http_failed", list);
    }

    public static void sendUploadDebugLogFailInfo(final Context context, String rc, long size) {
        List<String> list = new ArrayList<>();
        list.add("rc=" + rc);
        // Zero or negative sizes are omitted, while rc is always sent.
        if (size > 0) {
            list.add("size=" + size);
        }
        sendReport(context, "upload_debug_failed", list);
    }

    public static void sendClientCrash2(Context context, String crashTime) {
        List<String> list = new ArrayList<>();
        list.add("crash_time=" + crashTime);
        sendReport(context, "client_crash_2", list);
    }

    /**
     * Bound to the main looper of the given context, so the reset runs on the main thread whatever
     * thread the failed request called back on.
     */
    public static class ReportHandler extends Handler {
        public static final int RESET_TIME = 600000;
        public static final int RESET_ONLINE_LOG_REPORT_STATE = 0;
        public Context context;

        public ReportHandler(Context context) {
            super(context.getMainLooper());
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the reset code are ignored.
            switch (msg.what) {
                case RESET_ONLINE_LOG_REPORT_STATE:
                    Log.d(TAG, "resetReport", false);
                    AppConfig.saveOnlineLogReportState(true);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
