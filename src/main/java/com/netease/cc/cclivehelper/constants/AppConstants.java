/*
 * Holds the endpoint URLs, which stay null until initCGI fills them, plus a fixed log tag and the
 * DEBUG switch. Callers must run initCGI before reading any URL field.
 */
package com.netease.cc.cclivehelper.constants;

import com.netease.cc.common.log.Log;
import com.netease.cc.config.AppConfig;

public class AppConstants {

    public static String cgi_report;
    // 游戏所有列表：已选游戏
    public static String URL_GAME_SELECT_GAMES;
    // url：双屏直播活动
    public static String URL_DUAL_SCREEN_BROADCAST;
    // url：生成log上传参数的CGI
    public static String URL_GET_LOGS_UPLOAD_INFO;
    // url：上报debug日志
    public static String URL_REPORT_LOG_UPLOAD_BIND_INFO;

    public static final String TAG = "CCLiveTag";


    //true: 使用测试环境  false: 使用生产环境
    public static boolean DEBUG = false;

    /**
     * Dev endpoints are chosen only when DEBUG is true and the release flag from AppConfig is
     * false; either flag alone selects production.
     */
    public static void initCGI() {
        boolean isReleaseCC = AppConfig.getReleaseState();
        Log.d(TAG, "initCGI, isRelease:" + isReleaseCC, true);
        CGIInitHelper.initCGI(DEBUG && !isReleaseCC);
    }
}
