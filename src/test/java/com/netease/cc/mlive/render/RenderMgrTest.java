/*
 * Drives RenderMgr the way the camera preview does and checks it through the GL calls GLRecorder
 * records and the events the stub Engine collects. setUp builds a fresh Engine and RenderMgr and
 * runs the preview's call order, so each test starts with a sized renderer and an empty call
 * record. The tests cover the camera frame path into the stream rect, the -1 result before any
 * camera info, messages that change how many programs one Render uses, a capture that feeds the
 * cover helper, the square crop in SavePictureTask, and beauty settings queued on the filter group
 * until its draw.
 */
package com.netease.cc.mlive.render;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Message;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.camera.CameraMode;
import com.netease.cc.mlive.camera.CameraPreviewMgr;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.ccliveengine.LiveItem;
import com.netease.cc.mlive.cover.CoverHelper;
import com.netease.cc.mlive.encoder.FrameListener;
import com.netease.cc.mlive.opengl.CCFboPool;
import com.netease.cc.mlive.opengl.TextureRotationUtil;
import com.netease.cc.mlive.render.filter.CCFilterFactory;
import com.netease.cc.mlive.render.filter.CameraBeautyFilter;
import com.netease.cc.mlive.render.filter.GPUImageFilterGroup;
import com.netease.cc.mlive.render.filter.MLiveCCFilterType;
import com.netease.cc.mlive.render.utils.SavePictureTask;
import com.netease.cc.mlive.utils.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {GLRecorder.class, GLRecorder.Utils.class}) // until App compiles
public class RenderMgrTest {
    // Column-major 4x4 identity, passed to Render as its transform matrix.
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    // Texture name handed to Render as its input in the tests that call Render directly.
    private static final int OES_TEXTURE = 7;

    /** The engine side that RenderMgr asks for its rects, live item, cover helper and root dir. */
    static class Engine implements InnerCCEngineListener {
        /**
         * One LiveItem per Engine; its main stream rect is the one setUp sizes and the first test
         * reads the filtered texture from.
         */
        final LiveItem liveItem = new LiveItem();
        /**
         * Built around that same main stream rect object, so the rect RenderMgr fills and the rect
         * this manager draws are one.
         */
        final RenderRectMgr rectMgr = new RenderRectMgr(liveItem.liveConfig.getMainStreamRenderRect());
        /**
         * Flat record of onEvent calls: each call adds its code and then its data, so codes sit at
         * even indexes with their data right after; tests search it with contains and read get(0)
         * and get(1).
         */
        final List<Object> events = new ArrayList<>();
        CoverHelper coverHelper;

        public void onEvent(int what, Object data) { events.add(what); events.add(data); }
        /**
         * Drops p1 and p2 and records like the two-argument form.
         */
        public void onEvent(int what, int p1, int p2, Object data) { onEvent(what, data); }
        public void onPrepareStream(EGLContext eglContext) { }
        public RenderRectMgr getRenderRectMgr() { return rectMgr; }
        public LiveItem getLiveItem() { return liveItem; }
        public UserConfig getUserConfig() { return null; }
        public CCLiveConstants.CAPTURE_MODE getLiveMode() { return CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE; }
        public boolean isStream() { return true; }
        /**
         * The application's files dir; the square test writes its picture here as well.
         */
        public String getFileRootDir() { return RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath(); }
        public boolean checkDropFrame() { return false; }
        public CameraMode getCameraMode() { return null; }
        /**
         * Null until a test sets it; only the capture test does.
         */
        public CoverHelper getCoverHelper() { return coverHelper; }
    }

    private Engine mEngine;
    private RenderMgr mRender;

    @Before
    public void setUp() {
        // The record is static and lives across tests in the JVM, so it is emptied before each
        // test.
        GLRecorder.sCalls.clear();
        mEngine = new Engine();
        // the order CameraPreviewMgr drives it in
        mRender = new RenderMgr(mEngine);
        mRender.onSurfaceCreated();
        mRender.setSurfaceSize(1080, 1920);
        // noFrameBeforeTheCameraSizeIsKnown builds a RenderMgr that skips this call,
        // setSurfaceSize and updateCameraInfo, and gets -1 from Render.
        mEngine.liveItem.liveConfig.getMainStreamRenderRect().setInputSize(720, 1280);
        mRender.updateCameraInfo(720, 1280, false, 0);
    }

    // Counts glUseProgram calls since the last clear and then clears the record, so back-to-back
    // calls each measure one Render; a Render that uses programs 5 and 6 gives 2.
    private static int programsUsed() {
        int count = 0;
        for (String call : GLRecorder.sCalls) {
            if (call.startsWith("use:")) count++;
        }
        GLRecorder.sCalls.clear();
        return count;
    }

