/*
 * Lets any thread control the recording, while the encoding runs on one HandlerThread per
 * recording. Public calls change shared state under mLock or in volatile fields and post messages.
 * mCallback handles these in queue order, so start comes before any frame, and stop is the last
 * message posted. Each frame drains the encoder, applies pending overlay and texture-coordinate
 * changes, draws and submits.
 */
package com.netease.cc.mlive.encoder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;
import com.netease.cc.mlive.opengl.CCVImageRender;
import com.netease.cc.mlive.opengl.CCVProgram;
import com.netease.cc.mlive.render.filter.ImageRenderHelper;
import com.netease.cc.mlive.render.filter.ImageRenderInfo;
import com.netease.cc.mlive.utils.Constants;
import com.netease.cc.mlive.utils.LogUtil;
import com.netease.cc.mlive.utils.SwitcherConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Encodes a texture of the producer's GL context. Each recording runs on its own thread with an
 * EGL context shared with the producer; every frame is drawn, with the logo and watermark, into
 * VideoEncoderCore's input surface and the encoder is drained to the listener's onFrameNew.
 */
public class TextureMovieEncoder {
    private static final String TAG = "TextureMovieEncoder";

    /**
     * Message codes handled by mCallback on the encoder thread.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 3;

    private TextureEncoderListener mListener;
    /**
     * Guards mHandler, mRunning, the overlay bitmaps and their positions, and mOverlayDirty
     * between caller threads and the encoder thread.
     */
    private final Object mLock = new Object();
    /**
     * Non-null exactly while mRunning is true; each recording gets a new handler on a new thread.
     */
    private Handler mHandler = null;
    private boolean mRunning = false;

    // 编码参数，start 时设置
    private int mDstWidth, mDstHeight, mFps, mBitrate;
    /**
     * Written by caller threads and read by the encoder thread without the lock;
     * mTextureBufferDirty tells the encoder thread to rebuild the texture coordinates from them.
     */
    private volatile boolean mFrontCamera = false;
    private volatile int mTextureId = -1;
    private volatile int mZoomInScale = 0;
    private volatile boolean mTextureBufferDirty = true;

    // logo 与水印，编码线程在绘制前取用
    private Bitmap mLogo, mWaterMark;
    private short mLogoPos, mWaterMarkPos;
    /**
     * Set when a logo or watermark changes or the GL objects are rebuilt; cleared by the encoder
     * thread when it adds the images again.
     */
    private boolean mOverlayDirty = false;

    // 以下只在编码线程使用
    private EglCore mEglCore;
    private EGLSurface mWindowSurface;
    private VideoEncoderCore mVideoEncoder;
    private BitrateMgr mBitrateMgr;
    private CCVProgram mProgram;
    private CCVImageRender mRender;
    private ImageRenderHelper mImageHelper;
    private FloatBuffer mFbVertex;
    private FloatBuffer mFbTexture;

    public TextureMovieEncoder(TextureEncoderListener listener) {
        mListener = listener;
    }

    public void setDrawLogo(Bitmap bitmap, int width, int height, int HPosition) {
        synchronized (mLock) {
            // Scaled here on the caller's thread, so the encoder thread only draws it; a null
            // bitmap removes the logo on the next frame.
            mLogo = scale(bitmap, width, height);
            mLogoPos = (short) HPosition;
            mOverlayDirty = true;
        }
    }

