package com.netease.cc.common.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Appends log lines to their files on one background thread, so the callers never wait for the
 * disk and the lines keep the order of the calls.
 */
public class Log2File {

    private static final String TAG = "Log2File";

    private static ExecutorService sExecutor = null;

    public static synchronized ExecutorService getExecutor() {
        return sExecutor;
    }

    public static synchronized void setExecutor(ExecutorService executor) {
        sExecutor = executor;
    }

    /**
     * Lets the queued lines be written, then the thread ends; the next line starts a new one.
     */
    public static synchronized void shutDownExecutor() {
        if (sExecutor != null) {
            sExecutor.shutdown();
            sExecutor = null;
        }
    }

    public static synchronized void log2file(final String path, final String line) {
        if (path == null) {
            return;
        }
        if (sExecutor == null) {
            sExecutor = Executors.newSingleThreadExecutor();
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                write(path, line);
            }
        });
    }

    private static void write(String path, String line) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(line);
            writer.write("\n");
        } catch (IOException e) {
            android.util.Log.e(TAG, "write " + path + " failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
