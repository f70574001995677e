/*
 * Describes one layer drawn with OpenGL: a source of a given input size placed into an output
 * rectangle given in normalized coordinates from -1 to 1, either filled with cropping or fitted
 * with bars. Setters that change sizes, scale mode or base arrays call updateRenderRect, which
 * derives the pixel output size and stores pending vertex and texture arrays. updateFB later moves
 * those arrays into direct FloatBuffers, and for bitmap layers it uploads the bitmap as a texture.
 * getFBVertex and getFBTexture then return the buffers used for drawing, and a static counter
 * shared by all instances hands out ids.
 */
package com.netease.cc.mlive;

import android.graphics.Bitmap;
import android.util.Log;

import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.opengl.Rotation;
import com.netease.cc.mlive.opengl.TextureRotationUtil;
import com.netease.cc.mlive.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RenderRect {
    public static final int RECT_TYPE_MAIN = 1;  //主要视频渲染
    public static final int RECT_TYPE_RTMP_BRIDGE = 2;  //RTMP 桥接渲染
    public static final int RECT_TYPE_BITMAP = 3;  //单纯的文字和图片

    public static final int ASPECT_TO_FILL = 1;   //按比例缩放填充屏幕，会出现截取
    public static final int ASPECT_TO_FIT = 2;  //按比例缩放适应屏幕，会留有黑边

    /**
     * These are bit flags and RENDER_TYPE_ALL is 3; copy flips only when renderType equals
     * RENDER_TYPE_STREAM exactly, so a rect set to ALL is not flipped.
     */
    public static final int RENDER_TYPE_PREVIEW = 0X00000001;  //渲染到屏幕
    public static final int RENDER_TYPE_STREAM  = 0X00000002;  //渲染到流
    public static final int RENDER_TYPE_ALL  = RENDER_TYPE_PREVIEW|RENDER_TYPE_STREAM;  //渲染到屏幕和流

    private int id = 0; //模块的唯一标示
    private static int idCnt = 1;

    private int type = 0;//模块的类型

    private int weight = 0;//模块的权重
    private int renderType = RENDER_TYPE_PREVIEW;  //渲染类型
    private boolean enable = true;//模块是否可用

    private int inputWidth = 0;//原数据宽度
    private int inputHeight = 0;//原数据高度
    private int outputWidth = 0;//输出数据宽度
    private int outputHeight = 0;//输出数据高度

    /**
     * The defaults -1, 1, 1, -1 cover the whole viewport; left and right are x, top and bottom are
     * y, and their spans drive both the pixel output size and the vertex positions.
     */
    private float foutLeft = -1.0f;//输出视频内容剪切矩
    private float foutRight = 1.0f;
    private float foutTop = 1.0f;
    private float fOutBottom = -1.0f;

    private int videoWidth = 0; //视频宽度
    private int videoHeight = 0;  //视频高度

    private int textureId = -1;//需要贴图到纹理的对象
    private FloatBuffer fbVertex = null;
    private FloatBuffer fbTexture = null;
    //基准一样的顶点
    private float[] baseVertexArr = TextureRotationUtil.VERTEXT_LEFT_BOTTOM_Z_REVERSE;
    //基准一样的纹理坐标
    private float[] baseTextureArr = TextureRotationUtil.CAMERA_TEXTURE_NORMAL;
    //修改过后的顶点
    private float[] vertexArr = null;
    //修改过后的纹理坐标
    private float[] textureArr = null;

    private int scaleMode = ASPECT_TO_FILL;

    private Bitmap mBitmap = null;


    /**
     * Each construction takes the next value of the shared counter, so the first rect gets id 1;
     * setScaleMode at the end runs updateRenderRect, so pending arrays exist as soon as input,
     * output and video sizes are all nonzero.
     */
    private RenderRect(Builder builder) {
        id = idCnt++;
        type = builder.type;
        weight = builder.weight;
        inputWidth = builder.inputWidth;
        inputHeight = builder.inputHeight;
        outputWidth = builder.outputWidth;
        outputHeight = builder.outputHeight;
        foutLeft = builder.foutLeft;
        foutRight = builder.foutRight;
        foutTop = builder.fOutTop;
        fOutBottom = builder.fOutBottom;
        videoWidth = builder.videoWidth;
        videoHeight = builder.videoHeight;
        mBitmap = builder.bitmap;
        setScaleMode(builder.scaleMode);
    }

    /**
     * Takes layout from another rect of the same type and does nothing for null or a different
     * type; videoWidth and videoHeight are not copied, so updateRenderRect at the end derives
     * output size from this rect's own video size.
     */
    public void copy(RenderRect rect) {
        if (rect == null || rect.type != this.type)
            return;
        this.weight = rect.weight;

        // Main and RTMP-bridge rects keep their own input size and id; every other type takes
        // both, so after copy the two rects share an id.
        if (type != RenderRect.RECT_TYPE_RTMP_BRIDGE && type != RenderRect.RECT_TYPE_MAIN) {
            this.inputWidth = rect.inputWidth;
            this.inputHeight = rect.inputHeight;
            this.id = rect.id;
        }

        this.enable = rect.enable;
        this.foutLeft = rect.foutLeft;
        this.foutRight = rect.foutRight;

        //渲染到流时上下方向翻转
        boolean needRot = renderType == RENDER_TYPE_STREAM;

        this.foutTop = needRot? -1.0f*rect.fOutBottom:rect.foutTop;
        this.fOutBottom = needRot?-1.0f*rect.foutTop:rect.fOutBottom;

        // The bitmap is duplicated as a mutable copy so this rect holds its own pixels; a null
        // source bitmap leaves the current one in place.
        if (null != rect.mBitmap) {
            mBitmap = rect.mBitmap.copy(rect.mBitmap.getConfig(), true);
        }

        this.setScaleMode(rect.scaleMode);
        this.updateRenderRect();
    }


    public int getInputWidth (){
         return inputWidth;
    }

    public int getInputHeight (){
        return inputHeight;
    }

    public int getOutputWidth (){
        return outputWidth;
    }

    public int getOutputHeight (){
        return outputHeight;
    }

    public float getFoutLeft (){
        return foutLeft;
    }

    public float getFoutRight (){
        return foutRight;
}

    public float getFoutTop (){
        return foutTop;
    }

    public float getfOutBottom (){
        return fOutBottom;
    }

    public Bitmap getBitmap () {
        return mBitmap;
    }

    public void setScaleMode (int scaleMode) {
        this.scaleMode = scaleMode;
        this.updateRenderRect();
    }

    public void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
        this.updateRenderRect();
    }

    /**
     * Stores the edges as given, without the clamping the Builder applies and without recomputing;
     * call updateRenderRect afterward for output size and coordinates to follow.
     */
    public void setOutputRatio(float fOutLeft, float fOutRight, float fOutTop, float fOutBottom) {
        this.foutLeft = fOutLeft;
        this.foutRight = fOutRight;
        this.foutTop = fOutTop;
        this.fOutBottom = fOutBottom;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return this.textureId;
    }

    public int getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public int getWeight() {
        return weight;
    }

    public FloatBuffer getFBVertex() {
        return fbVertex;
    }

    public FloatBuffer getFBTexture() {
        return fbTexture;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setVideoSize (int Width, int Height) {
        LogUtil.LOGI("type=" + type + " id=" + id +" videoWidth=" + videoWidth + " videoHeight=" + videoHeight);
        videoWidth = Width;
        videoHeight = Height;
        this.updateRenderRect();
    }

    /**
     * Output size must come first because both array updates compute the output aspect ratio from
     * outputWidth and outputHeight.
     */
    public void updateRenderRect() {
        updateOutputSize();
        this.updateVertexArr();
        this.updateTextureArr();
    }

    /**
     * Output pixel size is the video size times half the edge span; for video 1280x720 with left
     * -1, right 0, top 1, bottom -1 the result is 640x720. Without a video size the previous
     * output size stays.
     */
    public void updateOutputSize() {
        if (videoWidth > 0 && videoHeight > 0) {
            outputWidth = (int) ((float) videoWidth * 0.5f * (foutRight-foutLeft));
            outputHeight = (int) ((float) videoHeight * 0.5f * (foutTop-fOutBottom));
            Log.i("updateOutputSize", "type=" + type + " id=" + id +" videoWidth=" + videoWidth + " videoHeight=" + videoHeight + " outputWidth" + outputWidth + " outputHeight=" + outputHeight);
        }
    }

    public void setBaseVertexArr (float [] vertex) {
        if (vertex != null) {
            baseVertexArr = vertex;
            this.updateRenderRect();
        }
    }

    public void setBaseTextureArr (float [] Texture) {
        if (Texture != null) {
            baseTextureArr = Texture;
            this.updateRenderRect();
        }
    }

    /**
     * Only copy reads this; changing it does not recompute any arrays.
     */
    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    /***************************private*******************************/

    private void updateVertexArr() {
        Log.i("Rect-updateVertexArr", "type=" + type + " id=" + id +" mInputWidth=" + inputWidth + " mInputHeight=" + inputHeight + " mOutputWidth=" + outputWidth + " mOutputHeight=" + outputHeight  + " isPreview:"+renderType);
        // Any zero size skips the update and leaves the pending vertex array as it was, so
        // updateFB has nothing new to upload.
        if (inputWidth == 0 || inputHeight == 0 || outputWidth == 0 || outputHeight == 0) return;


        float ratioInput = (float) inputWidth / (float) inputHeight;
        float ratioOutput = (float) outputWidth / (float) outputHeight;



        // Half the span and the midpoint map each base coordinate from -1..1 into the output
        // rectangle as x*halfWidth + midX, so base -1 lands on the left edge and 1 on the right.
        float fWindowWidthHalf = (foutRight-foutLeft)/2.0f;
        float fWindowHeightHalf = (foutTop-fOutBottom)/2.0f;
        float fWindowXMid = (foutRight+foutLeft)/2.0f;
        float fWindowYMid = (foutTop+fOutBottom)/2.0f;
        LogUtil.LOGI("Rect-updateVertexArr", "foutRight:" + foutRight +" foutLeft:" + foutLeft + " foutTop:" + foutTop +" fOutBottom:" + fOutBottom
        +"\nfWidthHalf:" + fWindowWidthHalf + " fHeightHalf:"+fWindowHeightHalf+ " fCenterX:"+fWindowXMid+" fCenterY:"+fWindowYMid );

        // Eight floats hold four x,y pairs; a base array longer than eight would overflow this
        // array.
        vertexArr = new float[8];
        if (scaleMode ==  ASPECT_TO_FIT) {
            // A source wider than the target keeps the full x span and shrinks y by
            // ratioOutput/ratioInput. For 1920x1080 (1.78) into 640x640 (1.0) that is 0.5625, so
            // the quad covers 56.25% of the window height, centered, with bars above and below.
            if (ratioInput > ratioOutput) {
                float weight = ratioOutput / ratioInput;
                for (int i=0; i<baseVertexArr.length; i++) {
                    if (i%2 == 0) {
                        vertexArr[i] = baseVertexArr[i] * fWindowWidthHalf + fWindowXMid;
                    }
                    else {
                        vertexArr[i] = baseVertexArr[i] * weight * fWindowHeightHalf + fWindowYMid;
                    }
                }
            }
            else {
                // A taller or equally shaped source gets the same shrink on x instead, which
                // leaves bars at the sides.
                float weight = ratioInput / ratioOutput;
                for (int i=0; i<baseVertexArr.length; i++) {
                    if (i%2 == 0) {
                        vertexArr[i] = baseVertexArr[i] * weight * fWindowWidthHalf + fWindowXMid;
                    }
                    else {
                        vertexArr[i] = baseVertexArr[i] * fWindowHeightHalf + fWindowYMid;
                    }
                }
            }
        }
        else {
            // Fill, or any mode other than fit, stretches the quad over the whole output
            // rectangle; the crop is done in the texture coordinates instead.
            for (int i=0; i<baseVertexArr.length; i++) {
                if (i%2 == 0) {
                    vertexArr[i] = baseVertexArr[i] * fWindowWidthHalf + fWindowXMid;
                }
                else {
                    vertexArr[i] = baseVertexArr[i] * fWindowHeightHalf + fWindowYMid;
                }
            }
        }
        String log = "vertex:\n";
        for (int i=0; i<vertexArr.length; i+=2) {
            log = log + vertexArr[i] + " " + vertexArr[i+1] + "\n";
        }
         LogUtil.LOGI("updateVertexArr", log);



    }

    private void updateTextureArr() {
        LogUtil.LOGI("Rect-updateTextureArr", "type=" + type + " id=" + id +" mInputWidth=" + inputWidth + " mInputHeight=" + inputHeight + " mOutputWidth=" + outputWidth + " mOutputHeight=" + outputHeight +" isPreview:"+renderType);
        if (inputWidth == 0 || inputHeight == 0 || outputWidth == 0 || outputHeight == 0) return;
        float ratioInput = (float) inputWidth / (float) inputHeight;
        float ratioOutput = (float) outputWidth / (float) outputHeight;
        textureArr = new float[8];
        // Fill crops by moving texture coordinates inward on one axis. For a wider source each x
        // becomes weight where the base is 0 and 1-weight otherwise; with 1920x1080 into 640x640,
        // weight = (1-0.5625)/2 = 0.21875, so x spans 0.21875 to 0.78125 and both sides are cut
        // equally.
        if (scaleMode == ASPECT_TO_FILL) {
            if (ratioInput > ratioOutput) {
                float weight = (1.0f - (ratioOutput / ratioInput)) / 2;
                for (int i=0; i<baseTextureArr.length; i++) {
                    if (i%2 == 0) {
                        textureArr[i] = baseTextureArr[i] == 0 ? weight : (1.0f - weight);
                    }
                    else {
                        textureArr[i] = baseTextureArr[i];
                    }
                }
            }
            else {
                // A taller source crops y the same way; any nonzero base coordinate is treated as
                // 1.
                float weight = (1.0f - (ratioInput / ratioOutput)) / 2;
                for (int i=0; i<baseTextureArr.length; i++) {
                    if (i%2 == 1) {
                        textureArr[i] = baseTextureArr[i] == 0 ? weight : (1.0f - weight);
                    }
                    else {
                        textureArr[i] = baseTextureArr[i];
                    }
                }
            }
        }
        else if (scaleMode == ASPECT_TO_FIT) {
            for (int i=0; i<baseTextureArr.length; i++) {
                textureArr[i] = baseTextureArr[i];
            }
        }



        String log = "texture:\n";
        for (int i=0; i<textureArr.length; i+=2) {
            log = log + textureArr[i] + " " + textureArr[i+1] + "\n";
        }
        LogUtil.LOGI("updateTextureArr", log);
    }

    /**
     * Publishes pending arrays into the buffers read for drawing; each pending array is set to
     * null after use, so a later call uploads nothing until updateRenderRect runs again.
     */
    public void updateFB () {

        // Buffers are created once, direct and in native byte order as OpenGL requires, and sized
        // from CUBE and TEXTURE_NO_ROTATION; the eight-float arrays put into them later must fit
        // that capacity.
        if (null == fbVertex) {
            fbVertex = ByteBuffer.allocateDirect(TextureRotationUtil.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            fbVertex.put(TextureRotationUtil.CUBE).position(0);
        }

        if (null == fbTexture) {
            fbTexture = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            fbTexture.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, false)).position(0);
        }

        // Only bitmap-type rects upload their bitmap. The current textureId is passed in and
        // replaced by the returned one, and mBitmap is cleared so the same bitmap loads once,
        // until copy supplies a new one.
        if (null != mBitmap) {
            if (type == RenderRect.RECT_TYPE_BITMAP) {
                textureId = OpenGlUtils.loadTexture(mBitmap, textureId, true);
                mBitmap = null;
            }
        }

        if (null != vertexArr && null != fbVertex) {
            fbVertex.clear();
            fbVertex.put(vertexArr).position(0);
            vertexArr = null;
        }

        if (null != textureArr && null != fbTexture) {
            fbTexture.clear();
            fbTexture.put(textureArr).position(0);
            textureArr = null;
        }
    }



    /***************************Builder*******************************/

    public static final class Builder {
        private int type = 0;
        private int weight = 0;
        private int inputWidth = 0;
        private int inputHeight = 0;
        private int outputWidth = 0;
        private int outputHeight = 0;
        private float foutLeft = -1.0f;//输出视频内容剪切矩
        private float foutRight = 1.0f;
        private float fOutTop = 1.0f;
        private float fOutBottom = -1.0f;
        private int videoWidth = 0;//视频宽度
        private int videoHeight = 0;//视频高度
        private int scaleMode = ASPECT_TO_FILL;
        private Bitmap bitmap = null;

        public Builder() {

        }
        public Builder withInputSize(int inputWidth, int inputHeight) {
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            return this;
        }

        public Builder withType (int type) {
            this.type = type;
            return this;
        }

        public Builder withWeight (int weight) {
            this.weight = weight;
            return this;
        }

        /**
         * Each edge is clamped to -1..1; for example, 1.5 becomes 1 and -2 becomes -1.
         */
        public Builder withOutputRatio (float fOutLeft, float fOutRight, float fOutTop, float fOutBottom) {
            this.foutLeft = (fOutLeft < -1.0f) ? -1.0f : fOutLeft > 1.0f ? 1.0f : fOutLeft;
            this.foutRight = (fOutRight < -1.0f) ? -1.0f : fOutRight > 1.0f ? 1.0f : fOutRight;
            this.fOutTop = (fOutTop < -1.0f) ? -1.0f : fOutTop > 1.0f ? 1.0f : fOutTop;
            this.fOutBottom = (fOutBottom < -1.0f) ? -1.0f : fOutBottom > 1.0f ? 1.0f : fOutBottom;
            return this;
        }

        public Builder withScaleMode (int scaleMode) {
            this.scaleMode = scaleMode;
            return this;
        }


        /**
         * Input size is taken from the bitmap and replaces any earlier withInputSize; a later
         * withInputSize call overrides it in turn, and a null bitmap leaves the size unchanged.
         */
        public Builder withBitmap (Bitmap bitmap) {
            this.bitmap = bitmap;
            if (null != bitmap) {
                this.inputWidth = bitmap.getWidth();
                this.inputHeight = bitmap.getHeight();
            }
            return this;
        }

        public RenderRect build() {
            return  new RenderRect(this);
        }
    }
}