    @Test
    public void cameraPreviewFramesGoThroughTheFiltersIntoTheStreamRects() throws Exception {
        // Registers a front camera with orientation 270 in ShadowCamera, so CameraPreviewMgr has
        // camera info to read.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        CameraPreviewMgr preview = new CameraPreviewMgr(RuntimeEnvironment.getApplication(), mEngine.liveItem,
                new GLSurfaceView(RuntimeEnvironment.getApplication()), mEngine);
        preview.init();
        // Holds the texture id of each frameAvailable call; one draw gives entry 0 and the next
        // gives entry 1.
        final List<Integer> frames = new ArrayList<>();
        preview.setFrameListener(new FrameListener() {
            public void frameAvailable(int textureId, SurfaceTexture st) { frames.add(textureId); }
            public boolean startEncode(int width, int height, int fps, int vbr) { return true; }
            public void startEncode() { }
            public void stopEncode() { }
            public void onSurfaceCreated() { }
            public void release() { }
        });
        // what the GL thread calls, once the camera has opened
        preview.onSurfaceCreated(null, null);
        preview.onSurfaceChanged(null, 1080, 1920);
        // Polls up to 500 times at 10 ms, about 5 s, until the Engine has recorded code 2004; on
        // timeout the loop just ends and frames.get(0) or a later assert fails.
        for (int i = 0; i < 500 && !mEngine.events.contains(2004); i++) Thread.sleep(10);
        preview.onDrawFrame(null);
        // This first frame comes before the rect manager has a video size, and the listener gets
        // the very texture the main stream rect holds, which is not -1.
        int filtered = frames.get(0);
        assertNotEquals(-1, filtered);
        assertEquals(filtered, mEngine.liveItem.liveConfig.getMainStreamRenderRect().getTextureId());

