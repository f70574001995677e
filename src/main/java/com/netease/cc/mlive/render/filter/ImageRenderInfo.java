/*
 * Describes one bitmap overlay drawn over video: it keeps the image, an OpenGL texture made from
 * it, and an eight-float quad in normalized device coordinates placed against a corner of the
 * target frame. updateCoord rebuilds the quad whenever the target size changes and clears the init
 * flag, so the next canRender call deletes and reloads the texture. That call must run with a GL
 * context current. A renderer then reads getTextureId, getVertexArr and getTextureArr, and the
 * texture coordinates are one fixed shared array.
 */
package com.netease.cc.mlive.render.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.opengl.CCVProgram;
import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.utils.LogUtil;

public class ImageRenderInfo {

    private static final String TAG = "ImageRenderInfo";
    private String mName = "";

    /**
     * Selects the corner used by updateCoord's switch; x and y are offsets in from that corner,
     * counted in the 720-short-side units used there.
     */
    private short mAlignParentType       = 0;
    private int x                        = 0;
    private int y                        = 0;
    private boolean mbEnableRender       = false;
    private boolean mbInited             = false;
    private int mImgTexture              = -1;
    private Bitmap mBitmap;
    private int mTargetVideoWidth        = 0;
    private int mTargetVideoHeight       = 0;
    private float[] mVertexArr           = null;
    private final float[] mTextureArr    = CCVProgram.CCVideo_VerticalFlip_TextureCords;


    public ImageRenderInfo(Bitmap imgBitmap, int posX, int posY, short position, boolean enableRender, String name){
        mBitmap = imgBitmap;
        x       = posX;
        y       = posY;
        mAlignParentType = position;
        mbEnableRender   = enableRender;
        mName            = name;
    }

    /**
     * Any earlier texture is deleted first, so a reload after a size change does not keep the old
     * one alive; with a null bitmap the id stays as it was.
     */
    private void initTextureId(){
        if (mBitmap != null) {
            if (mImgTexture != -1) {
                int [] mTextures = new int[1];
                mTextures[0] = mImgTexture;
                GLES20.glDeleteTextures(1, mTextures, 0);
            }
            mImgTexture = OpenGlUtils.loadTexture(mBitmap, -1);
        }
    }

    private void initInOpenGlCtx(){
        if (!mbInited) {
            initTextureId();
            mbInited = true;
        }
    }

    public String getName(){
        return mName;
    }

    public void enableRender(boolean enable){
        mbEnableRender = enable;
    }

    /**
     * On the first call after construction or after updateCoord this loads the texture, so it must
     * run on the thread owning the GL context. It returns false until updateCoord has built a quad
     * from a non-zero size.
     */
    public boolean canRender(){
        if (!mbInited) {
            initInOpenGlCtx();
        }
        return mbEnableRender && mImgTexture != -1 && mVertexArr != null && mTextureArr != null;
    }

    public float[] getVertexArr(){
        return mVertexArr;
    }

    public float[] getTextureArr(){
        return mTextureArr;
    }

    public int getTextureId(){
        if (mImgTexture == -1 && mBitmap != null) {
            initTextureId();
        }
        return mImgTexture;
    }

    public void updateCoord(int targetWidth, int targetHeight){
        if (mTargetVideoWidth != targetWidth || mTargetVideoHeight != targetHeight) {
            mTargetVideoWidth  = targetWidth;
            mTargetVideoHeight = targetHeight;
            // The stored size is updated before this check, so a repeated zero size logs only once
            // and the previous quad is kept.
            if (mTargetVideoWidth != 0 && mTargetVideoHeight != 0) {
                float imageWidth = mBitmap.getWidth();
                float imageHeight = mBitmap.getHeight();

                // one pixel step on the short side (2/720 in normalized coordinates)
                float pixStep = 0.0027777778F;
                // Sizes are laid out as if the frame's short side were 720 pixels. For a 720x1280
                // target, stepWidth is 2/720 and stepHeight is 720*(2/720)/1280 = 2/1280, one real
                // pixel each. A 360x640 target gets the same steps, so the image keeps its
                // relative size. A square target takes this first branch with both steps equal.
                float stepWidth = pixStep;
                float stepHeight = targetWidth*stepWidth/targetHeight;
                if (targetHeight<targetWidth){
                    stepHeight = pixStep;
                    stepWidth = targetHeight*stepHeight/targetWidth;
                }

                float leftBottomX = 0;
                float leftBottomY = 0;
                float itemWidth = imageWidth*stepWidth;
                float itemHeight = imageHeight*stepHeight;

                // LT example: a 720x1280 target and a 100x50 image at x=10, y=20 give itemWidth
                // 0.2778, itemHeight 0.0781, leftBottomX -1+0.0278 = -0.9722 and leftBottomY
                // 1-0.03125-0.0781 = 0.8906. An unmatched alignment value leaves the lower-left
                // corner at the centre, 0,0.
                switch (mAlignParentType){
                    case CCLiveConstants.ALIGN_PARENT_LT://左上角
                        leftBottomX = -1+(float)x*stepWidth;
                        leftBottomY = 1-(float)y*stepHeight-itemHeight;
                        break;

                    case CCLiveConstants.ALIGN_PARENT_LB://左下角
                        leftBottomX = -1+(float)x*stepWidth;
                        leftBottomY = -1+(float)y*stepHeight;
                        break;

                    case CCLiveConstants.ALIGN_PARENT_RT://右上角
                        leftBottomX = 1-(float)x*stepWidth-itemWidth;
                        leftBottomY = 1-(float)y*stepHeight-itemHeight;
                        break;

                    case CCLiveConstants.ALIGN_PARENT_RB://右下角
                        leftBottomX = 1-(float)x*stepWidth-itemWidth;
                        leftBottomY = -1+(float)y*stepHeight;
                        break;
                }
                if (mVertexArr == null) {
                    mVertexArr = new float[8];
                }

                mVertexArr[0] = leftBottomX;//left-bottom x1
                mVertexArr[1] = leftBottomY;//left-bottom y1
                mVertexArr[2] = leftBottomX+itemWidth;//right-bottom x2
                mVertexArr[3] = leftBottomY;//right-bottom y2
                mVertexArr[4] = leftBottomX;//left-top x3
                mVertexArr[5] = leftBottomY + itemHeight;//left-top y3
                mVertexArr[6] = leftBottomX+itemWidth;//right-top x4
                mVertexArr[7] = leftBottomY+ itemHeight;//right-top y4

                mbInited = false;

            }else {
                LogUtil.LOGE(TAG,"targetWidth "+mTargetVideoWidth + " targetHeight "+mTargetVideoHeight);
            }

        }
    }

}
