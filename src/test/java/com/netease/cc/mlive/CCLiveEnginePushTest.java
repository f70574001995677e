package com.netease.cc.mlive;

import android.content.Context;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;
import com.netease.cc.mlive.utils.SwitcherConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.PushReceiver;
import stubs.SdkEndpoints;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's push through the native stand-in (jobs 14, 17, 19): frames and user frames with their
 * header, measured figures, a lost receiver, restart, the CC link, and the servers the engine asks.
 */
@RunWith(RobolectricTestRunner.class)
public class CCLiveEnginePushTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /** event, arg1, arg2 (onUploadSpeedTested comes as event -1 with its error code) */
    private final LinkedBlockingQueue<int[]> mEvents = new LinkedBlockingQueue<>();
    private StubServer mServer;
    private PushReceiver mReceiver;
    private String mPushUrl;
    private CCLiveEngine mEngine;

    @Before
    public void setUp() throws Exception {
        System.setProperty("mlive.fixedip.host", "127.0.0.1");
        mServer = StubServer.start();
        SdkEndpoints.register(mServer);
        mServer.clear();
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        mReceiver = PushReceiver.listen(port);
        mPushUrl = "rtmp://127.0.0.1:" + port;
    }

    @After
    public void tearDown() throws Exception {
        mEngine.release();
        mReceiver.close();
        SdkThreads.awaitEnd();
    }

    private void createEngine(CCLiveConstants.URL_TYPE urlType) {
        mEngine = new CCLiveEngine(mContext, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE, urlType);
        mEngine.setMLiveCCListener(new LiveEventListener() {
            @Override
            public void onAccessEvent(int roomId, String token) {
            }

            @Override
            public void onLiveEvent(int event, int arg1, int arg2, Object extras) {
                mEvents.add(new int[]{event, arg1, arg2});
            }

            @Override
            public void onUploadSpeedTestProgress(int progress, int speed) {
            }

            @Override
            public void onUploadSpeedTested(int errorCode, int upSpeed, int rtt, int lossRate, int jitter,
                    int runtime, boolean completed, int uploadCode) {
                mEvents.add(new int[]{-1, errorCode, completed ? 1 : 0});
            }
        });
    }

    private void startLive() throws InterruptedException {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.startLive(new LiveConfig.Builder()
                .withMediaProjection(new MediaProjection(mContext, new IMediaProjection.Default()))
                .withStreamMode(CCLiveConstants.URL_TYPE.PUSHURL, mPushUrl)
                .withLiveQuality(6)
                .build());
        awaitEvent(LiveEventListener.LIVE_EVENT_START_STREAM);
    }

    /** Runs the main looper (events from the recorder) and its clock until the event comes. */
    private int[] awaitEvent(int event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            int[] e = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (e != null && e[0] == event) {
                return e;
            }
        }
        throw new AssertionError("no event " + event);
    }

    private PushReceiver.Packet awaitPacket(char type, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (PushReceiver.Packet p : mReceiver.packets()) {
                if (p.type == type && text.equals(new String(p.data, StandardCharsets.UTF_8))) {
                    return p;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no packet " + type + " " + text);
    }

    /** Waits for a request to host and path whose decoded query holds the text. */
    private void awaitRequest(String host, String path, String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (StubServer.Request r : mServer.requests()) {
                if (r.host.equals(host) && r.path.equals(path) && URLDecoder.decode(r.query, "UTF-8").contains(text)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no request to " + host + path + " with " + text);
    }

    private CCLiveEngineImp engineImp() {
        return ReflectionHelpers.getField(mEngine, "mEngineImp");
    }

    /** Returns once the engine thread has handled everything posted so far. */
    private void drainEngine() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        engineImp().post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** The encoder's output as the engine gets it. */
    private void encodedFrame(String content, long timestamp) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        engineImp().onFrameNew(data, data.length, timestamp);
    }

    @Test
    public void encodedAndUserFramesReachTheReceiverAndTheSpeedIsMeasured() throws Exception {
        startLive();
        mEngine.sendUserFrame("domain-7");
        drainEngine();
        // the user frame waits for the next encoded frame
        encodedFrame("frame-1", 40);
        assertEquals(40, awaitPacket('V', "frame-1").timestamp);
        long sinceStart = awaitPacket('U', "domain-7").timestamp;
        assertTrue(String.valueOf(sinceStart), sinceStart >= 0 && sinceStart < 10000);

        Thread.sleep(1100);
        String bigFrame = String.format("%65536s", "frame-2");
        encodedFrame(bigFrame, 80);
        awaitPacket('V', bigFrame);
        assertTrue(mEngine.getUploadSpeed() > 0);
        assertTrue(mEngine.getUploadLatency() >= 0);
    }

    @Test
    public void lostReceiverGivesThePushErrorAndRestartConnectsAgain() throws Exception {
        startLive();
        mReceiver.close();
        long end = System.currentTimeMillis() + 10000;
        while (!hasEvent(LiveEventListener.LIVE_EVENT_CDN_DISCONNECTED) && System.currentTimeMillis() < end) {
            encodedFrame("frame", 0);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(hasEvent(LiveEventListener.LIVE_EVENT_CDN_DISCONNECTED));

        mReceiver = PushReceiver.listen(Integer.parseInt(mPushUrl.substring(mPushUrl.lastIndexOf(':') + 1)));
        mEngine.restart();
        awaitEvent(LiveEventListener.LIVE_EVENT_STOP_STREAM);
        // two seconds later the live starts again with the same config
        awaitEvent(LiveEventListener.LIVE_EVENT_START_STREAM);
        long accepted = System.currentTimeMillis() + 10000;
        while (mReceiver.connections() == 0 && System.currentTimeMillis() < accepted) {
            Thread.sleep(20);
        }
        assertEquals(1, mReceiver.connections());
    }

    private boolean hasEvent(int event) {
        for (int[] e : mEvents) {
            if (e[0] == event) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ccLinkWithoutLinkServerReportsAStreamCreateError() throws Exception {
        createEngine(CCLiveConstants.URL_TYPE.CC);
        mEngine.startLive(new LiveConfig.Builder()
                .withMediaProjection(new MediaProjection(mContext, new IMediaProjection.Default()))
                .withLiveQuality(6)
                .build());
        awaitEvent(LiveEventListener.LIVE_EVENT_STREAM_CREATED_ERROR);
        assertEquals(0, mReceiver.connections());
    }

    @Test
    public void configsComeFromTheServersAndTheLiveIsLogged() throws Exception {
        startLive();
        awaitRequest("config.example", "/api/getswitchparams", "type=android");
        // the bitrate config's fixed address, pointed at this machine
        awaitRequest("127.0.0.1", "/api/getswitchparams", "type=android_br_config");
        long end = System.currentTimeMillis() + 10000;
        while (SwitcherConfig.getSwitcherValueInt(mContext, "version") != 101 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(16, SwitcherConfig.getSwitcherValueInt(mContext, "encoder_resolution_multiple"));
        awaitRequest("telemetry-b.example", "/game_sdk", "req start live");
    }

    @Test
    public void devModeAsksThisMachineAndThePresetDecidesTheUploadTestNotice() throws Exception {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.setDevMode(true);
        try {
            awaitRequest("127.0.0.1", "/api/getswitchparams", "type=android");
            mEngine.queryPresetParams();
            awaitRequest("127.0.0.1", "/api/getmobilepresetparams", "");
            // no speed-test address without the CC link server: error 11, noticed once the preset says so
            int[] tested;
            long end = System.currentTimeMillis() + 10000;
            do {
                mEngine.uploadTest(1);
                tested = awaitEvent(-1);
                assertEquals(11, tested[1]);
            } while (tested[2] == 0 && System.currentTimeMillis() < end);
            assertEquals(1, tested[2]);
        } finally {
            mEngine.setDevMode(false);
        }
    }
}
