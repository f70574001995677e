/*
 * Captures screen frames for encoding. Whatever writes into the Surface from getDecodeSurface
 * fills a SurfaceTexture bound to an external OES texture. Each updateImage call on the GL thread
 * latches the latest frame and draws it, plus overlay windows from RenderRectMgr, into an FBO or
 * into the default framebuffer. When screen capture is off, a privacy image is drawn instead, and
 * pending capture requests then read the bound framebuffer back into a Bitmap. setScreenRectInfo
 * must come before init, setVideoSize before any capture, and release ends the object's use.
 */
package com.netease.cc.mlive.screenrecorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.RenderRect;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.cover.CoverHelper;
import com.netease.cc.mlive.opengl.OESTextureRender;
import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.opengl.TextureRender;
import com.netease.cc.mlive.render.RenderRectMgr;
import com.netease.cc.mlive.utils.LogUtil;

import java.nio.IntBuffer;

/**
 * 屏幕采集模块，用于从屏幕上采集视频帧进行编码
 */
public class EGLRender implements SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "EncodeDecodeSurface";

    private int mScreenTextureId = -1;
    private SurfaceTexture mScreenTexture = null;
    private PrivacyTexture mPrivacyTexture = null; // 屏幕隐私图片

    private ScreenFBO mScreenFBO = null;
    private Surface decodeSurface = null;

    private InnerCCEngineListener mCCEngineListener = null;
    private CoverHelper mCoverHelper = null;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Starts true, so the first updateImage draws even before any frame arrives. It is volatile
     * because onFrameAvailable can run on a thread other than the one calling updateImage.
     */
    private volatile boolean mFrameAvailable = true;
    private boolean reqCapture = false;
    /**
     * Set only when capture is switched on or off; in FBO mode it forces one redraw, since frames
     * are otherwise drawn only when new.
     */
    private boolean mbModeChange = false; // 是否切换模式

    private TextureRender mTextureRender = null;
    private OESTextureRender mScreenOESRender = null;
    private boolean mbCaptureScreen = true; // 是否捕获屏幕
    /**
     * True draws into the ScreenFBO, whose texture getTextureId exposes; false draws straight to
     * framebuffer 0.
     */
    private boolean mbRender2FBO = false;   // 是否先渲染到FBO
    // 屏幕渲染顶点坐标
    private RenderRect mScreenRenderRect = null;

    /**
     * EGLRender
     *
     * @param engineListener
     */
    EGLRender(InnerCCEngineListener engineListener) {
        mCCEngineListener = engineListener;
        mPrivacyTexture = new PrivacyTexture();
        mTextureRender = new TextureRender();
        mScreenOESRender = new OESTextureRender();
        mScreenFBO = new ScreenFBO();
    }

    /**
     * init
     */
    public void init(boolean enableCaptureScreen, boolean render2FBO) {
        // The texture, SurfaceTexture and Surface are created once and reused on later calls, and
        // only the render modes are applied again. setScreenRectInfo must have been called first,
        // because the buffer size is read from it.
        if (mScreenTextureId == -1) {
            mScreenTextureId = OpenGlUtils.getExternalOESTextureID();
        }

        if (mScreenTexture == null) {
            mScreenTexture = new SurfaceTexture(mScreenTextureId);
        }

        mScreenTexture.setDefaultBufferSize(mScreenRenderRect.getInputWidth(), mScreenRenderRect.getInputHeight());
        mScreenTexture.setOnFrameAvailableListener(this);

        if (decodeSurface == null) {
            decodeSurface = new Surface(mScreenTexture);
        }

        mbRender2FBO = render2FBO;
        mbCaptureScreen = enableCaptureScreen;

        mScreenOESRender.init(render2FBO);
        mPrivacyTexture.init(render2FBO);
    }

    /**
     * Drops the GL data of the FBO, the texture render and the privacy texture; the OES screen
     * texture and SurfaceTexture stay in place.
     */
    public void resetOpenGLData(){
        if (mScreenFBO != null) {
            mScreenFBO.resetOpenGLData();
        }

        if (mTextureRender != null) {
            mTextureRender.resetOpenGlData();
        }

        if (mPrivacyTexture != null) {
            mPrivacyTexture.resetOpenGlData();
        }
    }

    /**
     * 得到解码Surface
     *
     * @return Surface
     */
    public Surface getDecodeSurface() {
        return decodeSurface;
    }

    /**
     * 获取新图像
     *
     * @return
     */
    private boolean awaitNewImage() {
        boolean updateFrame = false;

        try {
            // The flag is taken before the latch, so a frame arriving meanwhile is kept for the
            // next call.
            if (mFrameAvailable) {
                mFrameAvailable = false;
                updateFrame = true;
            }
            // updateTexImage runs on every call, new frame or not; any exception is printed and
            // the flag is still returned.
            mScreenTexture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateFrame;
    }

    /**
     * onFrameAvailable
     *
     * @param surfaceTexture
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }

    /**
     * 设置屏幕顶点坐标
     *
     * @param rectInfo
     */
    void setScreenRectInfo(RenderRect rectInfo) {
        mScreenRenderRect = rectInfo;
        if (mScreenTexture != null) {
            mScreenTexture.setDefaultBufferSize(mScreenRenderRect.getInputWidth(), mScreenRenderRect.getInputHeight());
        }
    }

    /**
     * 设置视频宽高
     *
     * @param width
     * @param height
     */
    void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        mScreenFBO.setOutputSize(width, height);
        mPrivacyTexture.setOutputSize(width, height);
    }

    /**
     * 设置是否捕获屏幕
     *
     * @param enable
     */
    void enableCaptureScreen(boolean enable) {
        // Only a real change raises mbModeChange, so setting the same value again triggers no
        // redraw.
        if (mbCaptureScreen != enable) {
            mbModeChange = true;
        }
        mbCaptureScreen = enable;
        LogUtil.LOGD(TAG, "enableCaptureScreen:" + enable);
    }

    /**
     * 设置屏幕隐私图片
     *
     * @param bitmap
     */
    public void setPrivacyBitmap(Bitmap bitmap) {
        mPrivacyTexture.setBitmap(bitmap);
    }

    /**
     * 画图像
     */
    private void drawImage(RenderRectMgr renderRectMgr) {
        // The screen frame is drawn first and the overlay windows after it, so they end up on top.
        if (mbCaptureScreen) {
            //解码器渲染到FBO
            mScreenFBO.bindFrameBuffer(mbRender2FBO);
            mScreenRenderRect.updateFB();
            mScreenOESRender.renderToTexture(mScreenTextureId, mScreenRenderRect.getFBVertex(), mScreenRenderRect.getFBTexture());

            //画悬浮窗到FBO中
            if (renderRectMgr != null) {
                renderRectMgr.drawStreamRenderRect(mTextureRender);
            }

        } else if (mbModeChange) { // 非捕获屏幕，仅画隐私图片
            mPrivacyTexture.updateTexture();
            if (mbRender2FBO) {
                mScreenFBO.BindFrameBuffer();
            } else {
                OpenGlUtils.BindFrameBuffer0();
            }

            mTextureRender.renderToTexture(mPrivacyTexture.getTextureId(), mPrivacyTexture.getFBVertex(), mPrivacyTexture.getFBTexture());
            // Restores framebuffer 0 so whatever draws next starts from the default framebuffer.
            OpenGlUtils.BindFrameBuffer0();
        }
    }

    /**
     * 更新图像
     */
    void updateImage(RenderRectMgr renderRectMgr) {
        boolean bUpdate = awaitNewImage();
        if (mbRender2FBO) {
            // Without a new frame or a mode switch the FBO keeps its previous content, which
            // getTextureId still returns.
            if (bUpdate || mbModeChange) { //新图像或者模式切换时才会重新绘制FBO
                drawImage(renderRectMgr);
                mbModeChange = false;
            }
        } else {
            drawImage(renderRectMgr);  //最终渲染到屏上，必须绘制
        }

        // 检查截屏
        checkCapture();
    }

    /**
     * checkCapture
     */
    private void checkCapture() {
        // The CoverHelper is fetched lazily and is asked for again on each call until the listener
        // provides one.
        if (mCoverHelper == null && mCCEngineListener != null) {
            mCoverHelper = mCCEngineListener.getCoverHelper();
        }

        if (reqCapture || (mCoverHelper != null && mCoverHelper.isReqLiveCaptureScreen())) {
            // Binds the framebuffer that holds the frame just drawn, because glReadPixels reads
            // from the bound one.
            if (mbRender2FBO) {
                mScreenFBO.BindFrameBuffer();
            } else {
                OpenGlUtils.BindFrameBuffer0();
            }

            // Both receivers get the same Bitmap, which is null unless setVideoSize gave a
            // positive size.
            Bitmap screen = getScreen(); // 截取屏幕
            // 回调给应用层
            if (reqCapture && mCCEngineListener != null) {
                mCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_CAPTURE_FINISHED, screen);
            }

            // 回调截屏
            if (mCoverHelper != null && mCoverHelper.isReqLiveCaptureScreen()) {
                mCoverHelper.onLiveCaptured(screen);
            }
            // Only the app-level request is cleared; the cover helper's request flag is not
            // changed here.
            reqCapture = false;
        }
    }

    /**
     * 得到FBO纹理ID
     */
    int getTextureId() {
        return mScreenFBO.getTextureId();
    }

    /**
     * 释放资源
     */
    public void release() {
        if (mScreenTextureId != -1) {
            int[] mTextures = new int[1];
            mTextures[0] = mScreenTextureId;
            GLES20.glDeleteTextures(1, mTextures, 0);
            mScreenTextureId = -1;
        }

        // The frame listener is detached before release so no callback fires on a released
        // SurfaceTexture.
        if (mScreenTexture != null) {
            mScreenTexture.setOnFrameAvailableListener(null);
            mScreenTexture.release();
            mScreenTexture = null;
        }

        if (mScreenFBO != null) {
            mScreenFBO.release();
            mScreenFBO = null;
        }

        if (mPrivacyTexture != null) {
            mPrivacyTexture.release();
            mPrivacyTexture = null;
        }

        if (mTextureRender != null) {
            mTextureRender.release();
            mTextureRender = null;
        }

        if (decodeSurface != null) {
            decodeSurface.release();
            decodeSurface = null;
        }

        if (mScreenOESRender != null) {
            mScreenOESRender.release();
            mScreenOESRender = null;
        }

        // The helpers are set to null and never recreated, so neither init nor setVideoSize may be
        // called after release.
        mScreenRenderRect = null;
        mCCEngineListener = null;
        mCoverHelper = null;
    }

    /**
     * 获取屏幕纹理
     */
    private Bitmap getScreen() {
        Bitmap screen = null;
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // One int per RGBA pixel: 720x1280 needs 921,600 ints, about 3.7 MB, allocated on each
            // capture.
            IntBuffer bufferSource = IntBuffer.allocate(mVideoWidth * mVideoHeight);// 临时存放内存,4 bytes per pixel
            bufferSource.position(0);
            // 从当前FBO中读取图像数据(RGBA)
            GLES20.glReadPixels(0, 0, mVideoWidth, mVideoHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bufferSource);
            screen = Bitmap.createBitmap(mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
            IntBuffer bus = IntBuffer.wrap(bufferSource.array());
            screen.copyPixelsFromBuffer(bus);
            bufferSource.clear();
        }
        return screen;
    }

    void reqCapture() {
        this.reqCapture = true;
    }
}
