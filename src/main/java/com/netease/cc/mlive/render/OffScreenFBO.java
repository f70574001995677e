package com.netease.cc.mlive.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.netease.cc.mlive.opengl.CCVImageFBO;
import com.netease.cc.mlive.opengl.OpenGlUtils;

import java.nio.IntBuffer;

/**
 * A framebuffer of the video size. The size may be set from any thread; the framebuffer itself is
 * made or resized on the GL thread by the next bindFrameBuffer.
 */
public class OffScreenFBO {
    private final CCVImageFBO mFBO = new CCVImageFBO();
    private int mOutputWidth = 0;
    private int mOutputHeight = 0;

    public void setOutputSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Binds the FBO (render2FBO) or the default framebuffer, at the output size, and clears it to
     * black for a new frame.
     */
    public void bindFrameBuffer(boolean render2FBO) {
        if (render2FBO) {
            bindFBO();
        } else {
            OpenGlUtils.BindFrameBuffer0();
            GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        }
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Binds the FBO, made or resized first when it does not match the output size.
     */
    protected void bindFBO() {
        if (mFBO.FboId() <= 0 || mFBO.ImageWidth() != mOutputWidth || mFBO.ImageHeight() != mOutputHeight) {
            mFBO.Init(mOutputWidth, mOutputHeight);
        }
        mFBO.Bind();
    }

    public int getTextureId() {
        return mFBO.TextureID();
    }

    /**
     * Reads the FBO into a bitmap whose first row is the FBO's first row; null without a size.
     */
    public Bitmap captureFrame() {
        int width = mFBO.ImageWidth();
        int height = mFBO.ImageHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        mFBO.Bind();
        IntBuffer pixels = IntBuffer.allocate(width * height);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        OpenGlUtils.BindFrameBuffer0();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixels.array()));
        return bitmap;
    }

    /**
     * Frees the GL objects; the next bindFrameBuffer(true) makes them again.
     */
    public void resetOpenGLData() {
        mFBO.Clear();
    }

    public void release() {
        resetOpenGLData();
    }
}
