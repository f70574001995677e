/*
 * Every public call except checkLiveState, setFrameListener and release posts its work to one
 * recorder thread, so the EGL context, the renderer and the virtual display are only made, used
 * and freed there, in the order the calls came. startLive builds an offscreen EGL surface and an
 * EGLRender, points a virtual display at the renderer's surface and starts the self-reposting
 * mDrawFrame loop. stopLive, a failed start, the projection ending and release all tear down
 * through doStopLive. release then ends the thread.
 */
package com.netease.cc.mlive.screenrecorder;

import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.ccliveengine.LiveItem;
import com.netease.cc.mlive.encoder.EglCore;
import com.netease.cc.mlive.encoder.FrameListener;
import com.netease.cc.mlive.render.RenderRectMgr;
import com.netease.cc.mlive.utils.LogUtil;

/**
 * 录屏管理：MediaProjection 的 VirtualDisplay 画到 EGLRender 的解码 Surface 上，录屏线程按帧率
 * 合成画面并交给 FrameListener 编码。GL 的工作都在录屏线程（自带 EGL14 上下文）中完成。
 */
public class ScreenRecorderMgr {
    private static final String TAG = "ScreenRecorderMgr";

    private InnerCCEngineListener mCCEngineListener = null;
    private RenderRectMgr mRenderRectMgr = null;
    /**
     * volatile because it is set on the caller's thread and read on the recorder thread; each use
     * copies it to a local first, so a null set between the check and the call cannot throw.
     */
    private volatile FrameListener mFrameListener = null;

    private HandlerThread mThread = null;
    /**
     * Bound to the recorder thread's looper; everything posted here runs one at a time, in post
     * order.
     */
    private Handler mHandler = null;

    // 以下只在录屏线程使用
    private EglCore mEglCore = null;
    private EGLSurface mEglSurface = null;
    private EGLRender mEGLRender = null;
    private VirtualDisplay mVirtualDisplay = null;
    /**
     * Default of 50 ms (20 fps) until doStartLive derives it from the configured fps.
     */
    private long mFrameIntervalMs = 50;
    private long mNextFrameTime = 0;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Remembered so that a renderer made by a later startLive begins with the last
     * enableCaptureScreen value.
     */
    private boolean mbCaptureScreen = true;
    private Bitmap mPrivacyBitmap = null;

