/*
 * Runs an input texture through a chain of GPU filters into targetFBO, then draws or reads that
 * result. renderToTexture draws the texture with inputFilter and passes it through each added
 * filter in list order, moving between pool framebuffers, with the last stage writing into
 * targetFBO. renderToFrame then draws targetFBO into the bound framebuffer at output size, and
 * captureFrame and readGray read its pixels back. Input and output sizes must be set before
 * drawing. The filter list is guarded by locking on the list itself. Beauty settings are cached in
 * mBeautyParams and passed to the first CameraBeautyFilter in the list.
 */
package com.netease.cc.mlive.render.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.opengl.CCFboPool;
import com.netease.cc.mlive.opengl.CCVImageFBO;
import com.netease.cc.mlive.opengl.CCVImageRender;
import com.netease.cc.mlive.opengl.CCVProgram;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup {
    private List<GPUImageFilter> filters;
    private GPUImageFilter inputFilter;

    private CCVProgram ccProgram;
    private CCVImageRender ccRender;
    private CCVImageFBO targetFBO;
    private CCVImageFBO grayFBO;

    private int mLogoTexture;
    private int mInputWidth, mInputHeight;
    private int mOutputWidth, mOutputHeight;
    /**
     * Cache for the four beauty settings: index 1 to 4 maps to slots 0 to 3.
     */
    private float[] mBeautyParams = {0.0f, 0.0f, 0.0f, 0.0f};

    public GPUImageFilterGroup() {
        filters = new ArrayList<GPUImageFilter>();
        inputFilter = new GPUImageFilter();

        ccProgram = new CCVProgram();
        ccRender = new CCVImageRender();
        grayFBO = new CCVImageFBO();
        targetFBO = new CCVImageFBO();
    }

    /**
     * Initialises inputFilter and every filter added so far; filters added afterwards are not
     * initialised by this call.
     */
    public void init() {
        synchronized (filters) {
            inputFilter.init();
            for (GPUImageFilter filter: filters) {
                filter.init();
            }
        }
    }

    public int getFilterCount() {
        return filters.size();
    }

    /**
     * Returns null for an index past the end; a negative index makes the list throw.
     */
    public GPUImageFilter getFilter(int Index) {
        GPUImageFilter filter = null;

        if (filters.size() > 0 && Index < filters.size()) {
            filter = filters.get(Index);
        }
        return filter;
    }

    public void addFilter(GPUImageFilter filter) {
        synchronized (filters) {
            filters.add(filter);
        }
    }

    public void delFilter(GPUImageFilter filter) {
        synchronized (filters) {
            int i = 0;
            for (i = 0; i < filters.size(); i++) {
                if (filters.get(i) == filter) {
                    // The next filter moves into index i, so i is checked again.
                    filters.remove(i);
                    i--;
                }
            }
        }
    }

    public CCVImageFBO getTargetFBO() {
        return targetFBO;
    }

    /**
     * Destroys every filter, frees both FBOs and the program, then nulls them, so the group cannot
     * draw or read afterwards.
     */
    public void clear() {
        synchronized (filters) {
            for (GPUImageFilter filter : filters) {
                filter.destroy();
            }
            filters.clear();

            targetFBO.Clear();
            grayFBO.Clear();
            ccProgram.Reset();

            targetFBO = null;
            grayFBO = null;
            ccProgram = null;
        }
    }

    public void initOutputSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void initInputSize(int width, int height) {
        mInputWidth = width;
        mInputHeight = height;
        updateInputSize();
    }

    /**
     * Reallocates targetFBO as RGBA and grayFBO as luminance at the input size, then gives the new
     * size to inputFilter and every filter.
     */
    private void updateInputSize() {
        if (targetFBO != null) {
            targetFBO.Init(mInputWidth, mInputHeight, GLES20.GL_RGBA);
        }

        if (grayFBO != null) {
            grayFBO.Init(mInputWidth, mInputHeight, GLES20.GL_LUMINANCE);
        }

        if (inputFilter != null) {
            inputFilter.onInputSizeChanged(mInputWidth, mInputHeight);
        }

        synchronized (filters) {
            for (GPUImageFilter filter : filters) {
                filter.onInputSizeChanged(mInputWidth, mInputHeight);
            }
        }
    }

    /**
     * With no filters, inputFilter draws straight into targetFBO. Otherwise inputFilter draws into
     * the pool's next FBO. Each filter then reads the pool's current FBO texture and draws into
     * the pool's next FBO, or into targetFBO for the last filter, and each stage ends with
     * transpose. Example with filters [A,B]: input goes to a pool FBO, A goes to a pool FBO, and B
     * goes to targetFBO.
     */
    public CCVImageFBO renderToTexture(final int textureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer, final CCFboPool FBOPool) {
        synchronized (filters) {
            // An id <= 0 means targetFBO has no framebuffer yet. It is created at input size
            // between ccRender.PushAttrib and PopAttrib, and every filter gets the size again.
            if (targetFBO.FboId() <= 0) {
                ccRender.PushAttrib();
                targetFBO.Init(mInputWidth, mInputHeight);
                ccRender.PopAttrib();

                inputFilter.onInputSizeChanged(mInputWidth, mInputHeight);
                for (GPUImageFilter filter : filters) {
                    filter.onInputSizeChanged(mInputWidth, mInputHeight);
                }
            }

            GLES20.glViewport(0, 0, mInputWidth, mInputHeight);
            /* 如果没有滤镜,直接渲染到targetFBO */
            if (filters.isEmpty()) {
                targetFBO.Bind();
                inputFilter.onDrawFrame(textureId, gLCubeBuffer, gLTextureBuffer);
            } else {
                FBOPool.getNextFBO().Bind();
                inputFilter.onDrawFrame(textureId, gLCubeBuffer, gLTextureBuffer);
                FBOPool.transpose();

                for (int i = 0; i < filters.size(); i++) {
                    if (i != filters.size() - 1) {
                        FBOPool.getNextFBO().Bind();
                    } else {
                        targetFBO.Bind();
                    }
                    filters.get(i).onDrawFrame(FBOPool.getCurFBO().TextureID());
                    FBOPool.transpose();
                }
            }

            // Binds the default framebuffer so later draws do not go into targetFBO.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return targetFBO;
        }
    }

    /**
     * Reads targetFBO as RGBA bytes into one int per pixel and copies them into an ARGB_8888
     * bitmap; 720x1280 needs 921600 ints. Rows come in glReadPixels order, bottom row first.
     */
    public Bitmap captureFrame() {
        Bitmap bitmap;
        int imgWidth = targetFBO.ImageWidth();
        int imgHeight = targetFBO.ImageHeight();
        IntBuffer buff;

        targetFBO.Bind();
        buff = IntBuffer.allocate(imgWidth * imgHeight);
        GLES20.glReadPixels(0, 0, imgWidth, imgHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff);

        bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(buff.array()));

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return bitmap;
    }

    /**
     * Reads the full RGBA content of targetFBO, 4 bytes per pixel, and leaves targetFBO bound.
     */
    public ByteBuffer readGray() {
        int imgWidth = targetFBO.ImageWidth();
        int imgHeight = targetFBO.ImageHeight();
        ByteBuffer buff;

        targetFBO.Bind();
        buff = ByteBuffer.allocate(imgWidth * imgHeight * 4);
        GLES20.glReadPixels(0, 0, imgWidth, imgHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff);

        return buff;
    }

    /**
     * Draws targetFBO with ccProgram into whatever framebuffer is bound, using the output size as
     * the viewport.
     */
    public void renderToFrame(final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer) {
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);

        ccRender.Render(targetFBO, null, ccProgram,gLCubeBuffer, gLTextureBuffer);
    }

    public ByteBuffer readGrayData(final int textureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer) {
        renderYuv2Gray(textureId, gLCubeBuffer, gLTextureBuffer);

        int imgWidth = grayFBO.ImageWidth();
        int imgHeight = grayFBO.ImageHeight();
        IntBuffer buff;

        grayFBO.Bind();
        buff = IntBuffer.allocate(imgWidth * imgHeight);
        GLES20.glReadPixels(0, 0, imgWidth, imgHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buff);

        return null;
    }

    /**
     * Draws the input texture with inputFilter into grayFBO, returns it, and leaves grayFBO bound.
     */
    public CCVImageFBO renderYuv2Gray(final int textureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer) {
        grayFBO.Bind();
        inputFilter.onDrawFrame(textureId, gLCubeBuffer, gLTextureBuffer);

        return grayFBO;
    }


    /**
     * Applies the level to every CameraBeautyFilter in the list, not only the first.
     */
    public void setBeautyLevel(int level) {
        for (GPUImageFilter filter : filters) {
            if (filter instanceof CameraBeautyFilter) {
                ((CameraBeautyFilter) filter).setBeautyLevel(level);
            }
        }
    }

    /**
     * Accepts only indices 1 to 4. The cache is updated only when a beauty filter exists. The
     * setter whose constant equals the index is called; an index matching none of the constants
     * updates the cache without calling any setter.
     */
    public void setBeautyParam(int index, float parms) {
        if (index < 1 || index > 4) {
            return;
        }

        // Skips unchanged values and values outside [0,1]. NaN fails both comparisons, so it is
        // rejected too.
        if (mBeautyParams[index-1] == parms || !(parms >= 0.f) || !(parms <= 1.f)) {
            return;
        }

        CameraBeautyFilter ccFilter = getBeautyFilter();
        if (ccFilter == null) {
            return;
        }

        mBeautyParams[index-1] = parms;
        switch (index) {
            case CCLiveConstants.BEAUTY_PARAM_SMOOTH: {
                ccFilter.setSkinSmooth(parms);
            } break;

            case CCLiveConstants.BEAUTY_PARAM_WHITE: {
                ccFilter.setSkinWhite(parms);
            } break;

            case CCLiveConstants.BEAUTY_PARAM_BRIGHT: {
                ccFilter.setSkinBrightness(parms);
            } break;

            case CCLiveConstants.BEAUTY_PARAM_SATURATION: {
                ccFilter.setSkinSaturation(parms);
            } break;

            default: {

            } break;
        }
    }

    public void setBeautyDefaultParam() {
        CameraBeautyFilter ccFilter = getBeautyFilter();
        if (ccFilter == null) {
            return;
        }
        ccFilter.setSkinDefaultParameter();
        // Copies four values from the filter's default array, so that array must hold at least
        // four entries.
        System.arraycopy(ccFilter.getSkinDefaultParameter(), 0, mBeautyParams, 0, mBeautyParams.length);
    }

    public float[] getBeautyDefaultParam() {
        CameraBeautyFilter ccFilter = getBeautyFilter();
        if (ccFilter == null) {
            return null;
        }
        return ccFilter.getSkinDefaultParameter();
    }

    /**
     * Returns the cache array itself, so writing into it changes the cached values without
     * reaching the filter.
     */
    public float[] getBeautyParams() {
        return mBeautyParams;
    }

    /**
     * An array of any other length, or null, leaves the cache as it is, and the cached values are
     * still re-applied to the filter.
     */
    public void setBeautyParams(float[] parms) {
        if (parms != null && parms.length == mBeautyParams.length) {
            System.arraycopy(parms, 0, mBeautyParams, 0, mBeautyParams.length);
        }

        CameraBeautyFilter ccFilter = getBeautyFilter();
        if (ccFilter == null) {
            return;
        }

        ccFilter.setSkinParameter(mBeautyParams[0], mBeautyParams[1], mBeautyParams[2], mBeautyParams[3]);
    }

    /**
     * Returns the first CameraBeautyFilter in list order, or null when there is none.
     */
    public CameraBeautyFilter getBeautyFilter() {
        if (getFilterCount() == 0) {
            return null;
        }

        synchronized (filters) {
            for (GPUImageFilter filter : filters) {
                if (filter instanceof CameraBeautyFilter) {
                    return (CameraBeautyFilter) filter;
                }
            }
        }

        return null;
    }
}
