/*
 * Application entry that first runs the base class's activity tracking, then stores itself in a
 * static field, loads the endpoint constants, enables logging, builds the shared HTTP client, and
 * starts dump and network-change watching. The client is handed to OkHttpUtils with 20-second
 * connect, read and write timeouts and two header interceptors. A watchdog on that client reports
 * each failed request, except requests to the report endpoint.
 */
package com.netease.cc.cclivehelper;

import com.netease.cc.appdump.AppDumpUtil;
import com.netease.cc.cclivehelper.base.BaseApp;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.common.log.Log;
import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.utils.CacheControlHeaderInterceptor;
import com.netease.cc.common.okhttp.utils.IOkHttpErrorWatchDog;
import com.netease.cc.common.okhttp.utils.UserAgentHeaderInterceptor;
import com.netease.cc.utils.CCNetworkChangeManager;
import com.netease.cc.utils.ReportUtil;
import com.netease.cc.utils.StringUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class App extends BaseApp {

    private static final String TAG = "App";

    static App sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate start", true);
        // getApplication returns null until this line has run.
        sApp = this;

        // Endpoint constants are loaded before the HTTP client is built, and the client's error
        // watchdog compares failing URLs against AppConstants.cgi_report.
        AppConstants.initCGI();

        Log.setEnabled(true);

        initOkHttpClient();

        AppDumpUtil.initAppDump(this);

        CCNetworkChangeManager.registerNetworkBroadcast(this);

        Log.d(TAG, "onCreate end", true);
    }

    public static App getApplication() {
        return sApp;
    }

    private void initOkHttpClient() {
        // 初始化OkHttpUtil
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20*1000, TimeUnit.MILLISECONDS)
                .readTimeout(20*1000, TimeUnit.MILLISECONDS)
                .writeTimeout(20*1000, TimeUnit.MILLISECONDS)
                .addInterceptor(new UserAgentHeaderInterceptor(this))
                .addInterceptor(new CacheControlHeaderInterceptor())
                .build();
        OkHttpUtils.initClient(okHttpClient);

        OkHttpUtils.getInstance().addHttpErrorWatchDog(new IOkHttpErrorWatchDog() {
            @Override
            public void onError(int id, String url, String header, String params, Exception e) {
                // 上报错误
                if (!StringUtil.isNullOrEmpty(url) && !url.startsWith(AppConstants.cgi_report)) {
                    // Failures whose URL starts with the report endpoint are skipped, so a failed
                    // report cannot trigger another report; null or empty URLs are skipped too.
                    ReportUtil.sendHttpFailedReport(App.this, url, id, header);
                }

            }
        });
    }

}
