/*
 * Checks OkHttpUtils against the stub server. Each request's outcome reaches the callback on the
 * main thread, and each failure is first reported to the registered watch dogs with its url and
 * encoded params. Requests run one after another, each awaited with waitFor, which idles the main
 * looper so that posted callbacks run. A success adds one event and a failure two, hence the waits
 * for 1, 3, 5, 7 and 9 events.
 */
package com.netease.cc.common.okhttp;

import android.os.Looper;

import com.netease.cc.common.okhttp.callbacks.OkJsonObjectCallBack;
import com.netease.cc.common.okhttp.utils.IOkHttpErrorWatchDog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's rules: outcomes on the main thread, every failure told to the watch dogs.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilsTest {

    @Test
    public void failuresReachTheWatchDogAndCallbacksRunOnTheMainThread() throws Exception {
        // Answers /test/text with status 200 and a body that is not JSON.
        StubServer.start().route("*", "/test/text", exchange -> {
            byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        final Thread main = Looper.getMainLooper().getThread();
        final List<String> events = new ArrayList<>();
        OkHttpUtils.getInstance().addHttpErrorWatchDog(new IOkHttpErrorWatchDog() {
            @Override
            public void onError(int id, String url, String header, String params, Exception e) {
                // Records the url, the params and whether the call came on the main thread.
                events.add("dog " + url + " " + params + " " + (Thread.currentThread() == main));
            }
        });
        OkJsonObjectCallBack callBack = new OkJsonObjectCallBack() {
            @Override
            public void onError(Exception e, int statusCode) {
                events.add("error " + statusCode + " " + (Thread.currentThread() == main));
            }

            @Override
            public void onResponse(JSONObject response, int statusCode) {
                events.add("ok " + response.optInt("result", -1) + " " + (Thread.currentThread() == main));
            }
        };

        // The stub serves this path with a JSON result of 0, making it the only success.
        OkHttpUtils.get().url("http://live.stream.example/game/gametypesetting").build().execute(callBack);
        waitFor(() -> events.size() == 1);
        // A path with no route gives 404; the dog sees the query as n=7.
        OkHttpUtils.get().url("http://live.stream.example/missing").addParams("n", 7).build().execute(callBack);
        waitFor(() -> events.size() == 3);
        // A 200 whose body fails to parse still counts as a failure, reported with status 200 and
        // empty params.
        OkHttpUtils.get().url("http://live.stream.example/test/text").build().execute(callBack);
        waitFor(() -> events.size() == 5);
        // Nothing listens on port 1, so the connection fails and the status is 0.
        OkHttpUtils.get().url("http://localhost:1/closed").build().execute(callBack);
        waitFor(() -> events.size() == 7);
        // A null url is reported too, as the text null with status 0.
        OkHttpUtils.get().url(null).build().execute(callBack);
        waitFor(() -> events.size() == 9);

        assertEquals(List.of("ok 0 true",
                "dog http://live.stream.example/missing n=7 true", "error 404 true",
                "dog http://live.stream.example/test/text  true", "error 200 true",
                "dog http://localhost:1/closed  true", "error 0 true",
                "dog null  true", "error 0 true"), events);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, and fails with the message "timed out" once the
        // deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Callbacks are posted to the main looper, which Robolectric runs only when idled, so
            // each poll idles it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
