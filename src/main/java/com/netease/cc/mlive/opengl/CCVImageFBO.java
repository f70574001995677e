/*
 * Wraps one OpenGL ES 2.0 framebuffer whose colour attachment is a single RGBA texture, so drawing
 * can go offscreen and be sampled in later passes. Init deletes any previous objects, creates the
 * texture at the requested size, attaches it and checks that the framebuffer is complete. Clear
 * deletes the objects and resets their names to -1. Bind directs drawing here with a viewport
 * matching the stored size, while BindTexture and TextureID expose the image for reading. Every
 * call needs a current GL context on the calling thread.
 */
package com.netease.cc.mlive.opengl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class CCVImageFBO
{
    /**
     * -1 means no object exists; GL never generates the name 0, so Clear deletes only names above
     * 0.
     */
    private int mFBOName = -1;
    private int mDepthName = -1;
    private int mStencilName = -1;
    private int mTexName = -1;

    private int mHeight = 0;
    private int mWidth = 0;

    /**
     * Returns 0 on success and -1 when the framebuffer is incomplete.
     */
    public int Init(int width, int height, int format) {
        // Deletes the previous objects first so that re-initializing at a new size does not leak
        // GL names.
        Clear();
        int[] viewport = new int[1];
        viewport[0] = 0;
        // If either dimension is not positive, both are replaced by the size of the current EGL
        // read surface; for example, Init(0, 720) on a 1280x720 surface gives 1280x720.
        if ((width <= 0) || (height <= 0))
        {
            // 未指定尺寸时取当前绘制surface的宽高
            EGL10 egl10 = (EGL10)EGLContext.getEGL();
            EGLDisplay eglDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            EGLSurface eglSurface = egl10.eglGetCurrentSurface(EGL10.EGL_READ);
            egl10.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_WIDTH, viewport);
            width = viewport[0];
            egl10.eglQuerySurface(eglDisplay, eglSurface, EGL10.EGL_HEIGHT, viewport);
            height = viewport[0];
        }
        this.mWidth = width;
        this.mHeight = height;

        // IntBuffer.allocate makes a heap buffer backed by an array, so array()[0] reads the
        // generated name directly.
        IntBuffer textures = IntBuffer.allocate(1);
        GLES20.glGenTextures(1, textures);
        this.mTexName = textures.array()[0];

        textures = IntBuffer.allocate(1);
        GLES20.glGenFramebuffers(1, textures);
        this.mFBOName = textures.array()[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mTexName);
        // Null data allocates storage without uploading pixels. Under ES 2.0 the internal format
        // must equal the GL_RGBA source format for this call to succeed.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // Linear filtering with no mipmaps; the default minification filter expects mipmaps and
        // would leave the texture incomplete for sampling.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // This framebuffer and its texture stay bound after Init returns, so later draws land here
        // until something else is bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.mFBOName);

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.mTexName, 0);

        // On failure the objects are deleted again, so FboId returns -1 afterwards.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
        {
            Log.e("Doodle", "Init FrameBuffer Error " + status);
            Clear();
            return -1;
        }
        return 0;
    }

    public int Init(int width, int height)
    {
        return Init(width, height, GLES20.GL_RGBA);
    }

    public void Clear()
    {
        IntBuffer textures;
        if (this.mFBOName > 0)
        {
            textures = IntBuffer.allocate(1);
            textures.put(this.mFBOName);
            // Rewinds after put so that GL reads the name from index 0.
            textures.position(0);
            GLES20.glDeleteFramebuffers(1, textures);
        }
        if (this.mDepthName > 0)
        {
            textures = IntBuffer.allocate(1);
            textures.put(this.mDepthName);
            textures.position(0);
            GLES20.glDeleteRenderbuffers(1, textures);
        }

        if (this.mStencilName > 0)
        {
            textures = IntBuffer.allocate(1);
            textures.put(this.mStencilName);
            textures.position(0);
            GLES20.glDeleteRenderbuffers(1, textures);
        }
        if (this.mTexName > 0)
        {
            textures = IntBuffer.allocate(1);
            textures.put(this.mTexName);
            textures.position(0);
            GLES20.glDeleteTextures(1, textures);
        }
        this.mFBOName = -1;
        this.mDepthName = -1;
        this.mStencilName = -1;
        this.mTexName = -1;
    }

    /**
     * Also sets the viewport, so draws fill exactly this FBO's stored size; it always returns 0.
     */
    public int Bind()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.mFBOName);
        GLES20.glViewport(0, 0, this.mWidth, this.mHeight);
        return 0;
    }

    public void BindTexture() { GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mTexName); }

    public int TextureID() {
        return this.mTexName;
    }

    public int ImageWidth() {
        return this.mWidth;
    }

    public int ImageHeight() {
        return this.mHeight;
    }

    public int FboId()
    {
        return this.mFBOName;
    }
}
