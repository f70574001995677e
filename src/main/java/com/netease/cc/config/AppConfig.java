/*
 * Static getters and setters for app-wide flags kept in one SharedPreferences file from
 * SharePreferenceHelper. The flags cover online log reporting, dump state, release state, the last
 * live game, and a crash log flag with its time. Every call fetches the preferences again through
 * getConfigSp. Most writes use apply(), which returns before the disk write. saveDumpState and
 * saveReleaseState use commit(), which writes synchronously, and the class-level SuppressLint
 * silences the lint warning about them.
 */
package com.netease.cc.config;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.netease.cc.cclivehelper.constants.SpConstants.AppConfigSp;
import com.netease.cc.utils.SharePreferenceHelper;

@SuppressLint("ApplySharedPref")
public class AppConfig {
    public static boolean getOnlineLogReportState() {
        // Defaults to true, so reporting stays on until false is saved.
        return getConfigSp().getBoolean(AppConfigSp.KEY_LOG_REPORT_STATE, true);
    }

    public static void saveOnlineLogReportState(boolean logReportState) {
        getConfigSp().edit().putBoolean(AppConfigSp.KEY_LOG_REPORT_STATE, logReportState).apply();
    }

    public static void saveDumpState(boolean dumpState) {
        getConfigSp().edit().putBoolean(AppConfigSp.KEY_DUMP_STATE, dumpState).commit();
    }

    public static boolean getDumpState() {
        return getConfigSp().getBoolean(AppConfigSp.KEY_DUMP_STATE, false);
    }

    public static void saveReleaseState(boolean isRelease) {
        getConfigSp().edit().putBoolean(AppConfigSp.KEY_RELEASE_FOR_CC, isRelease).commit();
    }

    public static boolean getReleaseState() {
        return getConfigSp().getBoolean(AppConfigSp.KEY_RELEASE_FOR_CC, false);
    }

    public static void saveLastLiveGame(int gameId) {
        getConfigSp().edit().putInt(AppConfigSp.KEY_LAST_LIVE_GAME, gameId).apply();
    }

    private static SharedPreferences getConfigSp() {
        return SharePreferenceHelper.getNormalSp(AppConfigSp.FILE);
    }

    public static boolean hasCrashLogFlag() {
        // False until setCrashLogFlag(true) has been saved.
        return getConfigSp().getBoolean(AppConfigSp.KEY_HAS_CRASHED_LOG, false);
    }

    public static void setCrashLogFlag(boolean hasCrashFlag) {
        getConfigSp().edit().putBoolean(AppConfigSp.KEY_HAS_CRASHED_LOG, hasCrashFlag).apply();
    }

    public static void setCrashTime(String crashTime) {
        getConfigSp().edit().putString(AppConfigSp.KEY_CRASHED_TIME, crashTime).apply();
    }

    public static String getCrashTime() {
        return getConfigSp().getString(AppConfigSp.KEY_CRASHED_TIME, "");
    }
}
