package com.netease.cc.mlive.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test shadow: hands out framebuffer and texture names, and records the GL calls the tests look at.
 * Threads other than the test's (a filter's caller, an engine's GL threads) may call it too, so the
 * record and the names are thread-safe.
 */
@Implements(GLES20.class)
public class GLRecorder extends ShadowGLES20 {
    static final List<String> sCalls = new CopyOnWriteArrayList<>();
    /** Run inside each texture upload, while the drawing caller holds its locks. */
    static volatile Runnable sOnUpload;
    private static int sNames = 1000;

    @Implementation
    protected static synchronized void glGenTextures(int n, IntBuffer names) {
        for (int i = 0; i < n; i++) names.put(names.position() + i, ++sNames);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, IntBuffer names) {
        glGenTextures(n, names);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        sCalls.add("use:" + program);
    }

    @Implementation
    protected static void glUniform1i(int location, int value) {
        sCalls.add("uniform1i:" + value);
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        if (texture != 0) sCalls.add("bind:" + texture);
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            sCalls.add("upload:" + bitmap.getWidth());
            if (sOnUpload != null) sOnUpload.run();
        }
    }
}
