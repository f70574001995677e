/*
 * The constructor throws a RuntimeException if it cannot get the display, an RGBA8888 recordable
 * config or the context, so an instance holds all three until release. Surfaces come from that one
 * config. The owner makes them current, swaps them with a presentation time and destroys them.
 * release then drops the context and resets the fields.
 */
package com.netease.cc.mlive.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import com.netease.cc.mlive.utils.LogUtil;

/**
 * One EGL14 display and GLES2 context, optionally sharing another context, with a config that
 * can feed a MediaCodec input surface.
 */
public class EglCore {
    private static final String TAG = "EglCore";
    /**
     * An attribute of the EGL_ANDROID_recordable extension, which EGL14 has no constant for; the
     * value 1 asks for a config whose surfaces a video encoder can consume.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mConfig = null;

    public EglCore(EGLContext sharedContext) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor version to
        // version[1].
        if (mDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested; numConfigs[0] is 0 when none matched the attributes.
        if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find a recordable EGL config");
        }
        mConfig = configs[0];
        // Client version 2 matches the ES2 renderable type asked of the config.
        int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mContext = EGL14.eglCreateContext(mDisplay, mConfig,
                sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public EGLContext getContext() {
        return mContext;
    }

    /**
     * surface is a Surface or SurfaceTexture.
     */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, attribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // A pbuffer of the given size, for drawing when there is no window to render to.
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, attribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface surface) {
        // The same surface is used for both drawing and reading.
        if (!EGL14.eglMakeCurrent(mDisplay, surface, surface, mContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Returns false rather than throwing, so the caller decides what a failed swap means.
        return EGL14.eglSwapBuffers(mDisplay, surface);
    }

    public void setPresentationTime(EGLSurface surface, long nsecs) {
        // Sets the timestamp, in nanoseconds, that the next swap on this surface passes on with
        // its frame.
        EGLExt.eglPresentationTimeANDROID(mDisplay, surface, nsecs);
    }

    public void releaseSurface(EGLSurface surface) {
        if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
            // Null or EGL_NO_SURFACE is ignored, so callers can pass a surface that was never
            // created.
            EGL14.eglDestroySurface(mDisplay, surface);
        }
    }

    public void release() {
        if (mDisplay != EGL14.EGL_NO_DISPLAY) {
            // Another context current on this thread (a producer's) is left as it is.
            if (mContext.equals(EGL14.eglGetCurrentContext())) {
                EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                // The thread's EGL state is released only when this context was the current one.
                EGL14.eglReleaseThread();
            }
            EGL14.eglDestroyContext(mDisplay, mContext);
            LogUtil.LOGD(TAG, "release");
        }
        // Reset after release, so a second call skips the EGL calls.
        mDisplay = EGL14.EGL_NO_DISPLAY;
        mContext = EGL14.EGL_NO_CONTEXT;
        mConfig = null;
    }
}
