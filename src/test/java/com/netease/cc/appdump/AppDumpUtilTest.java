package com.netease.cc.appdump;

import com.netease.cc.appdump.log.LocalLogFileUploadUtil;
import com.netease.cc.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import stubs.StubServer;

import static com.netease.cc.common.okhttp.OkHttpUtilsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * App.onCreate installs the crash handler through AppDumpUtil.initAppDump; a crash is
 * reported as client_crash_1, and the next debug-log upload reports its time once as client_crash_2.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDumpUtilTest {

    private StubServer mServer;

    @Test
    public void crashIsStoredAndReportedThenSentOnceWithTheNextUpload() throws Exception {
        mServer = StubServer.start();
        mServer.clear();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("test crash");
            }
        });
        thread.start();
        thread.join();

        final String time = AppConfig.getCrashTime();
        assertFalse(time.isEmpty());
        assertTrue(AppConfig.hasCrashLogFlag());
        waitFor(() -> count("client_crash_1,,", time) == 1);

        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        waitFor(() -> bindQuery().contains("&type=crash"));
        assertEquals(1, count("client_crash_2,,", time));
        assertEquals("", AppConfig.getCrashTime());
        assertFalse(AppConfig.hasCrashLogFlag());

        mServer.clear();
        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        waitFor(() -> bindQuery().contains("&type=debug"));
        assertEquals(0, count("client_crash_2,,", ""));
    }

    /** Error reports with this id whose info ends with this crash time. */
    private int count(String id, String time) {
        int n = 0;
        for (StubServer.Request r : mServer.requests()) {
            String info = r.path.equals("/error/report") ? URLDecoder.decode(r.bodyText(), StandardCharsets.UTF_8) : "";
            if (info.contains("info=id=" + id) && info.replaceFirst("&?app=cc-livehelper&?", "").contains(
                    ",,crash_time=" + time)) {
                n++;
            }
        }
        return n;
    }

    private String bindQuery() {
        for (StubServer.Request r : mServer.requests()) {
            if (r.path.startsWith("/debug/report")) {
                return URLDecoder.decode(r.query, StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
