package com.netease.cc.mlive.screenrecorder;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.encoder.BitrateMgr;
import com.netease.cc.mlive.encoder.EglCore;
import com.netease.cc.mlive.encoder.FrameListener;
import com.netease.cc.mlive.encoder.TextureEncoderListener;
import com.netease.cc.mlive.encoder.VideoEncoderCore;
import com.netease.cc.mlive.opengl.CCVImageRender;
import com.netease.cc.mlive.opengl.CCVProgram;
import com.netease.cc.mlive.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 录屏硬编码器：在录屏线程上同步编码，不另开编码线程。每帧把纹理画到 MediaCodec 的输入 Surface
 * （与当前上下文共享的 EGL 上下文），再把编码输出交给 onFrameNew。
 */
public class VideoHardEncoder implements FrameListener {
    private static final String TAG = "VideoHardEncoder";

    private TextureEncoderListener mEncoderListener = null;
    private InnerCCEngineListener mCCEngineListener = null;

    private VideoEncoderCore mVideoEncoder = null;
    private BitrateMgr mBitrateMgr = null;
    private EglCore mEglCore = null;
    private EGLSurface mWindowSurface = null;
    private CCVProgram mProgram = null;
    private CCVImageRender mRender = null;
    /**
     * The screen framebuffer holds the picture top row first: flipped, it stands upright in the stream.
     */
    private final FloatBuffer mTextureCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(CCVProgram.CCVideo_VerticalFlip_TextureCords);
    private int mWidth = 0;
    private int mHeight = 0;

    public VideoHardEncoder(TextureEncoderListener encoderListener, InnerCCEngineListener engineListener) {
        mEncoderListener = encoderListener;
        mCCEngineListener = engineListener;
    }

    @Override
    public void frameAvailable(int textureId, SurfaceTexture st) {
        if (mVideoEncoder == null || textureId == -1
                || (mCCEngineListener != null && mCCEngineListener.checkDropFrame())) {
            return;
        }
        if (!mVideoEncoder.drainAndCheckBitrate(mBitrateMgr, mEncoderListener)) {
            LogUtil.LOGE(TAG, "encoder in error state");
            stopEncode();
            mEncoderListener.onDeviceError(LiveEventListener.LIVE_EVENT_START_ENCODE_ERROR);
            return;
        }

        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();

        mEglCore.makeCurrent(mWindowSurface);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        mTextureCoords.position(0);
        mRender.Render(textureId, null, mProgram, null, mTextureCoords, true);
        mVideoEncoder.submitFrame(mEglCore, mWindowSurface, System.currentTimeMillis() - mEncoderListener.getAudioStartTime());

        EGL14.eglMakeCurrent(display, draw, read, context);
    }

    /**
     * Must be called on the producer's GL thread with its context current.
     *
     * @param vbr 视频码率(kbps)
     * @return 编码器是否启动
     */
    @Override
    public boolean startEncode(int width, int height, int fps, int vbr) {
        if (mVideoEncoder != null) {
            return true;
        }
        if (width <= 0 || height <= 0 || fps <= 0 || vbr <= 0) {
            LogUtil.LOGE(TAG, "Encode param error: " + width + "x" + height + " fps " + fps + " vbr " + vbr);
            if (mCCEngineListener != null) {
                // 编码初始化失败：编码参数错误
                mCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR, LiveEventListener.ENCODER_PARAM_ERROR, 0, null);
            }
            return false;
        }
        EGLContext current = EGL14.eglGetCurrentContext();
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        try {
            mVideoEncoder = new VideoEncoderCore(width, height, fps, vbr * 1000, mEncoderListener);
            mEglCore = new EglCore(current);
            mWindowSurface = mEglCore.createWindowSurface(mVideoEncoder.getInputSurface());
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "startEncode failed: " + e);
            stopEncode();
            mEncoderListener.onDeviceError(LiveEventListener.LIVE_EVENT_START_ENCODE_ERROR);
            return false;
        } finally {
            EGL14.eglMakeCurrent(display, draw, read, current);
        }
        mWidth = width;
        mHeight = height;
        mProgram = new CCVProgram();
        mRender = new CCVImageRender();
        mBitrateMgr = new BitrateMgr(mEncoderListener.getUserInfo());
        mBitrateMgr.setTargetBitrate(vbr * 1000);
        mEncoderListener.onEncoderInit();
        LogUtil.LOGI(TAG, "startEncode " + width + "x" + height + " fps " + fps + " vbr " + vbr);
        return true;
    }

    /**
     * Starts with the size, fps and vbr of the current live config.
     */
    @Override
    public void startEncode() {
        LiveConfig config = null;
        if (mCCEngineListener != null && mCCEngineListener.getLiveItem() != null) {
            config = mCCEngineListener.getLiveItem().liveConfig;
        }
        if (config != null) {
            startEncode(config.getVideoWidth(), config.getVideoHeight(), config.getFps(), config.getVbr());
        }
    }

    @Override
    public void stopEncode() {
        if (mEglCore != null) {
            // 程序对象属于共享上下文，需在其上删除
            if (mProgram != null) {
                EGLDisplay display = EGL14.eglGetCurrentDisplay();
                EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                EGLContext context = EGL14.eglGetCurrentContext();
                mEglCore.makeCurrent(mWindowSurface);
                mProgram.Reset();
                EGL14.eglMakeCurrent(display, draw, read, context);
            }
            mEglCore.releaseSurface(mWindowSurface);
            mWindowSurface = null;
            mEglCore.release();
            mEglCore = null;
        }
        mProgram = null;
        mRender = null;
        if (mVideoEncoder != null) {
            LogUtil.LOGI(TAG, "stopEncode");
            mVideoEncoder.drainEncoder(true);
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
    }

    /**
     * The screen path keeps its GL context for the whole live, so there is nothing to redo.
     */
    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void release() {
        stopEncode();
    }
}
