/*
 * Checks that starting the debug-log upload makes a chain of requests on StubServer: a GET for
 * upload info, a PUT of a zip of the log folder, then a GET that reports the download URL. After a
 * successful upload, neither the log file nor the temporary log.zip exists any more. setUp starts
 * the server, clears its recorded requests and writes one log file in a subfolder of the log
 * directory, which the zip must contain. find and report read the recorded requests in order and
 * return the first match or null. Failures are read from error-report bodies, whose info ends with
 * an rc reason.
 */
package com.netease.cc.appdump.log;

import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.constants.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stubs.StubServer;

import static com.netease.cc.common.okhttp.OkHttpUtilsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The debug-log upload against the stand-in log store.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLogFileUploadUtilTest {

    /**
     * Its recorded requests are what every assertion reads; find and report scan them in arrival
     * order.
     */
    private StubServer mServer;
    private File mLog;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        // Empties the recorded requests, so that find and report see only the requests this test
        // makes.
        mServer.clear();
        // The log sits in a subfolder, so the test also shows that nested files go into the zip
        // with their relative path.
        mLog = new File(Constants.LOG_DIRECTORY, "old/2020-01-02.log");
        // Files.write does not create parent folders, so without this the write would fail.
        mLog.getParentFile().mkdirs();
        Files.write(mLog.toPath(), "line 1\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void zipsTheLogFolderPutsLogZipAndReportsItsDownloadUrl() throws Exception {
        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        // The report GET is the last step of the chain, so once it is recorded the info and PUT
        // requests are recorded too.
        waitFor(() -> find("GET", "/debug/report") != null);

        StubServer.Request info = find("GET", "/v1/s3store/info");
        assertEquals("product=cc_live_helper&service=client_log&expire=21600", info.query);
        // The PUT path includes more than this prefix; put.path keeps all of it and is reused
        // below to build the expected download URL.
        StubServer.Request put = find("PUT", "/s3/cc_live_helper/client_log/");
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(put.body));
        ZipEntry entry;
        // Skips entries until one ends with the log's relative name; if none matches, entry ends
        // as null and the next assertion fails.
        while ((entry = zip.getNextEntry()) != null && !entry.getName().endsWith("old/2020-01-02.log")) {
        }
        assertNotNull(entry);
        // readAllBytes on a ZipInputStream reads only the current entry, here the matched log.
        assertEquals("line 1\n", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        // The bind query is URL-decoded so the embedded download URL can be matched as plain text.
        String bind = URLDecoder.decode(find("GET", "/debug/report").query, StandardCharsets.UTF_8);
        // Passing bind as the message shows the actual query if the match fails.
        assertTrue(bind, bind.contains("&url=http://api.stream.example" + put.path + "&type=debug"));
        assertFalse(mLog.exists());
        assertFalse(new File(Constants.DIRECTORY, "log.zip").exists());
    }

    @Test
    public void aSecondStartBeforeTheFirstEndsIsSkipped() throws Exception {
        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        // The second start comes straight after the first, while the first chain is still running.
        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        waitFor(() -> find("GET", "/debug/report") != null);
        int infos = 0;
        for (StubServer.Request r : mServer.requests()) {
            infos += r.path.startsWith("/v1/s3store/info") ? 1 : 0;
        }
        // One info request means the second start made no request of its own.
        assertEquals(1, infos);
    }

    @Test
    public void eachFailureIsReportedWithItsReason() throws Exception {
        // With this info URL the upload gets no upload info and fails with
        // rc=has_no_upload_authority.
        AppConstants.URL_GET_LOGS_UPLOAD_INFO = "http://api.stream.example/v1/s3store/none";
        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        waitFor(() -> report("upload_debug_failed,,") != null);
        assertTrue(report("upload_debug_failed,,").endsWith(",,rc=has_no_upload_authority"));

        // Clears the first failure's report, otherwise report() would find it again and the second
        // check would pass at once.
        mServer.clear();
        mServer.route("*", "/test/refusing-store", exchange -> {
            byte[] body = ("{\"code\":\"ok\",\"data\":{\"upload_url\":\"http://api.stream.example/test/refusing-store/1\","
                    + "\"download_url\":\"http://api.stream.example/test/refusing-store/1\"}}").getBytes(StandardCharsets.UTF_8);
            // GET gets 200 with valid upload info and PUT gets 403, so only the file upload step
            // fails, giving rc=uploadfile.
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("PUT") ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AppConstants.URL_GET_LOGS_UPLOAD_INFO = "http://api.stream.example/test/refusing-store";
        LocalLogFileUploadUtil.startUploadDebugLogFiles();
        waitFor(() -> report("upload_debug_failed,,") != null);
        assertTrue(report("upload_debug_failed,,").endsWith(",,rc=uploadfile"));
        // A failed upload leaves the log file in place.
        assertTrue(mLog.exists());
    }

    /**
     * Returns null when nothing matches, which the waitFor lambdas use as "not yet".
     */
    private StubServer.Request find(String method, String pathPrefix) {
        for (StubServer.Request r : mServer.requests()) {
            if (r.method.equals(method) && r.path.startsWith(pathPrefix)) {
                return r;
            }
        }
        return null;
    }

    /** The decoded info of the first error report with this id. */
    private String report(String id) {
        for (StubServer.Request r : mServer.requests()) {
            // Requests other than error reports map to an empty string, which never contains the
            // id.
            String info = r.path.equals("/error/report") ? URLDecoder.decode(r.bodyText(), StandardCharsets.UTF_8) : "";
            if (info.contains("info=id=" + id)) {
                // Removes one app parameter together with an ampersand on either side. The rest
                // can then be checked with endsWith even when the app parameter came last.
                return info.replaceFirst("&?app=cc-livehelper&?", "");
            }
        }
        return null;
    }
}
