/*
 * Creates the GL textures and shader programs the renderers draw with. loadTexture uploads a
 * bitmap into an existing or a new 2D texture, and getExternalOESTextureID makes a texture for
 * camera streaming. loadProgram compiles two shaders through loadShader and links them. Both
 * texture paths share setTexParameters, so each texture made here samples linearly and clamps at
 * its edges. Each texture method unbinds its target before returning, so callers bind the texture
 * themselves before drawing.
 */
package com.netease.cc.mlive.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * GL helpers of the renderers. Every call needs a current GL context.
 */
public class OpenGlUtils {
    private static final String TAG = "OpenGlUtils";

    /**
     * Passing -1 as usedTexId asks loadTexture to generate a new texture name instead of reusing
     * one.
     */
    private static final int NO_TEXTURE = -1;

    public static int loadTexture(Bitmap img, int usedTexId) {
        // Leaves the bitmap alive; the caller still owns it and recycles it when done.
        return loadTexture(img, usedTexId, false);
    }

    /**
     * Uploads the bitmap into usedTexId, or into a new texture when it is NO_TEXTURE, and returns
     * the texture. The storage is specified again, so the bitmap may differ in size from the last.
     */
    public static int loadTexture(Bitmap img, int usedTexId, boolean recycle) {
        // The one-element array is also the output slot of glGenTextures, so both the reuse path
        // and the new-texture path return textures[0].
        int[] textures = new int[]{usedTexId};
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTexParameters(GLES20.GL_TEXTURE_2D);
        // Uploads level 0 only, with no mipmaps; this matches the GL_LINEAR min filter, which
        // needs no other levels for the texture to be complete.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        // Unbinds so that later texture calls cannot change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            // Recycling is safe at this point because texImage2D has already copied the pixels
            // into GL.
            img.recycle();
        }
        return textures[0];
    }

    /**
     * Returns the linked program, or 0 when a shader does not compile or the program does not link.
     */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = 0;
        // If either shader failed, no program is created and 0 is returned; the shader that did
        // compile is still deleted below.
        if (vertexShader != 0 && fragmentShader != 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            // A link failure logs GL's info log, deletes the half-built program and turns the
            // result into 0, the same failure value as a compile error.
            if (linked[0] == 0) {
                Log.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // 着色器已链接进程序（或已失败），不再需要
        GLES20.glDeleteShader(vertexShader);
        // GL silently ignores a delete of 0, so a shader that failed to compile needs no check
        // here.
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Returns the shader name, or 0 after logging the compile log and deleting the shader;
     * loadProgram treats 0 as failure.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Sends drawing back to the window surface of the current context, for example before the
     * preview is drawn.
     */
    public static void BindFrameBuffer0() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * A texture for a SurfaceTexture to stream into.
     */
    public static int createTextureID() {
        return getExternalOESTextureID();
    }

    /**
     * External OES textures accept only linear or nearest filtering and clamp-to-edge wrapping,
     * and setTexParameters sets exactly those.
     */
    public static int getExternalOESTextureID() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        setTexParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return texture[0];
    }

    /**
     * Deletes every name in the array in one call; GL ignores names of 0.
     */
    public static void deleteTextureId(int[] textureId) {
        GLES20.glDeleteTextures(textureId.length, textureId, 0);
    }

    /**
     * Linear filtering smooths scaled draws, and clamping keeps edge texels from wrapping around
     * when coordinates reach 0 or 1.
     */
    private static void setTexParameters(int target) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
