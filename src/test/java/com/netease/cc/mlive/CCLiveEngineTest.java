package com.netease.cc.mlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.opengl.GLSurfaceView;
import android.view.Display;

import com.netease.cc.mlive.camera.CameraMgr;
import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;
import com.netease.cc.mlive.render.RenderRectMgr;
import com.netease.cc.mlive.utils.CCLiveUtils;
import com.netease.cc.mlive.utils.Constants;
import com.netease.cc.mlive.utils.SwitcherConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.PushReceiver;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * CCLiveEngine's public calls against the native stand-in and the PC client's receiver stand-in,
 * on a 1080x2400 phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
public class CCLiveEngineTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /** event, arg1, extras */
    private final LinkedBlockingQueue<Object[]> mEvents = new LinkedBlockingQueue<>();
    private CCLiveEngine mEngine;
    private PushReceiver mReceiver;
    private String mPushUrl;

    @Before
    public void setUp() throws Exception {
        System.setProperty("mlive.fixedip.host", "127.0.0.1");
        StubServer.start();
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        mReceiver = PushReceiver.listen(port);
        mPushUrl = "rtmp://127.0.0.1:" + port + "?wifi=w&ccid=1";
    }

    @After
    public void tearDown() throws Exception {
        mEngine.release();
        mReceiver.close();
        SdkThreads.awaitEnd();
    }

    private void createEngine(GLSurfaceView view, CCLiveConstants.CAPTURE_MODE mode) {
        mEngine = new CCLiveEngine(mContext, view, mode, CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.setMLiveCCListener(new LiveEventListener() {
            @Override
            public void onAccessEvent(int roomId, String token) {
            }

            @Override
            public void onLiveEvent(int event, int arg1, int arg2, Object extras) {
                mEvents.add(new Object[]{event, arg1, extras});
            }

            @Override
            public void onUploadSpeedTestProgress(int progress, int speed) {
            }

            @Override
            public void onUploadSpeedTested(int errorCode, int upSpeed, int rtt, int lossRate, int jitter, int runtime,
                                            boolean completed, int uploadCode) {
            }
        });
    }

    /** The helper app's screen config; projection may be null. */
    private LiveConfig screenConfig(MediaProjection projection) {
        return new LiveConfig.Builder()
                .withMediaProjection(projection)
                .withStreamMode(CCLiveConstants.URL_TYPE.PUSHURL, mPushUrl)
                .withLiveQuality(6)
                .withOrientation(1)
                .matchVideoRatioWithScreen(true)
                .build();
    }

    /**
     * Waits for the event, letting the main looper deliver the recorder's events and the clock run
     * for the screen recorder's frame timer.
     */
    private Object[] awaitEventData(int event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Object[] e = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (e != null && (Integer) e[0] == event) {
                return e;
            }
        }
        throw new AssertionError("no event " + event);
    }

    /** Returns the event's arg1. */
    private int awaitEvent(int event) throws InterruptedException {
        return (Integer) awaitEventData(event)[1];
    }

    /** Whether GameSdkLog's release server gets a record holding text, within 10 s. */
    private boolean awaitTelemetry(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (StubServer.Request r : StubServer.start().requests()) {
                if (r.host.equals("telemetry-b.example") && r.path.equals("/game_sdk")
                        && URLDecoder.decode(r.query, "UTF-8").contains(text)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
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

    /** Size of the screen recorder's virtual display, or null when there is none. */
    private Point liveDisplaySize() {
        DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        for (Display d : dm.getDisplays()) {
            if ("CCLiveScreen".equals(d.getName())) {
                Point p = new Point();
                d.getRealSize(p);
                return p;
            }
        }
        return null;
    }

    private Point awaitLiveDisplay(boolean present) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Point p = liveDisplaySize();
        while ((p != null) != present && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            p = liveDisplaySize();
        }
        return p;
    }

    /** Screen live as the helper app runs it, until the capture runs and the stream is announced. */
    private void startScreenLive() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        mEngine.startLive(screenConfig(new MediaProjection(mContext, new IMediaProjection.Default())));
        awaitEvent(LiveEventListener.LIVE_EVENT_START_STREAM);
        // the landscape live captures the whole screen, long side across
        assertEquals(new Point(2400, 1080), awaitLiveDisplay(true));
        while (mReceiver.packets().isEmpty()) {
            Thread.sleep(20);
        }
        String meta = new String(mReceiver.packets().get(0).data, StandardCharsets.UTF_8);
        assertTrue(meta, meta.endsWith("width=1280 height=576 fps=30 vbr=4000"));
    }

    /** The composed stream picture arrives as event 2003 at the stream size. */
    private void assertSavesStreamPicture() throws Exception {
        mEngine.savePicture();
        Bitmap picture = (Bitmap) awaitEventData(LiveEventListener.LIVE_EVENT_CAPTURE_FINISHED)[2];
        assertEquals(1280, picture.getWidth());
        assertEquals(576, picture.getHeight());
    }

    @Test
    public void screenLiveCapturesAndPushesAtTheScreenMatchedSizeUntilStopped() throws Exception {
        startScreenLive();
        assertSavesStreamPicture();

        mEngine.stopLive();
        awaitEvent(LiveEventListener.LIVE_EVENT_STOP_STREAM);
        assertNull(awaitLiveDisplay(false));
    }

    @Test
    public void listedCpuEncodesOnTheScreenThreadAndKeepsCapturing() throws Exception {
        SwitcherConfig.setSwicherString(mContext, Constants.SWITCHER_KEY_SCREEN_EXTRA_ABIS,
                "[\"" + CCLiveUtils.getCPUModel() + "\"]");
        startScreenLive();
        assertSavesStreamPicture();
        assertSavesStreamPicture();
    }

    @Test
    public void startLiveRefusalsAndLiveModeSwitch() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        // the screen recorder refuses without a MediaProjection; the engine reports -12
        mEngine.startLive(screenConfig(null));
        assertEquals(-12, awaitEvent(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR));
        // the event also goes to the telemetry server, dev mode being off
        assertTrue(awaitTelemetry("LiveEvent code=1015 arg1=-12"));
        // a refused start still counts as started until stopLive
        mEngine.stopLive();
        // in camera mode, an engine without a camera view has no preview: -1
        mEngine.setLiveMode(CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE);
        mEngine.startLive(screenConfig(null));
        assertEquals(-1, awaitEvent(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR));
        assertEquals(0, mReceiver.connections());
    }

    @Test
    public void goingToTheBackgroundStopsTheStream() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        mEngine.startLive(screenConfig(new MediaProjection(mContext, new IMediaProjection.Default())));
        awaitEvent(LiveEventListener.LIVE_EVENT_START_STREAM);
        mEngine.onPause();
        awaitEvent(LiveEventListener.LIVE_EVENT_STOP_STREAM);
    }

    @Test
    public void renderRectsReachTheRenderManager() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        RenderRect logo = new RenderRect.Builder().withType(RenderRect.RECT_TYPE_BITMAP)
                .withBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build();
        mEngine.addRenderRect(logo);
        drainEngine();
        RenderRectMgr mgr = engineImp().getRenderRectMgr();
        assertEquals(logo.getId(), mgr.removeRenderRect(logo, true));
        assertEquals(logo.getId(), mgr.removeRenderRect(logo, false));
    }

    /** Waits until the camera thread has the camera open (or closed); returns whether it is open. */
    private static boolean awaitCamera(Object cameraMgr, boolean open) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while ((((CameraMgr) cameraMgr).getCamera() != null) != open && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return ((CameraMgr) cameraMgr).getCamera() != null;
    }

    @Test
    public void cameraLifecycleBeautyAndZoomReachTheCameraAndRenderer() throws Exception {
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, new Camera.CameraInfo());
        createEngine(new GLSurfaceView(mContext), CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE);
        drainEngine();
        Object preview = ReflectionHelpers.getField(engineImp(), "mPreviewMgr");
        Object cameraMgr = ReflectionHelpers.getField(preview, "mCameraMgr");
        ((GLSurfaceView.Renderer) preview).onSurfaceCreated(null, null);
        assertTrue(awaitCamera(cameraMgr, true));
        mEngine.onPause();
        assertFalse(awaitCamera(cameraMgr, false));
        mEngine.onResume();
        assertTrue(awaitCamera(cameraMgr, true));

        mEngine.setSkinWhite(0.6f);
        mEngine.setZoomInScale(0.5f);
        drainEngine();
        Object renderMgr = ReflectionHelpers.getField(preview, "mRenderMgr");
        Object filters = ReflectionHelpers.getField(renderMgr, "mVideoFilterGroup");
        float[] beauty = ReflectionHelpers.callInstanceMethod(filters, "getBeautyParams");
        assertEquals(0.6f, beauty[CCLiveConstants.BEAUTY_PARAM_WHITE - 1], 0f);
        assertEquals(50, (int) ReflectionHelpers.getField(renderMgr, "mZoomInScale"));
    }
}
