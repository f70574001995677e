/*
 * Holds the image shown in place of the screen. setBitmap keeps a private copy and setOutputSize
 * keeps the frame size, and both recompute a quad that fits the image inside the frame without
 * distortion. The copy and the quad wait in fields until updateTexture, called with a GL context
 * current, uploads the texture and writes the quad into the vertex buffer. init must have created
 * the buffers first.
 */
package com.netease.cc.mlive.screenrecorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.opengl.Rotation;
import com.netease.cc.mlive.opengl.TextureRotationUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 屏幕隐私纹理图片
 */

public class PrivacyTexture {

    private int mTextureId                 = -1;
    private FloatBuffer mFbVertex          = null;
    private FloatBuffer mFbTexture         = null;

    private Bitmap mBitmap                 = null;
    /**
     * Pending quad: non-null only between a recompute and the next updateFBVertex, which copies it
     * into the buffer and then clears it.
     */
    private float[] vertexArr              = null;
    private int outputWidth                = 0;
    private int outputHeight               = 0;
    private int mInputWidth                = 0;
    private int mInputHeight               = 0;

    /**
     * init
     */
    public void init(boolean render2FBO) {
        if (mFbVertex == null) {
            // 32 bytes hold the eight floats of a four-corner quad; the buffer starts from
            // TextureRotationUtil.CUBE until a quad is computed.
            mFbVertex = ByteBuffer.allocateDirect(32)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mFbVertex.put(TextureRotationUtil.CUBE).position(0);
        }

        if (mFbTexture == null) {
            mFbTexture = ByteBuffer.allocateDirect(32)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            // The last argument is the inverse of render2FBO, so FBO and default-framebuffer
            // drawing get different texture coordinates. A buffer built earlier keeps its first
            // setting until resetOpenGlData drops it.
            mFbTexture.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, !render2FBO)).position(0);
        }
    }

    /**
     * initTexture
     */
    public void initTexture() {
        if (mBitmap != null) {
            // The bitmap reference is dropped once uploaded, so after resetOpenGlData the texture
            // id stays -1 until setBitmap supplies a new image.
            mTextureId = OpenGlUtils.loadTexture(mBitmap, mTextureId, true);
            mBitmap = null;
        }
    }


    public void updateFBVertex() {
        if (vertexArr != null) {
            mFbVertex.clear();
            mFbVertex.put(vertexArr).position(0);
            vertexArr = null;
        }
    }

    /**
     * 设置视频宽高
     *
     * @param width
     * @param height
     */
    public void setOutputSize(int width, int height) {
        outputWidth   = width;
        outputHeight  = height;
        updateVertexArr();
    }

    /**
     * 设置图像
     *
     * @param bitmap 图像
     */
    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the previous image stays. The copy is always a new
        // bitmap (createBitmap may hand back an immutable source), as it is recycled after upload.
        if(bitmap != null){
            mBitmap = bitmap.copy(bitmap.getConfig(), false);
            mInputWidth   = mBitmap.getWidth();
            mInputHeight  = mBitmap.getHeight();
            updateVertexArr();
        }
    }

    /**
     * 得到纹理ID
     */
    public int getTextureId() {
        if(mTextureId == -1){
            updateTexture();
        }
        return mTextureId;
    }

    /**
     * 更新顶点坐标
     *   1-(leftBottom y) -----
     *     |                  |
     *     |        0         |
     *     |                  |
     *     |                  |
     *     ----1-(rightTopY)--
     *     -1(leftBottomX) & -1(rightTopX)
     *          Demo:
     *          -1,1  1,1
     *          -1,-1 1,-1
     */
    private void updateVertexArr() {
        // Both sizes must be positive; otherwise no quad is queued and the buffer keeps its last
        // contents.
        if(mInputWidth > 0 && mInputHeight > 0 && outputHeight > 0 && outputWidth > 0){

            // 待显示图像尺寸宽高比
            float inputRatio = (float)mInputWidth/mInputHeight;
            // 目标尺寸宽高比
            float outRatio = (float)outputWidth/outputHeight;

            vertexArr = new float[8];

            // A 1280x720 image in a 720x1280 frame has ratios 1.778 and 0.5625, so nh = 0.316 and
            // the image spans the full width between y -0.316 and 0.316. Corners are stored
            // top-left, top-right, bottom-left, bottom-right.
            if (inputRatio > outRatio) {
                // 图像固定宽度为目标宽度，高度等比缩放
                float nh = outRatio/inputRatio;
                vertexArr[0] = -1f;
                vertexArr[1] = nh;
                vertexArr[2] = 1f;
                vertexArr[3] = nh;

                vertexArr[4] = -1f;
                vertexArr[5] = -nh;
                vertexArr[6] = 1f;
                vertexArr[7] = -nh;
            }else {
                // 图像固定高度为目标高度，宽度等比缩放
                float nw = inputRatio/outRatio;
                vertexArr[0] = -nw;
                vertexArr[1] = 1f;
                vertexArr[2] = nw;
                vertexArr[3] = 1f;

                vertexArr[4] = -nw;
                vertexArr[5] = -1f;
                vertexArr[6] = nw;
                vertexArr[7] = -1f;
            }
        }
    }

    public int updateTexture(){
        initTexture();
        updateFBVertex();
        return mTextureId;
    }

    public FloatBuffer getFBVertex() {
        return mFbVertex;
    }

    public FloatBuffer getFBTexture() {
        return mFbTexture;
    }

    /**
     * Also drops both buffers, so init must run again before drawing; until then getFBVertex and
     * getFBTexture return null.
     */
    public void resetOpenGlData() {
        int[] mTextures = new int[1];
        if (mTextureId != -1) {
            mTextures[0] = mTextureId;
            GLES20.glDeleteTextures(1, mTextures, 0);
            mTextureId = -1;
        }
        mFbTexture = null;
        mFbVertex = null;
    }
    /**
     * 释放资源
     */
    public void release() {
        // The pending bitmap is this class's own copy, so recycling it leaves the caller's bitmap
        // untouched.
        if(mBitmap != null){
            if(!mBitmap.isRecycled()){
                mBitmap.recycle();
            }
            mBitmap = null;
        }

        resetOpenGlData();
    }
}
