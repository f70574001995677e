/*
 * Builds the app's external-storage folder paths once, at class load, with the log folder nested
 * inside the app folder.
 */
package com.netease.cc.cclivehelper.constants;

import android.os.Environment;

public class Constants {

    public static final String HEAD_DIRECTORY = "/cclivehelper";
    public static final String DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() +
            HEAD_DIRECTORY;
    public static final String LOG_DIRECTORY = DIRECTORY + "/log";
}
