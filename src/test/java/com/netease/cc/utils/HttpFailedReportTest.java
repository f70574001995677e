/*
 * Makes requests that fail and checks the reports a StubServer receives for the monitor host's
 * /error/ paths. fail counts each onError in mDone, reports filters the stub's recorded requests,
 * and waitFor from OkHttpUtilsTest polls a condition. The second test sends reports to a path
 * where they fail, checks AppConfig's online report state, and moves the main looper on by ten
 * minutes to end the pause.
 */
package com.netease.cc.utils;

import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.callbacks.OkStringCallBack;
import com.netease.cc.config.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static com.netease.cc.common.okhttp.OkHttpUtilsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * App's watch dog reports failed requests to the report CGI; a failed report pauses
 * reporting for 10 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpFailedReportTest {

    private StubServer mServer;
    private int mDone;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        // Drops any recorded requests so report counts start at 0.
        mServer.clear();
    }

    @Test
    public void failedRequestIsReportedAsHttpFailed() throws Exception {
        fail("http://live.stream.example/missing");
        waitFor(() -> reports().size() == 1);

        // The body is a form: app=cc-livehelper is its first or last field, and info holds
        // key=value pairs split by ",,".
        String form = reports().get(0).bodyText();
        assertTrue(form, form.endsWith("&app=cc-livehelper") || form.startsWith("app=cc-livehelper&"));
        // Takes the info field's value out of the form with a regex and URL-decodes it.
        String info = URLDecoder.decode(form.replaceFirst(".*info=([^&]*).*", "$1"), StandardCharsets.UTF_8);
        assertTrue(info, info.startsWith("id=http_failed,,time="));
        assertTrue(info, info.contains(",,version=1.0,,"));
        assertTrue(info, info.endsWith(",,url=http://live.stream.example/missing,,rc=0"));
    }

    @Test
    public void failedReportIsNotReportedAgainAndPausesReportingForTenMinutes() throws Exception {
        // Reports now go to /error/down on the monitor host, where the report itself fails; the
        // field is static, so it stays set for later tests in the JVM.
        AppConstants.cgi_report = "http://monitor.stream.example/error/down";
        fail("http://live.stream.example/missing");
        waitFor(() -> !AppConfig.getOnlineLogReportState());
        // A failure during the pause: once both onError calls ran, the stub still holds one
        // report, so neither the failed report nor this failure was reported.
        fail("http://live.stream.example/missing-while-paused");
        waitFor(() -> mDone == 2);
        assertEquals(1, reports().size());

        // Ten minutes on the main looper end the pause: the state is true again and the next
        // failure is reported.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertTrue(AppConfig.getOnlineLogReportState());
        fail("http://live.stream.example/missing-after-pause");
        waitFor(() -> reports().size() == 2);
        assertTrue(reports().get(1).bodyText().contains("missing-after-pause"));
    }

    /**
     * Sends a GET that is expected to fail and counts its onError calls in mDone.
     */
    private void fail(String url) {
        OkHttpUtils.get().url(url).build().execute(new OkStringCallBack() {
            @Override
            public void onError(Exception e, int statusCode) {
                mDone++;
            }

            @Override
            public void onResponse(String response, int statusCode) {
            }
        });
    }

    /**
     * Only requests to monitor.stream.example under /error/ count as reports; other traffic on the
     * stub is ignored.
     */
    private List<StubServer.Request> reports() {
        List<StubServer.Request> reports = new ArrayList<>();
        for (StubServer.Request r : mServer.requests()) {
            if (r.host.equals("monitor.stream.example") && r.path.startsWith("/error/")) {
                reports.add(r);
            }
        }
        return reports;
    }
}
