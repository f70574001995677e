/*
 * A static logging facade over android.util.Log that can also pass formatted lines to Log2File.
 * Every public v/d/i/w/e overload goes through log(). log() drops everything while isEnabled is
 * false and resolves an empty tag. It then writes to Logcat when console output is on, and to file
 * when the caller asks or the level reaches the configured minimum. The file path generator and
 * formatter are created on the first file write and reused after that. setEnabled installs a
 * single-thread executor in Log2File when it has none.
 */
package com.netease.cc.common.log;

import android.text.TextUtils;

import java.util.concurrent.Executors;

public final class Log {
    /**
     * Each constant pairs an android.util.Log priority, from VERBOSE 2 up to ASSERT 7, with a
     * one-letter name; log() compares that number with mLogToFileLevelConfig.
     */
    public enum LEVEL {
        VERBOSE(android.util.Log.VERBOSE, "V"),
        DEBUG(android.util.Log.DEBUG, "D"),
        INFO(android.util.Log.INFO, "I"),
        WARN(android.util.Log.WARN, "W"),
        ERROR(android.util.Log.ERROR, "E"),
        ASSERT(android.util.Log.ASSERT, "A");

        final int level;
        final String levelString;

        LEVEL(int level, String levelString) {
            this.level = level;
            this.levelString = levelString;
        }

        public int getLevel()
        {
            return level;
        }
    };

    /**
     * Tag给定的情况下，整个软件将被统一命名
     */
    public static String GLOBAL_TAG = "";
    /**
     * When false, log() returns at once, so neither Logcat nor the file gets anything.
     */
    protected static boolean isEnabled = true; // 与Logcat的开关关联
    /**
     * 是否需要通过Logcat输出
     */
    protected static boolean isLog2ConsoleEnabled = true;

    /**
     * Both stay null until the first log2File call creates them; getPath returns null until then.
     */
    private static FilePathGenerator generator = null;
    private static LogFormatter formatter = null;
    /**
     * This is the lowest priority written to file even when the caller passes false. The default
     * of -1 is below every LEVEL priority, so until setLogToFileMinLevel is called every enabled
     * message also goes to file.
     */
    private static int mLogToFileLevelConfig = -1;

    /**
     * Throwing here blocks instances, even ones made by reflection.
     */
    private Log() {
        throw new AssertionError();
    }

    /**
     * 封装了详细行为。
     */
    private static void log(LEVEL level, String tag, String msg, Throwable tr, boolean isLog2FileEnabled) {
        if (!isEnabled) {
            // 将关闭文件读写功能
            return;
        }

        // The tag is resolved once, before both outputs, so Logcat and the file show the same tag.
        tag = getCurrentTag(tag);
        if (isLog2ConsoleEnabled) {
            log2Console(level, tag, msg, tr);
        }

        // Example: with the minimum set to 5 (WARN), a DEBUG call (3) that passes false skips the
        // file, while WARN, ERROR, ASSERT, or any call that passes true, is written.
        if (isLog2FileEnabled || level.level >= mLogToFileLevelConfig) {
            log2File(level, tag, msg, tr);
        }
    }

