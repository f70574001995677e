/*
 * Formats, parses and compares dates. Most methods build a fresh SimpleDateFormat or Calendar
 * fixed to GMT+08 and Locale.CHINA through getSimpleDateFormat and getCalendar, so no formatter
 * instance is shared between calls. Parsing helpers report failure as null, -1 or 0 rather than
 * throwing, except where noted. The display helpers getChinaDay, getChinaDay2,
 * convertTimestampToDate and getDiffCurrentTime compare a time with the current date and choose
 * either a relative label or a formatted string.
 */
package com.netease.cc.utils;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static final String FORMAT_ONE = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_TWO = "yyyy-MM-dd HH:mm";
    public static final String DATE_FORMAT_HH_MM_SS = "HH:mm:ss";
    private static final String DATE_FORMAT_ONLY_TIME = "HH:mm";
    private static final String DATE_FORMAT_FULL = "MM月dd日  HH:mm";
    private static final String YESTERDAY = "昨天 ";
    public final static String LONG_DATE_FORMAT = "yyyy-MM-dd";
    public final static String LONG_DATE_FORMAT2 = "yyyyMMdd";
    public final static String SHORT_DATE_FORMAT = "MM-dd";

    /**
     * Returns a new Calendar each call, holding the current instant, with its fields read in
     * GMT+08.
     */
    public static Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return calendar;
    }

    /**
     * Unlike most methods here, this one sets no time zone, so the result follows the device's
     * default zone.
     */
    public static String getHhMmSs() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        Date date = new Date();
        return format.format(date);
    }

    public static SimpleDateFormat getSimpleDateFormat(String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.CHINA);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return simpleDateFormat;
    }

    public static SimpleDateFormat getSimpleDateFormat(String format, TimeZone timeZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.CHINA);
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat;
    }

    /**
     * With lenient parsing off, out-of-range fields such as month 13 or "02-30" are rejected. Any
     * failure, including a null dateStr, yields null.
     */
    public static Date stringToDate(String dateStr, String format) {
        SimpleDateFormat dateFormat = getSimpleDateFormat(format);
        Date d = null;
        try {
            dateFormat.setLenient(false);
            d = dateFormat.parse(dateStr);
        } catch (Exception e) {

        }

        return d;
    }

    public static String dateToString(Date date, String format) {
        SimpleDateFormat dateFormat = getSimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * Returns 1 for Sunday through 7 for Saturday, in GMT+08.
     */
    public static long whichDayInWeek() {
        Calendar cal = getCalendar();
        cal.setTime(new Date());
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 获取当前时间
     *
     * @param format
     */
    public static String getCurrDate(String format) {
        return dateToString(new Date(), format);
    }

    /**
     * A negative daysLater moves the date backwards. Example: daysLater 2 adds 172,800,000 ms.
     */
    public static String getLaterDate(String format, int daysLater) {
        Date date = new Date();
        date.setTime(date.getTime() + ((long) daysLater) * 24 * 60 * 60 * 1000);
        return dateToString(date, format);
    }

    /**
     * 按照format 将 date 转成 long 长整型表示的时间
     *  @param date
     * @param format
     * @return
     */
    public static long getLongFromFormat(String date, String format) {
        // A null date or format throws; a string that fails to parse returns -1 instead.
        if (date == null || format == null) {
            throw new RuntimeException("date and format must not null");
        }
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat(format);
        Date parse = null;
        try {
            parse = mFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse != null ? parse.getTime() : -1;
    }

    /**
     * 获取之前或者之后的时间
     *
     * @param msStart 参照的时间毫秒数
     * @param daysPre    距离参照时间的天数
     * @return
     */
    public static String getPreDate(long msStart, String format, int daysPre) {
        // Moves the date back by daysPre × 86,400,000 ms before formatting; a negative daysPre
        // moves it forward.
        Date date = new Date(msStart);
        date.setTime(date.getTime() - ((long) daysPre) * 24 * 60 * 60 * 1000);
        return dateToString(date, format);
    }

    /**
     * 获取之前或者之后的时间
     *
     * @param msStart 参照的时间毫秒数
     * @param daysPre    天数
     * @return
     */
    public static long getPreDate(long msStart, int daysPre) {
        // Same shift as the formatting overload, but returns epoch milliseconds.
        Date date = new Date(msStart);
        date.setTime(date.getTime() - ((long) daysPre) * 24 * 60 * 60 * 1000);
        return date.getTime();
    }

    public static int getToMonth() {
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
        return getCalendar().get(Calendar.MONTH) + 1;
    }

    public static int getToYear() {
        return getCalendar().get(Calendar.YEAR);
    }

    /**
     * 日期差
     */
    public static boolean timeMinDiff(String before, String after, int minDiff) {
        // Both strings must match "yyyy-MM-dd HH:mm" exactly, or the result is false. Minutes are
        // truncated and the test is strictly greater. Example: 10:00 to 10:05 with minDiff 5 gives
        // 5, which is not greater, so false.
        Date beforeDay = stringToDate(before, "yyyy-MM-dd HH:mm");
        Date afterDay = stringToDate(after, "yyyy-MM-dd HH:mm");
        if (beforeDay != null && afterDay != null) {
            int min = (int) ((afterDay.getTime() - beforeDay.getTime()) / 1000 / 60);
            if (min > minDiff)
                return true;
        }
        return false;
    }

    /**
     * 获取当前时间与参数日期的天数差
     */
    public static long dayDiffCurr(String before) {
        // Both dates sit at midnight GMT+08, so the division counts whole calendar days. before
        // must parse as yyyy-MM-dd; otherwise beforeDate is null and getTime throws.
        Date currDate = stringToDate(currDay("yyyy-MM-dd"), "yyyy-MM-dd");
        Date beforeDate = stringToDate(before, "yyyy-MM-dd");
        return (currDate.getTime() - beforeDate.getTime()) / (24 * 60 * 60 * 1000);
    }

    /**
     * 获取当前时间与参数时间的时间差(毫秒)
     */
    public static long timeDiffCurr(String before) {
        Date currDate = new Date();
        // before must parse as "yyyy-MM-dd HH:mm:ss", or getTime on the null result throws. A
        // future time gives a negative difference.
        Date beforeDate = stringToDate(before, "yyyy-MM-dd HH:mm:ss");
        return currDate.getTime() - beforeDate.getTime();
    }

    /**
     * 获取当前日期
     */
    public static String getNow() {
        Calendar today = getCalendar();
        return dateToString(today.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    /* 判断两个日期是否是同一天 */
    public static boolean isSameDate(Date date1, Date date2) {
        // Both dates are split into fields in GMT+08, so two instants on the same UTC day can
        // still differ here.
        Calendar cal1 = getCalendar();
        cal1.setTime(date1);
        Calendar cal2 = getCalendar();
        cal2.setTime(date2);
        boolean isSameYear = cal1.get(Calendar.YEAR) == cal2
                .get(Calendar.YEAR);
        boolean isSameMonth = isSameYear
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean isSameDate = isSameMonth
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2
                .get(Calendar.DAY_OF_MONTH);
        return isSameDate;
    }

    /**
     * 获取当前时间
     */
    public static String currDay(String format) {
        return dateToString(new Date(), format);
    }

    public static int getIntervalDaysWithNow(int stamp) {
        // stamp is in epoch seconds. An int holds the seconds count, as stamp is an int too.
        int currentStamp = (int) (System.currentTimeMillis() / 1000);
        int intervalStamp = stamp - currentStamp;
        if (intervalStamp < 0) {
            return -1;
        }
        int days = intervalStamp / 86400;
        // Adds a day when the interval crosses a UTC midnight, because epoch seconds modulo 86400
        // give the time since UTC midnight. Example: now is 86,000 s into the UTC day and stamp is
        // 1,000 s ahead, so days starts at 0, 86,000 + 1,000 ≥ 86,400, and the result is 1.
        boolean hasInterval = (currentStamp % 86400 + intervalStamp % 86400) >= 86400;
        days = hasInterval ? days + 1 : days;
        return days;
    }


    //毫秒到时间 yyyy年MM月dd日 HH:mm
    public static String getyyyyMMddHHmmss2(long ms) {
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date date = new Date(ms);
        String string = mFormat.format(date);

        return string;
    }

    //毫秒到时间 yyyy-MM-dd HH:mm:ss
    public static String getyyyyMMddHHmmss(long ms) {
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(ms);
        String string = mFormat.format(date);

        return string;
    }

    //毫秒到MM钟表时间 MM月dd日 HH:mm:ss
    public static String getMMddHHmmss(long ms) {
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("MM月dd日 HH:mm:ss");
        Date date = new Date(ms);
        String string = mFormat.format(date);

        return string;
    }

    //毫秒到MM钟表时间 MM.dd HH:mm
    public static String getMMddHHmm(long ms) {
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("MM.dd HH:mm");
        Date date = new Date(ms);
        String string = mFormat.format(date);
        return string;
    }

    //毫秒到yyyy钟表时间 yyyy-MM-dd
    public static String getyyyyMMdd(long ms) {
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat(LONG_DATE_FORMAT);
        Date date = new Date(ms);
        String string = mFormat.format(date);
        return string;
    }

    //毫秒到短日期格式
    public static String getShortyyyyMMdd(long ms) {
        Date date = new Date(ms);
        // Uses the device locale's short date style, so the pattern differs by locale; only the
        // zone is fixed to GMT+08.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return format.format(date);
    }

    //毫秒到HHmm钟表时间 HH:mm
    public static String getHHmm(long ms) {
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat(DATE_FORMAT_ONLY_TIME);
        Date date = new Date(ms);
        String string = mFormat.format(date);
        return string;
    }

    //yyyy-MM-dd转成毫秒
    public static long getLongFromyyyyMMdd(String date) {
        // Returns 0 for a null string and -1 for one that does not parse, so callers can tell the
        // two apart.
        if (date == null)
            return 0;

        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat(LONG_DATE_FORMAT);
        Date parse = null;
        try {
            parse = mFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse != null ? parse.getTime() : -1;
    }

    //yyyy-MM-dd HH:mm:ss时间转成毫秒
    public static long getLongFromyyyyMMddHHmmss(String date) {

        // Differs from getLongFromyyyyMMdd in having no null check before parse.
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date parse = null;
        try {
            parse = mFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse != null ? parse.getTime() : -1;


    }

    //yyyy-MM-dd HH:mm时间转成毫秒
    public static long getLongFromyyyyMMddHHmm(String date) {

        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm");
        Date parse = null;
        try {
            parse = mFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parse != null ? parse.getTime() : -1;

    }

    //得到时间戳 yyyy-MM-dd HH:mm:ss
    public static String getTimeStamps() {
        long ms = System.currentTimeMillis();
        SimpleDateFormat mFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(ms);
        String string = mFormat.format(date);
        return string;
    }

    //时间转成显示时间
    public static String getChinaDay(Date date, int type) {
        // Both dates are cut to a GMT+08 day by a yyyy-MM-dd round trip. getNow's full timestamp
        // still parses because DateFormat.parse reads only the leading date part. The day
        // difference then chooses the label: -2 gives the day-before-yesterday word, -1 gives
        // yesterday, 0 gives HH:mm, and any other value, including future days, uses type 1 for
        // the short locale date or any other type for the full date-time with Chinese labels.
        SimpleDateFormat sdf = getSimpleDateFormat("yyyy-MM-dd");

        String result = "";
        try {
            Date target = sdf.parse(sdf.format(date));
            Date currentDate = sdf.parse(DateUtils.getNow());
            Calendar cal = getCalendar();
            cal.setTime(target);
            long time1 = cal.getTimeInMillis();
            cal.setTime(currentDate);
            long time2 = cal.getTimeInMillis();
            // Both values are whole midnights, so the quotient is an exact day count. Example:
            // target two days before today gives -172,800,000 / 86,400,000 = -2.
            long between_days = (time1 - time2) / (1000 * 3600 * 24);

            int xcts = Integer.parseInt(String.valueOf(between_days));

            switch (xcts) {
                case -2:
                    result = "前天";
                    break;

                case -1:
                    result = "昨天";
                    break;
                case 0:
                    result = getHHmm(date.getTime());
                    break;
                default:
                    switch (type) {
                        case 1:
                            result = getShortyyyyMMdd(date.getTime());
                            break;
                        default:
                            result = DateUtils.getyyyyMMddHHmmss2(date.getTime());
                            break;
                    }
                    break;

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as getChinaDay except that it has no -2 case, so two days ago falls through to the
     * type-based date format.
     */
    public static String getChinaDay2(Date date, int type) {
        SimpleDateFormat sdf = getSimpleDateFormat("yyyy-MM-dd");

        String result = "";
        try {
            Date target = sdf.parse(sdf.format(date));
            Date currentDate = sdf.parse(DateUtils.getNow());
            Calendar cal = getCalendar();
            cal.setTime(target);
            long time1 = cal.getTimeInMillis();
            cal.setTime(currentDate);
            long time2 = cal.getTimeInMillis();
            long between_days = (time1 - time2) / (1000 * 3600 * 24);

            int xcts = Integer.parseInt(String.valueOf(between_days));

            switch (xcts) {

                case -1:
                    result = "昨天";
                    break;
                case 0:
                    result = getHHmm(date.getTime());
                    break;
                default:
                    switch (type) {
                        case 1:
                            result = getShortyyyyMMdd(date.getTime());
                            break;
                        default:
                            result = DateUtils.getyyyyMMddHHmmss2(date.getTime());
                            break;
                    }
                    break;

            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike stringToDate, this leaves lenient parsing on, so "2020-13-01" rolls over into the
     * next year instead of failing. It returns null for null input.
     */
    public static Date String2Date(String dateString, String format) {
        if (dateString == null)
            return null;
        SimpleDateFormat sdf = getSimpleDateFormat(format);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertTimestampToDate(long timestamp) {

        // timestamp is in seconds, so each use multiplies it by 1000.
        java.sql.Date msgDate = new java.sql.Date(timestamp * 1000);

        Calendar nowCalendar = getCalendar();

        // set(year, month, day, 0, 0) clears only the hour and minute, so currentDateTime is
        // today's GMT+08 midnight plus the current seconds and milliseconds.
        nowCalendar.set(nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH),
                nowCalendar.get(Calendar.DAY_OF_MONTH), 0, 0);

        long currentDateTime = nowCalendar.getTimeInMillis();

        String s;

        // isToday judges "today" in the device's default zone, while the thresholds and formatting
        // use GMT+08.
        if (android.text.format.DateUtils.isToday(timestamp * 1000)) {//今天

            SimpleDateFormat sdf = getSimpleDateFormat(DATE_FORMAT_ONLY_TIME);

            s = sdf.format(msgDate);
        } else if (currentDateTime - timestamp * 1000 > 1000 * 60 * 60 * 24) {//前天以前
            SimpleDateFormat sdf = getSimpleDateFormat(DATE_FORMAT_FULL);
            s = sdf.format(msgDate);
        } else {//昨天
            SimpleDateFormat sdf = getSimpleDateFormat(DATE_FORMAT_ONLY_TIME);

            s = YESTERDAY + sdf.format(msgDate);
        }

        return s;
    }

    public static int getAgeByBirthday(@NonNull String birthday) {
        Calendar cal = getCalendar();
        Calendar curCal = getCalendar();


        java.text.DateFormat df = getSimpleDateFormat("yyyy-MM-dd");
        // 115 is returned when the birthday does not parse as yyyy-MM-dd.
        int age = 115;
        // birthday.trim 去除字符两头的空格（ “ 2011-11-11 ” 》“2011-11-11”）
        try {
            Date date = df.parse(birthday.trim());
            cal.setTime(date);

            // 缺省 birthday格式2011-11-11   年 月 日
            age = curCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        } catch (ParseException e) {
            e.printStackTrace();

        }

        return age;
    }

    /**
     * Milliseconds until the next GMT+08 midnight. Example: at 23:00 it
     * returns 3,600,000.
     */
    public static long getTodayRemainMillis() {
        Calendar cal = getCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Today's midnight plus 86,400,000 is the next midnight. The clock is read a second time
        // here, so the result can be off by the milliseconds that passed between the two reads.
        long remainMillis = (24 * 60 * 60 * 1000) + cal.getTimeInMillis() - System.currentTimeMillis();
        Log.v("today", String.format("remain times = %s curstamp = %s", remainMillis, cal.getTimeInMillis()));
        return remainMillis;
    }

    /* 获取与当前时间的差值*/
    public static String getDiffCurrentTime(String before) {
        // Thresholds: under one hour, including any future time, gives the within-an-hour label.
        // Under 24 h gives whole hours plus the hours-ago suffix, for example 90 minutes gives 1.
        // Under 7 days gives whole days plus the days-ago suffix, for example 50 h gives 2.
        // Anything older gives yyyy-MM-dd.
        Date currDate = stringToDate(currDay("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
        Date beforeDate = stringToDate(before, "yyyy-MM-dd HH:mm:ss");
        if (beforeDate != null) {
            long diffTime = currDate.getTime() - beforeDate.getTime();
            if (diffTime < 60L * 60 * 1000) {//1小时内
                return "1小时内";
            } else if (diffTime >= 60L * 60 * 1000 && diffTime < 24L * 60 * 60 * 1000) {//1hour~24hour
                return  diffTime/(60L * 60 * 1000) + "小时前";
            }
            else if (diffTime >= 24L * 60 * 60 * 1000 && diffTime < 7L * 24 * 60 * 60 * 1000) {//1d~1w
                return  diffTime/(24L * 60 * 60 * 1000) + "天前";
            }
            else {
                // This formatter has no zone set, so the date uses the device default zone rather
                // than GMT+08.
                SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                return sdf.format(beforeDate);
            }
        }
        // A string that does not parse is returned unchanged.
        return before;
    }

}
