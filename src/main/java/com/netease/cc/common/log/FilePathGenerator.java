package com.netease.cc.common.log;

import android.text.TextUtils;

import com.netease.cc.cclivehelper.constants.Constants;
import com.netease.cc.utils.DateUtils;

import java.io.File;

/**
 * Tells Log which file a line goes to. An empty argument keeps the default: the folder
 * Constants.LOG_DIRECTORY, the name "cclivehelper", the suffix ".log".
 */
public abstract class FilePathGenerator {

    protected String dir = Constants.LOG_DIRECTORY;
    protected String filename = "cclivehelper";
    protected String suffix = ".log";

    public FilePathGenerator(String dir, String filename, String suffix) {
        if (!TextUtils.isEmpty(dir)) {
            this.dir = dir;
        }
        if (!TextUtils.isEmpty(filename)) {
            this.filename = filename;
        }
        if (!TextUtils.isEmpty(suffix)) {
            this.suffix = suffix;
        }
    }

    public abstract String getPath();

    /**
     * One file a day, e.g. log/cclivehelper_2020-01-02.log; the date is taken on each call, so
     * lines after midnight go to the next day's file.
     */
    public static class DateFilePathGenerator extends FilePathGenerator {

        public DateFilePathGenerator(String dir, String filename, String suffix) {
            super(dir, filename, suffix);
        }

        @Override
        public String getPath() {
            return dir + File.separator + filename + "_" + DateUtils.getCurrDate(DateUtils.LONG_DATE_FORMAT) + suffix;
        }
    }
}
