/*
 * Checks Log's two outputs. Lines marked for the file are written by Log2File's executor into a
 * dated file under the log directory. Calls without a tag reach logcat tagged with the calling
 * class. The first test blocks the executor with a latch to show that writing happens off the
 * calling thread, then shuts it down to flush the lines, and checks that the next file line makes
 * a fresh executor.
 */
package com.netease.cc.common.log;

import com.netease.cc.cclivehelper.constants.Constants;
import com.netease.cc.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

    @Test
    public void linesLandInOrderInTheDatedFileOffTheCallingThread() throws Exception {
        Log.setEnabled(true);
        ExecutorService executor = Log2File.getExecutor();
        // Hold the writer thread: if Log wrote on the calling thread, the calls below would block
        // or the file would already hold the lines.
        final CountDownLatch gate = new CountDownLatch(1);
        // This task holds the writer until the latch opens.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            }
        });

        Log.d("LogFileTest", "first line", true);
        Log.i("LogFileTest", "second line", true);
        Log.d("LogFileTest", "not to file", false); // the default threshold still files it
        File file = new File(Log.getPath());
        // The file sits in LOG_DIRECTORY and its name carries today's date as yyyy-MM-dd.
        assertEquals(new File(Constants.LOG_DIRECTORY).getAbsolutePath(), file.getParentFile().getAbsolutePath());
        assertTrue(file.getName().contains(DateUtils.getCurrDate("yyyy-MM-dd")));
        // The file may already exist from earlier lines of the day, but cannot yet hold this one.
        assertFalse(file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .contains("first line"));

        gate.countDown();
        // Opening the latch and shutting down lets the queued lines be written; waiting up to 5 s
        // for termination makes them readable.
        Log.shutdownExecutor();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        int n = lines.size();
        // Earlier lines of the same day may come before them, so only the last three are checked,
        // in call order.
        assertTrue(n >= 3);
        // Each line is type=[tag], a tab, req_time=[date and time to the second], a tab and the
        // message.
        assertTrue(lines.get(n - 3).matches(
                "type=\\[LogFileTest\\]\treq_time=\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\tfirst line"));
        assertTrue(lines.get(n - 2).endsWith("\tsecond line"));
        assertTrue(lines.get(n - 1).endsWith("\tnot to file"));

        // After the shutdown the next line starts a new writer.
        Log.e("LogFileTest", "after shutdown", true);
        ExecutorService next = Log2File.getExecutor();
        // The shutdown left the old executor finished, so a new one was made for this line.
        assertFalse(next == executor);
        Log.shutdownExecutor();
        assertTrue(next.awaitTermination(5, TimeUnit.SECONDS));
        List<String> all = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertTrue(all.get(all.size() - 1).endsWith("\tafter shutdown"));
    }

    @Test
    public void aMessageWithoutATagIsTaggedWithTheCallersClass() {
        Log.d("untagged debug", false);
        Log.e("untagged error", new Exception(), false);
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("untagged ")) {
                // The tagless overloads use the caller's class name, as seen through ShadowLog.
                assertEquals(LogFileTest.class.getName(), item.tag);
                n++;
            }
        }
        // Both the debug call and the error call were logged.
        assertEquals(2, n);
    }
}
