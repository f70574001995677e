/*
 * Drives a CCLiveEngine end to end against a local PushReceiver, which records pushed packets, and
 * a StubServer, which records HTTP requests, then asserts on what those two saw. Each test builds
 * its engine through createEngine, which attaches the shared LiveEvents listener. tearDown
 * releases mEngine without a null check, so every test must create one. Most tests start the live
 * through startCreatedLive, which blocks until the start-stream event. Engine internals are
 * reached by reflection through engineImp, so encoded frames can be fed straight into onFrameNew.
 * The polling helpers awaitPacket and awaitRequest retry for ten seconds before failing.
 */
package com.netease.cc.mlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;

import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;
import com.netease.cc.mlive.cover.CoverHelper;
import com.netease.cc.mlive.model.BitrateConfig;
import com.netease.cc.mlive.utils.HttpRequestMgr;
import com.netease.cc.mlive.utils.HttpRequestModel;
import com.netease.cc.mlive.utils.HttpResponseData;
import com.netease.cc.mlive.utils.SwitcherConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.PushReceiver;
import stubs.SdkEndpoints;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's push through the native stand-in: frames and user frames with their
 * header, measured figures, a lost receiver, restart, the CC link, and the servers the engine asks.
 */
@RunWith(RobolectricTestRunner.class)
public class CCLiveEnginePushTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Shared by every engine a test creates; await returns the matching event with its arg1, arg2
     * and extras.
     */
    private final LiveEvents mEvents = new LiveEvents();
    /**
     * Replaced in some tests, either on the same port or at the link address, so tearDown closes
     * whichever receiver is current.
     */
    private PushReceiver mReceiver;
    private String mPushUrl;
    private CCLiveEngine mEngine;

    @Before
    public void setUp() throws Exception {
        // SdkEndpoints registers the SDK's server addresses on the stub before any engine exists,
        // and clear runs after that registration.
        StubServer server = StubServer.start();
        SdkEndpoints.register(server);
        server.clear();
        mReceiver = PushReceiver.listen(0);
        // Port 0 lets the receiver bind a free port; the push URL is built from the port it
        // actually got.
        mPushUrl = "rtmp://127.0.0.1:" + mReceiver.port();
    }

    @After
    public void tearDown() throws Exception {
        // Release the engine first, then close the receiver, then wait for the SDK threads, so no
        // engine thread outlives the test.
        mEngine.release();
        mReceiver.close();
        SdkThreads.awaitEnd();
    }

    /**
     * Screen-live capture with no GL view; the URL type decides between pushing to mPushUrl and
     * using the CC link.
     */
    private void createEngine(CCLiveConstants.URL_TYPE urlType) {
        mEngine = new CCLiveEngine(mContext, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE, urlType);
        mEngine.setMLiveCCListener(mEvents);
    }

    private void startLive() throws InterruptedException {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        startCreatedLive();
    }

    /**
     * Split from startLive so a test can set up cover upload or merging on the created engine
     * before the live starts. It returns only after the start-stream event, so frames fed
     * afterwards have a connection to go to.
     */
    private void startCreatedLive() throws InterruptedException {
        mEngine.startLive(new LiveConfig.Builder()
                .withMediaProjection(new MediaProjection(mContext, new IMediaProjection.Default()))
                .withStreamMode(CCLiveConstants.URL_TYPE.PUSHURL, mPushUrl)
                .withLiveQuality(6)
                .build());
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
    }

    /**
     * Scans every packet received so far for one with this type and UTF-8 payload, sleeping 20 ms
     * between scans for up to 10 s. Matching by content rather than by position tolerates the
     * metadata packet and other packets arriving first.
     */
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

    /**
     * Waits up to 10 s for a request to host and path whose decoded query holds the text, running
     * the main looper meanwhile.
     */
    public static StubServer.Request awaitRequest(String host, String path, String text) throws Exception {
        // Static so CCLiveEngineTest can reuse it; it reads the stub's recorded requests directly.
        StubServer server = StubServer.start();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (StubServer.Request r : server.requests()) {
                // The query is URL-decoded first, so text such as "type=android" or a phrase with
                // spaces matches its encoded form; an empty text matches any request to that host
                // and path.
                if (r.host.equals(host) && r.path.equals(path) && URLDecoder.decode(r.query, "UTF-8").contains(text)) {
                    return r;
                }
            }
            // Idling the main looper lets work the engine posted to the main thread run while this
            // thread waits.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        throw new AssertionError("no request to " + host + path + " with " + text);
    }

    private CCLiveEngineImp engineImp() {
        // mEngineImp is private in CCLiveEngine, so it is read by reflection each time, always
        // from the current mEngine.
        return ReflectionHelpers.getField(mEngine, "mEngineImp");
    }

    /** The encoder's output as the engine gets it. */
    private void encodedFrame(String content, long timestamp) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // The byte length is passed as the size, and the timestamp is what the receiver should
        // report back on the 'V' packet, as the first test checks with 40.
        engineImp().onFrameNew(data, data.length, timestamp);
    }

    @Test
    public void encodedAndUserFramesReachTheReceiverAndTheSpeedIsMeasured() throws Exception {
        startLive();
        mEngine.sendUserFrame("domain-7");
        // Draining the engine thread makes sure the user frame is queued before the encoded frame
        // is fed in.
        SdkThreads.drain(engineImp());
        // the user frame waits for the next encoded frame
        encodedFrame("frame-1", 40);
        // The video packet keeps the encoder timestamp (40 in, 40 out). The user frame's timestamp
        // is measured since the start, so it is only bounded to 0..10000.
        assertEquals(40, awaitPacket('V', "frame-1").timestamp);
        long sinceStart = awaitPacket('U', "domain-7").timestamp;
        assertTrue(String.valueOf(sinceStart), sinceStart >= 0 && sinceStart < 10000);

        // A pause of over a second and a frame padded to 65536 characters by the %65536s format
        // give the speed figures time and bytes to measure before they are checked.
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
        // After the receiver closes, frames keep being pushed until the disconnected event
        // arrives; idling the main looper lets that event be delivered.
        mReceiver.close();
        long end = System.currentTimeMillis() + 10000;
        while (!mEvents.has(LiveEventListener.LIVE_EVENT_CDN_DISCONNECTED) && System.currentTimeMillis() < end) {
            encodedFrame("frame", 0);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(mEvents.has(LiveEventListener.LIVE_EVENT_CDN_DISCONNECTED));

        // A new receiver on the old port lets restart reconnect to the unchanged mPushUrl.
        mReceiver = PushReceiver.listen(mReceiver.port());
        mEngine.restart();
        mEvents.await(LiveEventListener.LIVE_EVENT_STOP_STREAM);
        // two seconds later the live starts again with the same config
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
        // connections is polled because the start event can come before the receiver has accepted;
        // exactly 1 shows a single reconnect.
        long accepted = System.currentTimeMillis() + 10000;
        while (mReceiver.connections() == 0 && System.currentTimeMillis() < accepted) {
            Thread.sleep(20);
        }
        assertEquals(1, mReceiver.connections());
    }

    @Test
    public void mergedCoverOfTheLiveAndThePlayerIsPostedToTheCoverCgi() throws Exception {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.enableUploadCover(true, 160, 90);
        mEngine.enableMergeCover(true, CCLiveConstants.LIVE_COVER_POS_LEFT);
        // the first push success asks for a cover: the live's frame and (event 2001) the player's,
        // which may come before or after the live's
        startCreatedLive();
        // The player's 640x360 capture is handed to the engine as the second image of the merged
        // cover.
        mEngine.onPlayerCaptureCompleted(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // the merged cover is 320x240 whatever size was given
        String body = new String(awaitRequest("cover-upload.example", "/updatecover", "").body,
                StandardCharsets.ISO_8859_1);
        // The multipart body is read as ISO-8859-1, so each byte maps to one char and back. The
        // JPEG is located by its FF D8 FF start-of-image marker, which must come after the auth
        // field, and the body is decoded from that marker on.
        int jpeg = body.indexOf("\u00ff\u00d8\u00ff");
        assertTrue(body, body.contains("name=\"auth\"") && jpeg > 0);
        BufferedImage cover = ImageIO.read(new ByteArrayInputStream(body.substring(jpeg).getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(320, cover.getWidth());
        assertEquals(240, cover.getHeight());
        // a portrait shot, taller than its half, fills the whole 160x240 half
        Bitmap half = ReflectionHelpers.callInstanceMethod(engineImp().getCoverHelper(), "getScaledBitmap",
                ReflectionHelpers.ClassParameter.from(Bitmap.class, Bitmap.createBitmap(90, 360, Bitmap.Config.ARGB_8888)),
                ReflectionHelpers.ClassParameter.from(int.class, 160), ReflectionHelpers.ClassParameter.from(int.class, 240));
        // getScaledBitmap is private, so it was called by reflection with a 90x360 source and a
        // 160x240 target.
        assertEquals(160, half.getWidth());
        assertEquals(240, half.getHeight());
    }

    @Test
    public void mergeTimeoutBeforeTheLiveFramePostsNoEmptyCoverButTheLateFrame() throws Exception {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.enableUploadCover(true, 160, 90);
        mEngine.enableMergeCover(true, CCLiveConstants.LIVE_COVER_POS_LEFT);
        // Draining makes sure enableUploadCover and enableMergeCover have been applied on the
        // engine thread before the helper is read.
        SdkThreads.drain(engineImp());
        CoverHelper helper = engineImp().getCoverHelper();
        helper.onPlayerCaptureCompleted(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // the round's 5 s timeout (MSG_COVER_CAPTURE_TIMEOUT) fires before the live frame comes
        ReflectionHelpers.<Handler>getField(helper, "mHandler").sendEmptyMessage(1002);
        // The live frame that arrives after the timeout must still lead to a JPEG upload.
        helper.onLiveCaptured(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        String body = new String(awaitRequest("cover-upload.example", "/updatecover", "").body,
                StandardCharsets.ISO_8859_1);
        assertTrue(body, body.indexOf("\u00ff\u00d8\u00ff") > 0);
    }

    @Test
    public void aPostToAUrlWithASpaceAndAThrowingCallbackLeaveTheRequestsServed() throws Exception {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        SdkThreads.drain(engineImp());
        // A blocking queue collects codes from whatever thread runs the callbacks; poll with a
        // timeout fails the test if either code never arrives.
        final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        HttpRequestModel.Callback callback = new HttpRequestModel.Callback() {
            @Override
            public void callback(HttpResponseData responseData) {
                codes.add(responseData.httpCode);
                // Throwing from the first callback checks that the second request is still served
                // and answered with 200.
                throw new IllegalStateException("the caller's callback fails");
            }
        };
        // A raw space in the query and a null body are the inputs the request manager must get
        // through.
        HttpRequestMgr.getInstance().httpPost("http://telemetry-b.example/game_sdk?json=a b", null, callback);
        HttpRequestMgr.getInstance().httpGet("http://telemetry-b.example/game_sdk?json=c", callback);
        assertEquals(Integer.valueOf(200), codes.poll(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(200), codes.poll(10, TimeUnit.SECONDS));
    }

    /**
     * No withStreamMode here, so the engine's own URL type, CC, decides where it pushes.
     */
    private void startCcLive() {
        mEngine.startLive(new LiveConfig.Builder()
                .withMediaProjection(new MediaProjection(mContext, new IMediaProjection.Default()))
                .withLiveQuality(6)
                .build());
    }

    /** Listens where surefire's mlive.link.url points the CC link, in place of the push URL's receiver. */
    private void listenAtTheLinkAddress() throws Exception {
        mReceiver.close();
        // Only the port of the mlive.link.url system property is used, for the new receiver.
        mReceiver = PushReceiver.listen(Uri.parse(System.getProperty("mlive.link.url")).getPort());
    }

    @Test
    public void ccLinkStreamsToTheLinkServerOrReportsAStreamCreateErrorWithoutOne() throws Exception {
        listenAtTheLinkAddress();
        createEngine(CCLiveConstants.URL_TYPE.CC);
        // User info and a 1800 kbps bitrate are set before the start, so the first packet's
        // metadata ends with vbr=1800.
        mEngine.setUserInfo(7, 1001, 2, 3, "token", 4, 5, 6, 1005, 1, "anchor", "title", "phone");
        mEngine.setVideoBitRate(1800);
        startCcLive();
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
        while (mReceiver.packets().isEmpty()) {
            Thread.sleep(20);
        }
        // The first packet carries the stream metadata as text.
        String meta = new String(mReceiver.packets().get(0).data, StandardCharsets.UTF_8);
        assertTrue(meta, meta.endsWith("fps=15 vbr=1800"));
        mEngine.sendUserFrame("domain-7");
        SdkThreads.drain(engineImp());
        encodedFrame("frame-1", 40);
        awaitPacket('V', "frame-1");
        awaitPacket('U', "domain-7");
        // The first engine is stopped, released and its threads ended before the property is
        // cleared, so only the second engine runs without a link address.
        mEngine.stopLive();
        mEvents.await(LiveEventListener.LIVE_EVENT_STOP_STREAM);
        mEngine.release();
        SdkThreads.awaitEnd();

        // clearProperty returns the old value, which finally restores so later tests still find
        // the link address.
        String link = System.clearProperty("mlive.link.url");
        try {
            createEngine(CCLiveConstants.URL_TYPE.CC);
            startCcLive();
            mEvents.await(LiveEventListener.LIVE_EVENT_STREAM_CREATED_ERROR);
            // The count stays at the first engine's one connection, showing the second engine
            // never connected.
            assertEquals(1, mReceiver.connections());
        } finally {
            System.setProperty("mlive.link.url", link);
        }
    }

    @Test
    public void uploadTestMeasuresAgainstTheLinkServer() throws Exception {
        listenAtTheLinkAddress();
        createEngine(CCLiveConstants.URL_TYPE.CC);
        // Runs against the receiver at the link address, whose first packet is checked below to be
        // of type 'T'.
        mEngine.uploadTest(3);
        LiveEvents.Event progress = mEvents.await(-2);
        assertTrue(progress.arg1 > 0 && progress.arg2 >= 100);
        LiveEvents.Event tested = mEvents.await(-1);
        // The final event's extras hold five ints, and its arg1 is expected to be 0.
        int[] figures = (int[]) tested.extras;
        assertEquals(0, tested.arg1);
        // time, max and average speed, then 70% of the average capped at 10000 and 4000 kbps
        assertTrue(figures[0] >= 1000 && figures[1] >= figures[2] && figures[2] > 0);
        // Worked example: an average of 3000 gives 3000*7/10 = 2100, under both caps, so
        // figures[3] and figures[4] are both 2100. An average of 8000 gives 5600, which stays 5600
        // under the 10000 cap and becomes 4000 under the 4000 cap.
        assertEquals(Math.min(figures[2] * 7 / 10, 10000), figures[3]);
        assertEquals(Math.min(figures[2] * 7 / 10, 4000), figures[4]);
        assertTrue(mReceiver.packets().size() > 1 && mReceiver.packets().get(0).type == 'T');
    }

    @Test
    public void configsComeFromTheServersAndTheLiveIsLogged() throws Exception {
        startLive();
        // Starting the live sends the switch-parameter request, matched on its decoded query.
        awaitRequest("config.example", "/api/getswitchparams", "type=android");
        // the bitrate config's fixed address, pointed at this machine
        awaitRequest("127.0.0.1", "/api/getswitchparams", "type=android_br_config");
        long end = System.currentTimeMillis() + 10000;
        // Polls the stored switcher values until version reads 101, then checks a second key that
        // came with the same response.
        while (SwitcherConfig.getSwitcherValueInt(mContext, "version") != 101 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(16, SwitcherConfig.getSwitcherValueInt(mContext, "encoder_resolution_multiple"));
        // The live start is also logged to the telemetry host, matched by text in the decoded
        // query.
        awaitRequest("telemetry-b.example", "/game_sdk", "req start live");

        // the next engine, after this one's release, gets the bitrate config again
        mEngine.release();
        SdkThreads.awaitEnd();
        startLive();
        end = System.currentTimeMillis() + 10000;
        // Polling until getInstance is non-null shows that the second engine's fetch finished
        // after the first engine's release.
        while (BitrateConfig.getInstance() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(BitrateConfig.getInstance() != null);
    }

    @Test
    public void devModeAsksThisMachineAndThePresetDecidesTheUploadTestNotice() throws Exception {
        createEngine(CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.setDevMode(true);
        try {
            awaitRequest("127.0.0.1", "/api/getswitchparams", "type=android");
            mEngine.queryPresetParams();
            awaitRequest("127.0.0.1", "/api/getmobilepresetparams", "");
            // nothing listens at the link address: error 13, noticed once the preset says so
            LiveEvents.Event tested;
            long end = System.currentTimeMillis() + 10000;
            // uploadTest is repeated until arg2 turns 1, because the preset may not be applied by
            // the first round; every round must still report 13.
            do {
                mEngine.uploadTest(1);
                tested = mEvents.await(-1);
                assertEquals(13, tested.arg1);
            } while (tested.arg2 == 0 && System.currentTimeMillis() < end);
            assertEquals(1, tested.arg2);
        } finally {
            mEngine.setDevMode(false);
        }
    }
}