    public void setWaterMark(Bitmap bitmap, int width, int height, int HPosition) {
        synchronized (mLock) {
            // Like the logo: scaled now, applied on the next frame, and a null bitmap removes the
            // watermark.
            mWaterMark = scale(bitmap, width, height);
            mWaterMarkPos = (short) HPosition;
            mOverlayDirty = true;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        // A copy is made only when both sizes are positive and differ from the bitmap's, e.g.
        // 200x100 to 100x50; otherwise the bitmap is returned as it is.
        if (bitmap != null && width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /**
     * Marks the texture coordinates (zoom, mirror) for a rebuild before the next frame.
     */
    public void updateTextureBuffer(boolean update) {
        // false leaves a pending rebuild in place rather than cancelling it.
        if (update) {
            mTextureBufferDirty = true;
        }
    }

    /**
     * @param value 放大比例 0-100，0 为不放大，100 为 2 倍
     */
    public void setZoomInScale(int value) {
        // Clamped in buildTextureCoords; e.g. 50 gives zoom 1.5, which shows the centre two thirds
        // of the picture.
        mZoomInScale = value;
        mTextureBufferDirty = true;
    }

    /**
     * The picture handed over is already composed at the stream size (RenderMgr's stream FBO), so
     * a new camera size only brings the camera's facing for the mirror.
     */
    public void changeSrcVideoResolution(int width, int height, boolean isFrontCamera) {
        // width and height are only logged.
        LogUtil.LOGI(TAG, "source " + width + "x" + height + " front:" + isFrontCamera);
        mFrontCamera = isFrontCamera;
        mTextureBufferDirty = true;
    }

    /**
     * Must be called with the producer's context current: sharedContext is shared with the
     * encoder's own context.
     */
    public void startRecording(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int fps, int bitrate,
                               EGLContext sharedContext, boolean isFrontCamera) {
        LogUtil.LOGI(TAG, "startRecording source " + srcWidth + "x" + srcHeight);
        synchronized (mLock) {
            // A second start while recording is ignored, together with its new parameters.
            if (mRunning) {
                LogUtil.LOGW(TAG, "startRecording: already recording");
                return;
            }
            mDstWidth = dstWidth;
            mDstHeight = dstHeight;
            mFps = fps;
            mBitrate = bitrate;
            mFrontCamera = isFrontCamera;
            mTextureBufferDirty = true;
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            mHandler = new Handler(thread.getLooper(), mCallback);
            // Set before the start message is sent, so frameAvailable can queue frames at once;
            // the queue handles those frames after the start message.
            mRunning = true;
            mHandler.obtainMessage(MSG_START_RECORDING, sharedContext).sendToTarget();
        }
    }

    public void updateSharedContext(EGLContext sharedContext) {
        synchronized (mLock) {
            if (mRunning) {
                mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext).sendToTarget();
            }
        }
    }

    /**
     * The encoder thread finishes the stream and ends itself; returns once it has, so no frame
     * reaches the listener afterwards.
     */
    public void stopRecording() {
        Thread thread = null;
        synchronized (mLock) {
            if (mRunning) {
                // Frames queued before this are still handled first; mRunning being false stops
                // frameAvailable and updateSharedContext from posting more.
                mHandler.sendEmptyMessage(MSG_STOP_RECORDING);
                thread = mHandler.getLooper().getThread();
                mHandler = null;
                mRunning = false;
            }
        }
        // 在锁外等待：编码线程取 logo、水印时也要拿 mLock
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                LogUtil.LOGE(TAG, "stopRecording interrupted");
                // The interrupt flag is restored and the wait is given up, so the encoder thread
                // may still be running.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRecording() {
        synchronized (mLock) {
            return mRunning;
        }
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    /**
     * Called on the producer's thread once the texture holds a new frame. A frame that arrives
     * while the previous one is still waiting is dropped.
     */
    public void frameAvailable(SurfaceTexture st) {
        synchronized (mLock) {
            // hasMessages looks at the queue, so a frame counts as waiting until the encoder
            // thread starts handling it.
            if (!mRunning || mHandler.hasMessages(MSG_FRAME_AVAILABLE)) {
                return;
            }
            // 保证编码线程读到完整的一帧
            GLES20.glFinish();
            // The timestamp is the wall-clock time of the hand-over, not the SurfaceTexture's
            // time.
            mHandler.obtainMessage(MSG_FRAME_AVAILABLE, Long.valueOf(System.currentTimeMillis())).sendToTarget();
        }
    }

    public void release() {
        stopRecording();
        synchronized (mLock) {
            mLogo = null;
            mWaterMark = null;
        }
        // handleStartRecording and handleFrameAvailable do nothing once this is null.
        mListener = null;
    }

    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    handleStartRecording((EGLContext) msg.obj);
                    break;
                case MSG_FRAME_AVAILABLE:
                    handleFrameAvailable((Long) msg.obj);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    handleUpdateSharedContext((EGLContext) msg.obj);
                    break;
                // After the final drain the looper quits safely, so messages already due still
                // run, and the thread ends; stopRecording joins on that thread.
                case MSG_STOP_RECORDING:
                    handleStopRecording();
                    ((HandlerThread) Thread.currentThread()).quitSafely();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private void handleStartRecording(EGLContext sharedContext) {
        LogUtil.LOGI(TAG, "start recording " + mDstWidth + "x" + mDstHeight + " fps " + mFps + " bitrate " + mBitrate);
        // Read once into a local, so a concurrent release cannot null it partway through the
        // handler.
        TextureEncoderListener listener = mListener;
        if (listener == null) {
            return;
        }
        // Any failure up to making the surface current undoes what was built and reports the start
        // error to the listener.
        try {
            mVideoEncoder = new VideoEncoderCore(mDstWidth, mDstHeight, mFps, mBitrate, listener);
            mVideoEncoder.enableStaticsEncodeTime(SwitcherConfig.getSwitcherValueInt(CCLiveEngineImp.getContext(),
                    Constants.SWITCHER_KEY_ENABLE_STATICS_ENCODE_TIME) == 1);
            mEglCore = new EglCore(sharedContext);
            // The encoder's input surface becomes the EGL window surface, so whatever is drawn and
            // swapped goes into the encoder.
            mWindowSurface = mEglCore.createWindowSurface(mVideoEncoder.getInputSurface());
            mEglCore.makeCurrent(mWindowSurface);
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "start recording failed: " + e);
            releaseEncoder();
            listener.onDeviceError(LiveEventListener.LIVE_EVENT_START_ENCODE_ERROR);
            return;
        }
        mBitrateMgr = new BitrateMgr(listener.getUserInfo());
        mBitrateMgr.setTargetBitrate(mBitrate);
        // Runs after makeCurrent, because the program and render helpers are created in the
        // current context.
        initGl();
        listener.onEncoderInit();
    }

    private void handleUpdateSharedContext(EGLContext sharedContext) {
        if (mVideoEncoder == null) {
            return;
        }
        LogUtil.LOGI(TAG, "update shared context");
        // The old context's GL objects are freed while it is still current. Its window surface is
        // destroyed before a new one is made on the same encoder input surface, which takes one
        // EGL surface at a time; the encoder keeps running.
        releaseGl();
        mEglCore.releaseSurface(mWindowSurface);
        mEglCore.release();
        mEglCore = new EglCore(sharedContext);
        mWindowSurface = mEglCore.createWindowSurface(mVideoEncoder.getInputSurface());
        mEglCore.makeCurrent(mWindowSurface);
        initGl();
    }

    private void handleFrameAvailable(long captureTime) {
        TextureEncoderListener listener = mListener;
        if (mVideoEncoder == null || listener == null) {
            return;
        }
        // The encoder's finished output is drained before this frame is drawn; false means the
        // encoder failed, so everything is torn down and the error reported.
        if (!mVideoEncoder.drainAndCheckBitrate(mBitrateMgr, listener)) {
            LogUtil.LOGE(TAG, "encoder in error state");
            releaseEncoder();
            listener.onDeviceError(LiveEventListener.LIVE_EVENT_START_ENCODE_ERROR);
            return;
        }
        // Without a texture id the frame is skipped, though the encoder has still been drained.
        if (mTextureId == -1) {
            return;
        }

        applyPendingChanges(listener);
        GLES20.glViewport(0, 0, mDstWidth, mDstHeight);
        mRender.Render(mTextureId, null, mProgram, mFbVertex, mFbTexture, true);
        // The logo and watermark are drawn after the frame, so they sit on top of it.
        mImageHelper.renderImages();

        // 以音频开始时间为基准的毫秒时间戳，保持递增
        mVideoEncoder.submitFrame(mEglCore, mWindowSurface, captureTime - listener.getAudioStartTime());
    }

    private void handleStopRecording() {
        LogUtil.LOGI(TAG, "stop recording");
        if (mVideoEncoder != null) {
            mVideoEncoder.drainEncoder(true);
        }
        releaseEncoder();
    }

    private void initGl() {
        mProgram = new CCVProgram();
        mRender = new CCVImageRender();
        mImageHelper = new ImageRenderHelper();
        mImageHelper.updateOutPutSize(mDstWidth, mDstHeight);
        // 32 bytes hold 8 floats: four vertices of x and y.
        mFbVertex = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mFbVertex.put(CCVProgram.CCVideo_Basic_VerticesLocation).position(0);
        // Left empty here; because the coordinates are marked dirty, the first frame fills them.
        mFbTexture = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTextureBufferDirty = true;
        // Marked so the logo and watermark are added again to the new ImageRenderHelper.
        synchronized (mLock) {
            mOverlayDirty = true;
        }
    }

    private void releaseGl() {
        if (mImageHelper != null) {
            mImageHelper.release();
            mImageHelper = null;
        }
        if (mProgram != null) {
            mProgram.Reset();
            mProgram = null;
        }
        mRender = null;
    }

    private void releaseEncoder() {
        if (mEglCore != null) {
            // GL objects go first while the context is still current, then the surface and
            // context, then the encoder; the null checks let this run after a partial start, or
            // twice.
            releaseGl();
            mEglCore.releaseSurface(mWindowSurface);
            mWindowSurface = null;
            mEglCore.release();
            mEglCore = null;
        }
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
    }

    private void applyPendingChanges(TextureEncoderListener listener) {
        synchronized (mLock) {
            if (mOverlayDirty) {
                // Both image types are switched off and only the current non-null bitmaps are
                // added again, so a removed logo or watermark stops being drawn.
                mOverlayDirty = false;
                mImageHelper.enableRenderImg(CCLiveConstants.IMAGE_TYPE_LOGO, false);
                mImageHelper.enableRenderImg(CCLiveConstants.IMAGE_TYPE_WATER_MARK, false);
                if (mLogo != null) {
                    mImageHelper.addRenderImage(new ImageRenderInfo(mLogo, 0, 0, mLogoPos, true, CCLiveConstants.IMAGE_TYPE_LOGO));
                }
                if (mWaterMark != null) {
                    mImageHelper.addRenderImage(new ImageRenderInfo(mWaterMark, 0, 0, mWaterMarkPos, true, CCLiveConstants.IMAGE_TYPE_WATER_MARK));
                }
            }
        }
        if (mTextureBufferDirty) {
            // Cleared before the rebuild and outside the lock, so a change that arrives meanwhile
            // sets it again and is applied on the next frame.
            mTextureBufferDirty = false;
            mFbTexture.put(buildTextureCoords(listener)).position(0);
        }
    }

    /**
     * The SDK's framebuffers hold the picture top row first, so it is flipped to stand upright in
     * the stream; zooms into the centre and mirrors the front camera when its upload is mirrored.
     */
    private float[] buildTextureCoords(TextureEncoderListener listener) {
        float[] tex = CCVProgram.CCVideo_VerticalFlip_TextureCords.clone();
        // Scale 0 gives zoom 1 and 100 gives 2; values out of range are clamped, e.g. 150 gives 2.
        float zoom = 1f + Math.max(0, Math.min(100, mZoomInScale)) / 100f;
        boolean mirror = mFrontCamera && listener.isFrontCameraUploadMirror();
        for (int i = 0; i < tex.length; i++) {
            float v = 0.5f + (tex[i] - 0.5f) / zoom;
            // Each coordinate moves toward 0.5 by the zoom, e.g. at zoom 2, 0 becomes 0.25 and 1
            // becomes 0.75; mirroring flips the even-index entries, so 0.25 becomes 0.75.
            tex[i] = (mirror && i % 2 == 0) ? 1f - v : v;
        }
        return tex;
    }
}
