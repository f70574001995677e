/*
 * Writes one complete set of endpoint URLs into AppConstants' static fields, choosing between two
 * fixed sets by a single flag. The class is package-private and is reached through
 * AppConstants.initCGI.
 */
package com.netease.cc.cclivehelper.constants;

final class CGIInitHelper {

    /**
     * Each call overwrites all five fields, so calling again with the other flag switches the
     * whole set at once and leaves no field from the previous set.
     */
    public static final void initCGI(boolean devCGI) {
        if (devCGI) {
            // test
            AppConstants.cgi_report = "http://monitor.dev.stream.example/error/report";
            AppConstants.URL_GAME_SELECT_GAMES = "http://live.dev.stream.example/game/gametypesetting";
            AppConstants.URL_DUAL_SCREEN_BROADCAST = "http://dev.stream.example/activity/beta/m/daily/dual_screen_broadcast/";
            AppConstants.URL_GET_LOGS_UPLOAD_INFO = "http://api.dev.stream.example/v1/s3store/info";
            AppConstants.URL_REPORT_LOG_UPLOAD_BIND_INFO = "http://monitor.dev.stream.example/debug/report";
        } else {
            // ready
            AppConstants.cgi_report = "http://monitor.stream.example/error/report";
            AppConstants.URL_GAME_SELECT_GAMES = "http://live.stream.example/game/gametypesetting";
            AppConstants.URL_DUAL_SCREEN_BROADCAST = "https://stream.example/act/m/daily/dual_screen_broadcast/";
            AppConstants.URL_GET_LOGS_UPLOAD_INFO = "http://api.stream.example/v1/s3store/info";
            AppConstants.URL_REPORT_LOG_UPLOAD_BIND_INFO = "http://monitor.stream.example/debug/report";
        }
    }
}