    public ScreenRecorderMgr(InnerCCEngineListener engineListener, RenderRectMgr renderRectMgr) {
        mCCEngineListener = engineListener;
        mRenderRectMgr = renderRectMgr;
        mThread = new HandlerThread("ScreenRecorderThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * @return 0 可以开播；-11 缺少 MediaProjection 或者帧率、码率无效
     */
    public int checkLiveState() {
        LiveItem liveItem = mCCEngineListener != null ? mCCEngineListener.getLiveItem() : null;
        LiveConfig config = liveItem != null ? liveItem.liveConfig : null;
        // Every missing or non-positive value gives the same -11, with the config logged.
        if (config == null || config.getMediaProjection() == null || config.getFps() <= 0 || config.getVbr() <= 0) {
            LogUtil.LOGE(TAG, "checkLiveState failed: " + (config == null ? "null" : config.toString()));
            return -11;
        }
        return 0;
    }

    public void setVideoSize(final int width, final int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // The size is stored at once for the next doStartLive, and also posted so that a running
        // renderer is resized on the recorder thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEGLRender != null) {
                    mEGLRender.setVideoSize(width, height);
                }
            }
        });
    }

    public void setFrameListener(FrameListener listener) {
        mFrameListener = listener;
    }

    public void startLive(final LiveItem liveItem) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A non-null mEglCore marks a running live, so a second startLive before stopLive
                // is ignored.
                if (mEglCore != null) {
                    LogUtil.LOGW(TAG, "startLive: already started");
                    return;
                }
                try {
                    doStartLive(liveItem.liveConfig);
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, "startLive failed: " + e);
                    // Tears down whatever doStartLive had set up before the exception.
                    doStopLive();
                    if (mCCEngineListener != null) {
                        // 视频窗口设置错误
                        mCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR, LiveEventListener.SCREEN_DISPLAY_ERROR, 0, null);
                    }
                }
            }
        });
    }

    private void doStartLive(LiveConfig config) {
        LogUtil.LOGI(TAG, "startLive " + config.toString());
        mEglCore = new EglCore(null);
        // The surface only serves to make the context current; a size still 0 becomes 1x1. The
        // context must be current before EGLRender.init makes GL objects.
        mEglSurface = mEglCore.createOffscreenSurface(Math.max(mVideoWidth, 1), Math.max(mVideoHeight, 1));
        mEglCore.makeCurrent(mEglSurface);
        if (mCCEngineListener != null) {
            mCCEngineListener.onPrepareStream(mEglCore.getContext());
        }

        mEGLRender = new EGLRender(mCCEngineListener);
        mEGLRender.setScreenRectInfo(config.getMainStreamRenderRect());
        mEGLRender.setVideoSize(mVideoWidth, mVideoHeight);
        mEGLRender.init(mbCaptureScreen, true);
        if (mPrivacyBitmap != null) {
            mEGLRender.setPrivacyBitmap(mPrivacyBitmap);
        }

        MediaProjection projection = config.getMediaProjection();
        // The callback runs on the recorder thread, so onStop can call doStopLive directly.
        projection.registerCallback(mProjectionCallback, mHandler);
        // The projection draws the screen at the input size into the renderer's decode surface; a
        // dpi of 0 or less is raised to 1.
        mVirtualDisplay = projection.createVirtualDisplay("CCLiveScreen", config.getInputWidth(), config.getInputHeight(),
                Math.max(config.getScreenDpi(), 1), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                mEGLRender.getDecodeSurface(), null, null);

        FrameListener listener = mFrameListener;
        if (listener != null) {
            listener.startEncode();
        }

        // Integer division: fps 30 gives 1000 / 30 = 33 ms; fps 0 is raised to 1 and gives 1000
        // ms.
        mFrameIntervalMs = 1000 / Math.max(config.getFps(), 1);
        mNextFrameTime = SystemClock.uptimeMillis();
        // The first frame is drawn as soon as setup returns.
        mHandler.post(mDrawFrame);
    }

    /**
     * When the system ends the projection, capture stops and its resources go.
     */
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            LogUtil.LOGW(TAG, "media projection stopped");
            doStopLive();
        }
    };

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            // Ends the loop if a frame was already queued when the renderer was freed.
            if (mEGLRender == null) {
                return;
            }
            mEGLRender.updateImage(mRenderRectMgr);
            FrameListener listener = mFrameListener;
            if (listener != null) {
                listener.frameAvailable(mEGLRender.getTextureId(), null);
            }
            // 按帧率定时，落后时不补帧
            mNextFrameTime = Math.max(mNextFrameTime + mFrameIntervalMs, SystemClock.uptimeMillis());
            // Example at 33 ms: next time 1000, now 1050, so max(1033, 1050) = 1050 and the frame
            // runs at once rather than in a burst of late ones.
            mHandler.postAtTime(this, mNextFrameTime);
        }
    };

    public void stopLive() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doStopLive();
            }
        });
    }

    private void doStopLive() {
        // Removed first, even when no live is running, so no frame is drawn after a stop.
        mHandler.removeCallbacks(mDrawFrame);
        if (mEglCore == null) {
            return;
        }
        LogUtil.LOGI(TAG, "stopLive");
        FrameListener listener = mFrameListener;
        if (listener != null) {
            listener.stopEncode();
        }
        // The display is released before the renderer that owns its target surface.
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mEGLRender != null) {
            mEGLRender.release();
            mEGLRender = null;
        }
        // The EGL surface is released before the core that created it.
        mEglCore.releaseSurface(mEglSurface);
        mEglSurface = null;
        mEglCore.release();
        mEglCore = null;
    }

    /**
     * The capture is taken on the next frame and arrives as event 2003.
     */
    public void savePicture() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mEGLRender != null) {
                    mEGLRender.reqCapture();
                }
            }
        });
    }

    /**
     * Kept here and handed to each EGLRender when it is made. Null is ignored, as EGLRender's
     * PrivacyTexture ignores it.
     */
    public void setPrivacyBitmap(final Bitmap bitmap) {
        // Checked on the caller's thread, so a null never reaches the recorder thread.
        if (bitmap == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPrivacyBitmap = bitmap;
                if (mEGLRender != null) {
                    mEGLRender.setPrivacyBitmap(bitmap);
                }
            }
        });
    }

    public void enableCaptureScreen(final boolean enable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mbCaptureScreen = enable;
                if (mEGLRender != null) {
                    mEGLRender.enableCaptureScreen(enable);
                }
            }
        });
    }

    /**
     * Returns once the recorder thread has stopped the live and ended, so no frame reaches the
     * engine or the frame listener afterwards.
     */
    public void release() {
        // Posted behind any work still queued, so an earlier startLive runs first and is then
        // stopped here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doStopLive();
                mPrivacyBitmap = null;
                mFrameListener = null;
            }
        });
        // quitSafely still runs the messages already due, this one included, but drops the delayed
        // next mDrawFrame.
        mThread.quitSafely();
        // When called on the recorder thread itself, joining would wait forever, so the join is
        // skipped.
        if (Thread.currentThread() != mThread) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                LogUtil.LOGE(TAG, "release interrupted");
                Thread.currentThread().interrupt();
            }
        }
        // Cleared only after the thread has ended, so the teardown above could still use it.
        mCCEngineListener = null;
    }
}
