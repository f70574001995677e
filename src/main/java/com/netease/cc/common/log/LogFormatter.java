/*
 * Turns a level, tag, message and optional throwable into one text line for the file log.
 * EclipseFormatter writes type=[tag], a tab, req_time=[the time from DateUtils.getNow()], a tab
 * and the message, then the throwable's stack trace after a line separator. The level is only
 * checked for null and is not printed.
 */
package com.netease.cc.common.log;

import android.text.TextUtils;

import com.netease.cc.utils.DateUtils;

public abstract class LogFormatter {

    public abstract String format(Log.LEVEL level, String tag, String msg, Throwable tr);

    public static class EclipseFormatter extends LogFormatter {
        @Override
        public String format(Log.LEVEL level, String tag, String msg, Throwable tr) {
            // A null tag from getCurrentTag also lands here, and the whole entry is dropped,
            // throwable included.
            if(level == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(msg)) {
                return "";
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("type=[" + tag + "]");
            buffer.append("\t");
            buffer.append("req_time=[" + DateUtils.getNow() + "]");
            buffer.append("\t");
            buffer.append(msg);

            if (tr != null) {
                buffer.append(System.getProperty("line.separator"));
                buffer.append(android.util.Log.getStackTraceString(tr));
            }

            return buffer.toString();
        }
    }

}
