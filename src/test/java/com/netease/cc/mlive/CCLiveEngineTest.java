/*
 * Exercises CCLiveEngine's public calls in screen and camera modes on a simulated 360x800 dp
 * xxhdpi portrait phone, which is 1080x2400 pixels. Effects are checked through the PushReceiver,
 * the display manager's virtual displays and private fields read by reflection. Screen tests go
 * through startScreenLive, which waits for the start event, the virtual display and the first
 * metadata packet. Camera tests go through openCameraPreview, which registers a front camera and
 * calls onSurfaceCreated by hand. The shared LiveEvents listener carries errors and saved pictures
 * back to the test thread, and tearDown releases the engine only when one was made.
 */
package com.netease.cc.mlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.Display;

import com.netease.cc.mlive.camera.CameraMgr;
import com.netease.cc.mlive.camera.CameraUtils;
import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;
import com.netease.cc.mlive.encoder.EncoderMgr;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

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
    private final LiveEvents mEvents = new LiveEvents();
    /**
     * Stays null in tests that never build an engine, which is why tearDown checks it.
     */
    private CCLiveEngine mEngine;
    private PushReceiver mReceiver;
    private String mPushUrl;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        mReceiver = PushReceiver.listen(0);
        // The port is the one the receiver actually bound; the query parameters travel as part of
        // the URL the engine is given.
        mPushUrl = "rtmp://127.0.0.1:" + mReceiver.port() + "?wifi=w&ccid=1";
    }

    @After
    public void tearDown() throws Exception {
        if (mEngine != null) {
            mEngine.release();
        }
        mReceiver.close();
        SdkThreads.awaitEnd();
    }

    private void createEngine(GLSurfaceView view, CCLiveConstants.CAPTURE_MODE mode) {
        // A null view is allowed for screen live; camera tests pass a GLSurfaceView.
        mEngine = new CCLiveEngine(mContext, view, mode, CCLiveConstants.URL_TYPE.PUSHURL);
        mEngine.setMLiveCCListener(mEvents);
    }

    /** A camera-live engine on view whose GL surface is created; returns its preview manager. */
    private Object openCameraPreview(GLSurfaceView view) throws Exception {
        // Registers a front camera with Robolectric's shadow so the engine's camera manager has
        // one to open.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, new Camera.CameraInfo());
        createEngine(view, CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE);
        // Draining lets the engine thread build the preview manager before its field is read.
        // onSurfaceCreated is then called directly with null GL objects, so the preview sets up
        // its surface without waiting on the view.
        SdkThreads.drain(engineImp());
        Object preview = ReflectionHelpers.getField(engineImp(), "mPreviewMgr");
        ((GLSurfaceView.Renderer) preview).onSurfaceCreated(null, null);
        return preview;
    }

    /** The helper app's screen config; projection may be null. */
    private LiveConfig screenConfig(MediaProjection projection) {
        // Orientation 1 with matchVideoRatioWithScreen makes the stream follow the screen's ratio.
        // For example, the 2400x1080 screen gives 1280x576, since 1280/576 = 2400/1080.
        return new LiveConfig.Builder()
                .withMediaProjection(projection)
                .withStreamMode(CCLiveConstants.URL_TYPE.PUSHURL, mPushUrl)
                .withLiveQuality(6)
                .withOrientation(1)
                .matchVideoRatioWithScreen(true)
                .build();
    }

    private CCLiveEngineImp engineImp() {
        return ReflectionHelpers.getField(mEngine, "mEngineImp");
    }

    /** Size of the screen recorder's virtual display, or null when there is none. */
    private Point liveDisplaySize() {
        // The screen recorder's virtual display is found by its name, CCLiveScreen, among all
        // displays, and getRealSize gives its pixel size.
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
        // Loops while presence differs from what is wanted, so the same helper waits for the
        // display to appear or to go away; after 10 s it returns whatever it last saw.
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
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
        // the landscape live captures the whole screen, long side across
        assertEquals(new Point(2400, 1080), awaitLiveDisplay(true));
        // The first packet is the metadata text, whose ending gives the pushed size, frame rate
        // and bitrate.
        while (mReceiver.packets().isEmpty()) {
            Thread.sleep(20);
        }
        String meta = new String(mReceiver.packets().get(0).data, StandardCharsets.UTF_8);
        assertTrue(meta, meta.endsWith("width=1280 height=576 fps=30 vbr=4000"));
    }

    /** The composed stream picture arrives as event 2003 at the stream size. */
    private void assertSavesStreamPicture() throws Exception {
        // The saved picture arrives asynchronously with the capture-finished event; extras holds a
        // Bitmap at the stream size, not the screen size.
        mEngine.savePicture();
        Bitmap picture = (Bitmap) mEvents.await(LiveEventListener.LIVE_EVENT_CAPTURE_FINISHED).extras;
        assertEquals(1280, picture.getWidth());
        assertEquals(576, picture.getHeight());
    }

    @Test
    public void screenLiveCapturesAndPushesAtTheScreenMatchedSizeUntilStopped() throws Exception {
        startScreenLive();
        assertSavesStreamPicture();
        // an immutable picture, as the helper app decodes it from its resources
        Bitmap privacy = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        mEngine.setPrivacyBitmap(privacy);
        mEngine.setPrivacyBitmap(null);

        mEngine.stopLive();
        mEvents.await(LiveEventListener.LIVE_EVENT_STOP_STREAM);
        assertNull(awaitLiveDisplay(false));
        // Stopping the live must not recycle the picture the caller passed in.
        assertFalse(privacy.isRecycled());

        // the next live keeps the privacy picture: a null one was ignored
        mEngine.startLive(screenConfig(new MediaProjection(mContext, new IMediaProjection.Default())));
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
        awaitLiveDisplay(true);
        // The privacy texture is reached through the screen recorder's EGL render; its input width
        // of 64 is the width of the picture set before the stop.
        Object screenRecorder = ReflectionHelpers.getField(engineImp(), "mScreenRecorderMgr");
        Object render = ReflectionHelpers.getField(screenRecorder, "mEGLRender");
        assertEquals(64, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(render, "mPrivacyTexture"), "mInputWidth"));
    }

    @Test
    public void listedCpuEncodesOnTheScreenThreadAndKeepsCapturing() throws Exception {
        // Writes a one-element JSON array holding the CPU model that CCLiveUtils reports, so this
        // machine's CPU is on the list; two saved pictures in a row check that capture keeps
        // running.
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
        assertEquals(-12, mEvents.await(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR).arg1);
        // the event also goes to GameSdkLog's release server, dev mode being off
        CCLiveEnginePushTest.awaitRequest("telemetry-b.example", "/game_sdk", "LiveEvent code=1015 arg1=-12");
        // a refused start leaves the engine stopped: the next start is tried
        // in camera mode, an engine without a camera view has no preview: -1
        mEngine.setLiveMode(CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE);
        mEngine.startLive(screenConfig(null));
        assertEquals(-1, mEvents.await(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR).arg1);
        // Neither refused start ever reached the receiver.
        assertEquals(0, mReceiver.connections());
    }

    @Test
    public void goingToTheBackgroundStopsTheStream() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        mEngine.startLive(screenConfig(new MediaProjection(mContext, new IMediaProjection.Default())));
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
        // onPause during a screen live must end the stream, which shows as the stop event.
        mEngine.onPause();
        mEvents.await(LiveEventListener.LIVE_EVENT_STOP_STREAM);
    }

    @Test
    public void renderRectsReachTheRenderManager() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        RenderRect logo = new RenderRect.Builder().withType(RenderRect.RECT_TYPE_BITMAP)
                .withBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build();
        // A bitmap rect and a bridge rect are added; draining makes sure both adds ran on the
        // engine thread.
        mEngine.addRenderRect(logo);
        mEngine.addRenderRect(new RenderRect.Builder().withType(RenderRect.RECT_TYPE_RTMP_BRIDGE).build());
        SdkThreads.drain(engineImp());
        RenderRectMgr mgr = engineImp().getRenderRectMgr();
        // Removing the same rect twice, with either flag, still returns its id.
        assertEquals(logo.getId(), mgr.removeRenderRect(logo, true));
        assertEquals(logo.getId(), mgr.removeRenderRect(logo, false));
    }

    /** Waits until the camera thread has the camera open (or closed); returns whether it is open. */
    private static boolean awaitCamera(Object cameraMgr, boolean open) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The camera is opened and closed on the camera thread, so getCamera is polled; the last
        // read is returned so the caller can assert the state reached.
        while ((((CameraMgr) cameraMgr).getCamera() != null) != open && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return ((CameraMgr) cameraMgr).getCamera() != null;
    }

    @Test
    public void cameraLifecycleBeautyAndZoomReachTheCameraAndRenderer() throws Exception {
        Object preview = openCameraPreview(new GLSurfaceView(mContext));
        Object cameraMgr = ReflectionHelpers.getField(preview, "mCameraMgr");
        assertTrue(awaitCamera(cameraMgr, true));
        // onPause must close the camera and onResume must open it again.
        mEngine.onPause();
        assertFalse(awaitCamera(cameraMgr, false));
        mEngine.onResume();
        assertTrue(awaitCamera(cameraMgr, true));

        // smoothing 0 right after the default look of 1.0 reaches the filter
        mEngine.setSkinSmooth(0f);
        mEngine.setSkinWhite(0.6f);
        mEngine.setZoomInScale(0.5f);
        SdkThreads.drain(engineImp());
        Object renderMgr = ReflectionHelpers.getField(preview, "mRenderMgr");
        Object filters = ReflectionHelpers.getField(renderMgr, "mVideoFilterGroup");
        float[] beauty = ReflectionHelpers.callInstanceMethod(filters, "getBeautyParams");
        // The BEAUTY_PARAM_WHITE constant is one more than its index in the params array, hence
        // the -1.
        assertEquals(0.6f, beauty[CCLiveConstants.BEAUTY_PARAM_WHITE - 1], 0f);
        Object beautyFilter = ReflectionHelpers.callInstanceMethod(filters, "getBeautyFilter");
        assertEquals(0f, (float) ReflectionHelpers.getField(beautyFilter, "mParam0"), 0f);
        // The zoom scale of 0.5 is held as the integer 50 (0.5 x 100).
        assertEquals(50, (int) ReflectionHelpers.getField(renderMgr, "mZoomInScale"));
    }

    @Test
    public void callsThatReachAReleasedEngineAreIgnored() throws Exception {
        createEngine(null, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE);
        // imp is kept before release so its methods can still be called afterwards; none of these
        // calls may throw.
        CCLiveEngineImp imp = engineImp();
        mEngine.release();
        SdkThreads.awaitEnd();
        imp.onPause();
        imp.startLive(screenConfig(null));
        imp.restart();
    }

    @Test
    public void flashFollowsTheRequest() {
        Camera camera = Camera.open(9);
        Camera.Parameters params = camera.getParameters();
        // The supported flash modes are set to off and torch, and the camera starts with flash
        // off.
        params.set("flash-mode-values", "off,torch");
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        CameraUtils.enableFlashLight(camera, true);
        // Enabling twice must leave torch on rather than toggle it back off.
        CameraUtils.enableFlashLight(camera, true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        CameraUtils.enableFlashLight(camera, false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void pictureThenPreviewAndLateFocusResult() throws Exception {
        Object preview = openCameraPreview(new GLSurfaceView(mContext));
        CameraMgr cameraMgr = ReflectionHelpers.getField(preview, "mCameraMgr");
        Handler cameraThread = ReflectionHelpers.getField(cameraMgr, "mCameraHandler");
        SdkThreads.drain(cameraThread);
        Camera camera = cameraMgr.getCamera();
        // the camera stops its preview for the picture; startPreview starts it again
        cameraMgr.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                c.stopPreview();
            }
        });
        // Draining the camera thread lets startPreview run before the shadow camera is asked
        // whether it is previewing.
        cameraMgr.startPreview((SurfaceTexture) ReflectionHelpers.getField(preview, "mSurface"));
        SdkThreads.drain(cameraThread);
        assertTrue(Shadows.shadowOf(camera).isPreviewing());

        // a focus result that arrives once the camera is released
        mEngine.autoFocus();
        // Focus is requested, then the engine is paused so the camera is released, and only then
        // does the shadow deliver the focus callback, which must not throw.
        SdkThreads.drain(engineImp());
        SdkThreads.drain(cameraThread);
        mEngine.onPause();
        SdkThreads.drain(engineImp());
        SdkThreads.drain(cameraThread);
        Shadows.shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // a surface made after the encoder's release
        EncoderMgr encoder = new EncoderMgr(engineImp(), engineImp());
        // A new EncoderMgr, given the engine for both arguments, is released before
        // onSurfaceCreated, which must not fail.
        encoder.release();
        encoder.onSurfaceCreated();

        // a camera frame still pending on the GL thread when the engine is released
        mEngine.release();
        // Once release and the thread wait finish, a frame is drawn by hand with a null GL object,
        // as one still pending on the GL thread would be.
        SdkThreads.awaitEnd();
        ((GLSurfaceView.Renderer) preview).onDrawFrame(null);
    }

    @Test
    public void releaseDuringACameraLiveEndsItsEncoder() throws Exception {
        GLSurfaceView view = new GLSurfaceView(mContext);
        openCameraPreview(view);
        mEngine.startLive(screenConfig(null));
        mEvents.await(LiveEventListener.LIVE_EVENT_START_STREAM);
        // The encoder is polled until isRecording reports true, so the release below happens
        // mid-recording.
        Object encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(engineImp(), "mEncoderMgr"), "mTextureEncoder");
        long end = System.currentTimeMillis() + 10000;
        while (!(boolean) ReflectionHelpers.callInstanceMethod(encoder, "isRecording") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue((boolean) ReflectionHelpers.callInstanceMethod(encoder, "isRecording"));
        // the GL thread is still drawing a frame when the engine is released
        final CountDownLatch frame = new CountDownLatch(1);
        // The queued event blocks the view's GL thread on the latch, so release runs while that
        // thread is busy.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    frame.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        mEngine.release();
        try {
            SdkThreads.awaitEnd();
        } finally {
            // countDown in finally frees the GL thread even when awaitEnd fails, so it cannot hang
            // later tests.
            frame.countDown();
        }
    }
}