    /**
     * An empty tag falls back to GLOBAL_TAG, then to the class name of the first stack frame after
     * Log's own frames, the caller's. The stack-trace call's own frames before Log's differ between
     * runtimes, so Log's frames are found by class, not counted. Without such a frame the tag is null.
     */
    private static String getCurrentTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            if (TextUtils.isEmpty(GLOBAL_TAG)) {
                StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
                tag = null;
                // Starting at 1 keeps stacks[i - 1] in range, and the tag == null test ends the
                // loop at the first match.
                for (int i = 1; i < stacks.length && tag == null; i++) {
                    if (Log.class.getName().equals(stacks[i - 1].getClassName())
                            && !Log.class.getName().equals(stacks[i].getClassName())) {
                        tag = stacks[i].getClassName();
                    }
                }
            } else {
                tag = GLOBAL_TAG;
            }
        }
        return tag;
    }

    public static void setLogToFileMinLevel(int level) {
        mLogToFileLevelConfig = level;
        // The field is set first, so this DEBUG message already meets the new threshold: it
        // reaches the file only when level is 3 or lower. Its null tag is resolved from the stack.
        d("yks setLogToFileMinLevel = " + level, false);
    }

    protected static void log2Console(LEVEL level, String tag, String msg, Throwable thr) {
        // Each level maps to the matching android.util.Log method, with or without the throwable.
        // Only ASSERT and WARN switch to the throwable-only overload when msg is empty; the other
        // levels pass msg as given.
        switch (level) {
            case ASSERT:
                if (thr == null) {
                    android.util.Log.wtf(tag, msg);
                } else {
                    if (TextUtils.isEmpty(msg)) {
                        android.util.Log.wtf(tag, thr);
                    } else {
                        android.util.Log.wtf(tag, msg, thr);
                    }
                }
                break;
            case DEBUG:
                if (thr == null) {
                    android.util.Log.d(tag, msg);
                } else {
                    android.util.Log.d(tag, msg, thr);
                }
                break;
            case ERROR:
                if (thr == null) {
                    android.util.Log.e(tag, msg);
                } else {
                    android.util.Log.e(tag, msg, thr);
                }
                break;
            case INFO:
                if (thr == null) {
                    android.util.Log.i(tag, msg);
                } else {
                    android.util.Log.i(tag, msg, thr);
                }
                break;
            case VERBOSE:
                if (thr == null) {
                    android.util.Log.v(tag, msg);
                } else {
                    android.util.Log.v(tag, msg, thr);
                }
                break;
            case WARN:
                if (thr == null) {
                    android.util.Log.w(tag, msg);
                } else {
                    if (TextUtils.isEmpty(msg)) {
                        android.util.Log.w(tag, thr);
                    } else {
                        android.util.Log.w(tag, msg, thr);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void shutdownExecutor() {
        Log2File.shutDownExecutor();
    }
    /**
     * 1. 生成格式化的字符串（FORMAT）
     * 2. 把格式化的字符串插入dest给定的文件路径
     */
    private static void log2File(LEVEL level, String tag, String msg, Throwable tr) {
        if (generator == null) {
            generator = new FilePathGenerator.DateFilePathGenerator("", "", "");
        }
        if (formatter == null) {
            formatter = new LogFormatter.EclipseFormatter();
        }

        // The formatter returns an empty string for an empty tag or message, and that empty string
        // is still passed to Log2File.
        Log2File.log2file(generator.getPath(), formatter.format(level, tag, msg, tr));
    }

    public static String getPath() {
        return generator == null ? null : generator.getPath();
    }
    // ---------------------------------------------------
    // Part: Getters and Setters
    // ---------------------------------------------------

    public static boolean isEnabled() {
        return isEnabled;
    }

    public static void setEnabled(boolean enabled) {
        // The executor check runs on both enable and disable, and it replaces nothing when
        // Log2File already has an executor.
        isEnabled = enabled;
        if(Log2File.getExecutor() == null) {
            Log2File.setExecutor(Executors.newSingleThreadExecutor());
        }
    }

    public static void setLog2ConsoleEnabled(boolean enabled) {
        isLog2ConsoleEnabled = enabled;
    }

    @Deprecated
    public static String getTag() {
        return GLOBAL_TAG;
    }

    @Deprecated
    public static void setTag(String tag) {
        GLOBAL_TAG = tag;
    }

    // ---------------------------------------------------
    // Part: Public Static APIs
    // ---------------------------------------------------

    // Default with Strict logging settings.
    public static void v(String tag, String msg) {
        // Overloads without a tag pass null, so getCurrentTag chooses GLOBAL_TAG or the calling
        // class. Calls that pass false still reach the file when their level meets
        // mLogToFileLevelConfig.
        log(LEVEL.VERBOSE, tag, msg, null, false);
    }

    public static void v(String tag, String msg, boolean isLog2File) {
        log(LEVEL.VERBOSE, tag, msg, null, isLog2File);
    }

    public static void v(String msg, boolean isLog2File) {
        log(LEVEL.VERBOSE, null, msg, null, isLog2File);
    }

    public static void v(String tag, String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.VERBOSE, tag, msg, thr, isLog2File);
    }

    // Default with Strict logging settings.
    public static void d(String msg) {
        // The frame is taken at the fixed index 3, not searched by class as in getCurrentTag. Its
        // file name, line number and method name become a tag such as (Main.java:42)onCreate. That
        // tag is never empty, so GLOBAL_TAG is not used.
        StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
        String tag = "(" + stack.getFileName()+":" + stack.getLineNumber() + ")"+ stack.getMethodName();
        log(LEVEL.DEBUG, tag, msg, null, false);
    }

    // Default with Strict logging settings.
    public static void d(String tag, String msg) {
        log(LEVEL.DEBUG, tag, msg, null, false);
    }

    public static void d(String tag, String msg, boolean isLog2File) {
        log(LEVEL.DEBUG, tag, msg, null, isLog2File);
    }

    public static void d(String msg, boolean isLog2File) {
        log(LEVEL.DEBUG, null, msg, null, isLog2File);
    }

    public static void d(String tag, String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.DEBUG, tag, msg, thr, isLog2File);
    }

    public static void d(String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.DEBUG, null, msg, thr, isLog2File);
    }

    // Default with Strict logging settings.
    public static void i(String tag, String msg) {
        log(LEVEL.INFO, tag, msg, null, false);
    }

    public static void i(String tag, String msg, boolean isLog2File) {
        log(LEVEL.INFO, tag, msg, null, isLog2File);
    }

    public static void i(String msg, boolean isLog2File) {
        log(LEVEL.INFO, null, msg, null, isLog2File);
    }

    // Default with Strict logging settings.
    public static void w(String tag, String msg) {
        log(LEVEL.WARN, tag, msg, null, false);
    }

    public static void w(String tag, String msg, boolean isLog2File) {
        log(LEVEL.WARN, tag, msg, null, isLog2File);
    }

    public static void w(String msg, boolean isLog2File) {
        log(LEVEL.WARN, null, msg, null, isLog2File);
    }

    public static void w(String tag, String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.WARN, tag, msg, thr, isLog2File);
    }

    public static void w(String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.WARN, null, msg, thr, isLog2File);
    }

    /**
     * Every ERROR overload here takes isLog2File, so each error call states whether to force a
     * file write.
     */
    public static void e(String tag, String msg, boolean isLog2File) {
        log(LEVEL.ERROR, tag, msg, null, isLog2File);
    }

    public static void e(String msg, boolean isLog2File) {
        log(LEVEL.ERROR, null, msg, null, isLog2File);
    }

    public static void e(String tag, String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.ERROR, tag, msg, thr, isLog2File);
    }

    public static void e(String msg, Throwable thr, boolean isLog2File) {
        log(LEVEL.ERROR, null, msg, thr, isLog2File);
    }


} // @end class Log
