/*
 * Splits a duration into hours, minutes and seconds and returns them as zero-padded strings in a
 * Parcelable holder. convertChronometer takes milliseconds and convertTimer takes seconds. Hours
 * are not wrapped at 24, so long durations give hour strings of three or more digits.
 */
package com.netease.cc.cclivehelper.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeUtils {

    /***
     * 毫秒转格式化的时间
     *
     * @param liveTime 直播的时间
     * @return 格式化的时间
     */
    public static TimeFormatResult convertChronometer(long liveTime) {

        // Integer division drops any remainder: 3,723,500 ms gives hour 1, minute 2, second 3, and
        // the last 500 ms is lost.
        long hour = liveTime / 3600000L;
        long minute = (liveTime - hour * 3600000L) / 60000L;
        long second = (liveTime - hour * 3600000L - minute * 60000L) / 1000;

        TimeFormatResult res = new TimeFormatResult();
        // Only values below 10 get a leading "0", so 7 becomes "07" while 125 stays "125".
        res.hour = hour < 10 ? "0" + hour : String.valueOf(hour);
        res.minute = minute < 10 ? "0" + minute : String.valueOf(minute);
        res.second = second < 10 ? "0" + second : String.valueOf(second);
        return res;
    }

    /***
     * 秒转格式化的时间
     *
     * @param liveTimeSecs 直播的时间
     * @return 格式化的时间
     */
    public static TimeFormatResult convertTimer(long liveTimeSecs) {

        // Example: 3725 s gives hour 1, minute (3725 - 3600) / 60 = 2, and second 3725 - 3600 -
        // 120 = 5, formatted as "01", "02", "05".
        long hour = liveTimeSecs / 3600;
        long minute = (liveTimeSecs - 3600 * hour) / 60;
        long second = liveTimeSecs - 3600 * hour - 60 * minute;

        TimeFormatResult res = new TimeFormatResult();
        res.hour = hour < 10 ? "0" + hour : String.valueOf(hour);
        res.minute = minute < 10 ? "0" + minute : String.valueOf(minute);
        res.second = second < 10 ? "0" + second : String.valueOf(second);
        return res;
    }

    /**
     * Public string fields, left null when the no-argument constructor is used.
     */
    public static class TimeFormatResult implements Parcelable {

        public TimeFormatResult(String hour, String minute, String second) {
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        public String hour;//小时
        public String minute;//分钟
        public String second;//秒

        public TimeFormatResult() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields are written in the order hour, minute, second, and the Parcel constructor
            // must read them back in that same order.
            dest.writeString(this.hour);
            dest.writeString(this.minute);
            dest.writeString(this.second);
        }

        protected TimeFormatResult(Parcel in) {
            this.hour = in.readString();
            this.minute = in.readString();
            this.second = in.readString();
        }

        /**
         * Parcelable requires this static CREATOR so Android can rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<TimeFormatResult> CREATOR = new Parcelable.Creator<TimeFormatResult>() {
            @Override
            public TimeFormatResult createFromParcel(Parcel source) {
                return new TimeFormatResult(source);
            }

            @Override
            public TimeFormatResult[] newArray(int size) {
                return new TimeFormatResult[size];
            }
        };
    }
}