        // once the stream has its size (onLiveCreated), the encoder gets the composed picture
        mEngine.rectMgr.setVideoSize(720, 1280);
        // After setVideoSize the next frame sends a different texture and the filtered one is
        // bound during that draw, so the filtered picture was drawn into a new texture.
        GLRecorder.sCalls.clear();
        preview.onDrawFrame(null);
        assertNotEquals(-1, (int) frames.get(1));
        assertNotEquals(filtered, (int) frames.get(1));
        assertTrue(GLRecorder.sCalls.contains("bind:" + filtered));
        preview.release();
    }

    @Test
    public void noFrameBeforeTheCameraSizeIsKnown() {
        RenderMgr render = new RenderMgr(mEngine);
        render.onSurfaceCreated();
        // No setSurfaceSize, setInputSize or updateCameraInfo ran, so Render returns -1 instead of
        // a texture.
        assertEquals(-1, render.Render(OES_TEXTURE, IDENTITY));
    }

    @Test
    public void effectMessagesRebuildTheirOwnChain() {
        // First Render with the setUp chain; its program count is the baseline the messages are
        // measured against.
        mRender.Render(OES_TEXTURE, IDENTITY);
        int withBeauty = programsUsed();
        // Message 401 with NONE: the next Render uses one program fewer than the baseline and the
        // beauty default param becomes null.
        mRender.handleMessage(Message.obtain(null, 401, 0, 0, MLiveCCFilterType.NONE));
        mRender.Render(OES_TEXTURE, IDENTITY);
        assertEquals(withBeauty - 1, programsUsed());
        assertNull(mRender.getBeautyDefaultParam());

        // Message 402 with NONE takes one more program away, so the two messages each act on their
        // own part of the chain.
        mRender.handleMessage(Message.obtain(null, 402, 0, 0, MLiveCCFilterType.NONE));
        mRender.Render(OES_TEXTURE, IDENTITY);
        assertEquals(withBeauty - 2, programsUsed());

        // 401 again, now BEAUTY with arg2 3, brings one program back and sets the default param to
        // {1.0, 0.5, 0.5, 0.0}; the 402 change stays, so the count is baseline - 1.
        mRender.handleMessage(Message.obtain(null, 401, 0, 3, MLiveCCFilterType.BEAUTY));
        mRender.Render(OES_TEXTURE, IDENTITY);
        assertEquals(withBeauty - 1, programsUsed());
        assertArrayEquals(new float[]{1.0f, 0.5f, 0.5f, 0.0f}, mRender.getBeautyDefaultParam(), 0f);
    }

    @Test
    public void captureSavesTheStreamPictureAndFeedsTheCover() throws Exception {
        // Enables cover upload at 320x240, asks for a cover, then polls up to about 5 s until the
        // helper wants a camera capture.
        mEngine.coverHelper = new CoverHelper(mEngine);
        mEngine.coverHelper.enableUploadCover(true, 320, 240);
        mEngine.coverHelper.reqUpdateLiveCover();
        for (int i = 0; i < 500 && !mEngine.coverHelper.isReqLiveCaptureCamera(); i++) Thread.sleep(10);
        assertTrue(mEngine.coverHelper.isReqLiveCaptureCamera());

        // reqCapture followed by one Render takes the capture, after which the helper no longer
        // wants one.
        mRender.reqCapture();
        mRender.Render(OES_TEXTURE, IDENTITY);
        assertFalse(mEngine.coverHelper.isReqLiveCaptureCamera());
        // Runs the main looper on each pass while waiting for the first event; that event must be
        // 2003 with the path of a non-empty file.
        for (int i = 0; i < 500 && mEngine.events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2003, mEngine.events.get(0));
        assertTrue(new File((String) mEngine.events.get(1)).length() > 0);
        mEngine.coverHelper.release();
    }

    @Test
    public void aSquarePictureOfAWideFrameKeepsItsCentre() {
        // red on the left half, blue on the right: the centre square starts in the red
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) wide.setPixel(x, y, Color.RED);
        }
        File file = new File(mEngine.getFileRootDir(), "square.jpg");
        SavePictureTask task = new SavePictureTask(file, 0, null);
        // 40x20 into 20x20: the centre square is x 10..29 of the source, so saved x 0..9 come from
        // red and 10..19 from blue.
        task.setTargetImageSize(20, 20);
        // Called by name through ReflectionHelpers, with the Bitmap parameter type given so the
        // method can be found.
        ReflectionHelpers.callInstanceMethod(task, "saveBitmap", ReflectionHelpers.ClassParameter.from(Bitmap.class, wide));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(20, saved.getWidth());
        // The pixel goes into the message in hex if the check fails; JPEG blurs the colour edge at
        // saved x 10, so the samples sit away from it and the checks allow any channel value above
        // 200.
        assertTrue(Integer.toHexString(saved.getPixel(2, 10)), Color.red(saved.getPixel(2, 10)) > 200);
        assertTrue(Color.blue(saved.getPixel(17, 10)) > 200);
    }

    @Test
    public void beautySettersWaitForTheBeautyFiltersOwnDraw() throws Exception {
        GPUImageFilterGroup none = new GPUImageFilterGroup();
        // With NONE the factory puts no filter in the group.
        CCFilterFactory.initFilters(none, MLiveCCFilterType.NONE);
        assertEquals(0, none.getFilterCount());

        final GPUImageFilterGroup group = new GPUImageFilterGroup();
        CCFilterFactory.initFilters(group, MLiveCCFilterType.BEAUTY);
        assertTrue(group.getFilter(0) instanceof CameraBeautyFilter);
        group.init();
        group.initInputSize(720, 1280);
        // After both calls the params read {0.5, 0, 0, 0}: the first call fills slot 0 and the
        // second leaves every other slot at 0.
        group.setBeautyParam(1, 0.5f);
        group.setBeautyParam(2, 1.5f);
        assertArrayEquals(new float[]{0.5f, 0, 0, 0}, group.getBeautyParams(), 0f);

        // from the engine thread: queued until the beauty program is in use
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                group.setBeautyLevel(0);
            }
        });
        // join makes sure setBeautyLevel(0) has returned on the other thread before the record is
        // checked; no uniform1i:1 yet, so the value was held back.
        engine.start();
        engine.join();
        assertFalse(GLRecorder.sCalls.contains("uniform1i:1"));
        // A 720x1280 FBO pool for renderToTexture, with input texture 3 and the cube and camera
        // texture coordinates.
        CCFboPool pool = new CCFboPool();
        pool.Init(720, 1280);
        FloatBuffer cube = FloatBuffer.wrap(TextureRotationUtil.CUBE);
        group.renderToTexture(3, cube, FloatBuffer.wrap(TextureRotationUtil.CAMERA_TEXTURE_NORMAL), pool);
        // The held uniform1i:1 must follow the last use of the beauty program, so it was set while
        // that program was current.
        int beautyInUse = GLRecorder.sCalls.lastIndexOf("use:" + group.getBeautyFilter().getProgram());
        assertTrue(beautyInUse >= 0);
        assertTrue(GLRecorder.sCalls.indexOf("uniform1i:1") > beautyInUse);
    }
}
