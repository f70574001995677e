/*
 * Keeps all pipeline state behind one lock: every public method is synchronized. Settings from the
 * engine thread only write fields and flags, and Render applies them at the start of the next
 * frame. Render returns a texture only after onSurfaceCreated has made the GL objects and
 * updateCameraInfo has set a nonzero camera size. setSurfaceSize sizes the preview output and the
 * render rects. Each Render rebuilds a filter group whose effect changed, resizes the FBOs when
 * the input size or a group changed, draws, and then serves any pending capture through
 * checkCapture.
 */
package com.netease.cc.mlive.render;

import android.graphics.Bitmap;
import android.os.Message;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.RenderRect;
import com.netease.cc.mlive.camera.CameraMode;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.ccliveengine.LiveItem;
import com.netease.cc.mlive.cover.CoverHelper;
import com.netease.cc.mlive.opengl.CCFboPool;
import com.netease.cc.mlive.opengl.CCVImageFBO;
import com.netease.cc.mlive.opengl.OESTextureRender;
import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.opengl.Rotation;
import com.netease.cc.mlive.opengl.TextureRotationUtil;
import com.netease.cc.mlive.render.filter.CCFilterFactory;
import com.netease.cc.mlive.render.filter.GPUImageFilterGroup;
import com.netease.cc.mlive.render.filter.MLiveCCFilterType;
import com.netease.cc.mlive.render.utils.SavePictureTask;
import com.netease.cc.mlive.utils.LogUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The camera's GL pipeline, run by CameraPreviewMgr on the GLSurfaceView's thread: the camera
 * frame is turned upright into a camera FBO, goes through the stream filter group and the preview
 * filter group, the stream picture is composed with the render rects for the encoder, and the
 * preview is drawn on the surface with its rects. Like every FBO of the SDK, the camera FBO holds
 * the image top row first. Effects, beauty values, zoom and mirror arrive from the engine thread;
 * the GL work they need is done by the next Render.
 */
public class RenderMgr {
    private static final String TAG = "RenderMgr";

    /**
     * Message codes for handleMessage; the effect type comes in obj and its level in arg2.
     */
    private static final int MSG_SET_VIDEO_EFFECT = 401;
    private static final int MSG_SET_PREVIEW_EFFECT = 402;

    /**
     * Stored under the engine's file root directory, so each capture overwrites the previous one.
     */
    private static final String CAPTURE_FILE_NAME = "live_capture.jpg";

    /**
     * Supplies the render rects, camera mode, live item, cover helper and file directory; release
     * sets it to null.
     */
    private InnerCCEngineListener mInnerCCEngineListener = null;

    private OESTextureRender mOESRender = null;
    private CCVImageFBO mCameraFBO = null;
    /**
     * Shared by both filter groups for their intermediate FBOs, and resized whenever the input
     * size changes.
     */
    private CCFboPool mFboPool = null;
    private GPUImageFilterGroup mVideoFilterGroup = null;
    private GPUImageFilterGroup mPreviewFilterGroup = null;

    // 滤镜类型与美颜等级(nDelta)，默认美颜
    private MLiveCCFilterType mVideoEffect = MLiveCCFilterType.BEAUTY;
    private MLiveCCFilterType mPreviewEffect = MLiveCCFilterType.BEAUTY;
    private int mVideoEffectLevel = 0;
    private int mPreviewEffectLevel = 0;
    /**
     * Set by handleMessage and cleared by Render, which rebuilds the matching group on the GL
     * thread.
     */
    private boolean mVideoEffectChanged = false;
    private boolean mPreviewEffectChanged = false;

    // 转正后的摄像头画面宽高，即滤镜的输入尺寸
    private int mInputWidth = 0;
    private int mInputHeight = 0;
    /**
     * Makes the next Render resize the camera FBO, the pool and the inputs of both groups.
     */
    private boolean mInputSizeChanged = false;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private boolean mIsFrontCamera = false;
    /**
     * The turn table for the camera texture, chosen by updateCameraInfo.
     */
    private Rotation mCameraRotation = Rotation.NORMAL;
    private boolean mFrontStreamMirror = false;
    /**
     * Extra preview zoom in percent; putPreviewCoords reads it.
     */
    private int mZoomInScale = 0;
    /**
     * Set by reqCapture; checkCapture clears it once the save has started.
     */
    private boolean mReqCapture = false;

    /**
     * The full-screen quad that every pass draws.
     */
    private final FloatBuffer mCubeBuffer = newBuffer(TextureRotationUtil.CUBE);
    /**
     * NORMAL with y flipped gives the same values as CAMERA_TEXTURE_NORMAL, so FBO textures are
     * sampled point for point and keep their top-row-first order.
     */
    private final FloatBuffer mFboTextureBuffer = newBuffer(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    /**
     * Rewritten by putCameraCoords on every frame before it is drawn.
     */
    private final FloatBuffer mCameraTextureBuffer = newBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);
    /**
     * Rewritten by putPreviewCoords on every frame before the preview is drawn.
     */
    private final FloatBuffer mPreviewTextureBuffer = newBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION);

    public RenderMgr(InnerCCEngineListener listener) {
        mInnerCCEngineListener = listener;
    }

    /**
     * A new GL context: every GL object is made again in it.
     */
    public synchronized void onSurfaceCreated() {
        // Replaces the references without deleting the earlier objects; everything is built again
        // in the current context.
        mOESRender = new OESTextureRender();
        mOESRender.init(true);
        mCameraFBO = new CCVImageFBO();
        mFboPool = new CCFboPool();
        // Built from the stored effect and level, so an effect set before the surface existed
        // still applies.
        mVideoFilterGroup = createFilterGroup(mVideoEffect, mVideoEffectLevel);
        mPreviewFilterGroup = createFilterGroup(mPreviewEffect, mPreviewEffectLevel);
        // Makes the first Render size the new camera FBO, pool and groups.
        mInputSizeChanged = true;
    }

    public synchronized void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Only the preview group is resized here; createFilterGroup gives each group the surface
        // size when it is built.
        if (mPreviewFilterGroup != null) {
            mPreviewFilterGroup.initOutputSize(width, height);
        }
        // This is null before the engine provides render rects and after release.
        RenderRectMgr renderRectMgr = mInnerCCEngineListener != null ? mInnerCCEngineListener.getRenderRectMgr() : null;
        if (renderRectMgr != null) {
            renderRectMgr.setPreviewSurfaceSize(width, height);
        }
    }

    /**
     * Width and height are the preview size already turned for the live orientation (0 portrait,
     * 1 landscape).
     */
    public synchronized void updateCameraInfo(int width, int height, boolean isFront, int orientation) {
        mInputWidth = width;
        mInputHeight = height;
        mIsFrontCamera = isFront;
        mInputSizeChanged = true;

        // Without a camera mode, the usual sensor mounting is assumed: 270 for the front camera
        // and 90 for the back.
        CameraMode cameraMode = mInnerCCEngineListener != null ? mInnerCCEngineListener.getCameraMode() : null;
        int sensorOrientation = (cameraMode != null) ? cameraMode.orientation : (isFront ? 270 : 90);
        // Landscape adds a quarter turn. It is added for the front camera and subtracted for the
        // back, because the front sensor's angle counts the other way.
        int turn = (orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE) ? 90 : 0;
        // 画面需顺时针旋转的角度
        int degrees = isFront ? sensorOrientation + turn : sensorOrientation - turn;
        // Brings the angle into 0..359 even when it is negative: a back sensor at 0 in landscape
        // gives -90, and (-90 % 360 + 360) % 360 = 270.
        degrees = (degrees % 360 + 360) % 360;
        // The camera texture is read bottom-up and the FBO written top row first, so the tables
        // turn the other way: 90 degrees clockwise takes ROTATION_270.
        mCameraRotation = Rotation.values()[((360 - degrees) % 360) / 90];
        LogUtil.LOGI(TAG, "updateCameraInfo " + width + "x" + height + " front:" + isFront + " rotation:" + mCameraRotation);
    }

    /**
     * Draws one camera frame and returns the texture for the encoder: the stream picture with its
     * render rects once the video size is known, the filtered camera picture before; -1 while the
     * camera size or the GL objects are missing.
     */
    public synchronized int Render(int oesTextureId, float[] matrix) {
        // -1 tells the caller there is no texture for this frame.
        if (mOESRender == null || mInputWidth <= 0 || mInputHeight <= 0) {
            return -1;
        }
        // A group can be rebuilt only on the GL thread, so the rebuild waits for this point; the
        // old group is cleared before the new one replaces it.
        if (mVideoEffectChanged) {
            mVideoEffectChanged = false;
            mVideoFilterGroup.clear();
            mVideoFilterGroup = createFilterGroup(mVideoEffect, mVideoEffectLevel);
            // A new group has no input size yet, so this forces the resize block below to run as
            // well.
            mInputSizeChanged = true;
        }
        if (mPreviewEffectChanged) {
            mPreviewEffectChanged = false;
            mPreviewFilterGroup.clear();
            mPreviewFilterGroup = createFilterGroup(mPreviewEffect, mPreviewEffectLevel);
            mInputSizeChanged = true;
        }
        if (mInputSizeChanged) {
            mInputSizeChanged = false;
            // The camera FBO has the upright size, so the filters read it without any turn.
            mCameraFBO.Init(mInputWidth, mInputHeight);
            mFboPool.onInputSizeChange(mInputWidth, mInputHeight);
            mVideoFilterGroup.initInputSize(mInputWidth, mInputHeight);
            mPreviewFilterGroup.initInputSize(mInputWidth, mInputHeight);
        }

        // 1. 摄像头画面转正（推流镜像时左右翻转）画到摄像头FBO
        putCameraCoords(matrix);
        mCameraFBO.Bind();
        // Draws the OES frame through mCameraTextureBuffer, which already holds the turn, the
        // mirror and the SurfaceTexture transform.
        mOESRender.renderToTexture(oesTextureId, mCubeBuffer, mCameraTextureBuffer);

        // 2. 推流与预览各走自己的滤镜
        CCVImageFBO videoFBO = mVideoFilterGroup.renderToTexture(mCameraFBO.TextureID(), mCubeBuffer, mFboTextureBuffer, mFboPool);
        mPreviewFilterGroup.renderToTexture(mCameraFBO.TextureID(), mCubeBuffer, mFboTextureBuffer, mFboPool);

        // 3. 预览画到surface上，再画预览的渲染矩形
        putPreviewCoords();
        // The preview goes to the default framebuffer, which is the GLSurfaceView surface.
        OpenGlUtils.BindFrameBuffer0();
        mPreviewFilterGroup.renderToFrame(mCubeBuffer, mPreviewTextureBuffer);

        // Falls back to the filtered camera picture when there are no render rects or when the
        // stream rects return -1.
        int textureId = videoFBO.TextureID();
        RenderRectMgr renderRectMgr = mInnerCCEngineListener.getRenderRectMgr();
        if (renderRectMgr != null) {
            renderRectMgr.drawPreviewRenderRect();

            // 4. 主推流矩形取推流滤镜的输出，与其他渲染矩形合成到推流FBO
            LiveItem liveItem = mInnerCCEngineListener.getLiveItem();
            RenderRect mainRect = (liveItem != null && liveItem.liveConfig != null) ? liveItem.liveConfig.getMainStreamRenderRect() : null;
            if (mainRect != null) {
                // Points the main rect at this frame's stream filter output, so the composition
                // uses the current frame.
                mainRect.setTextureId(videoFBO.TextureID());
            }
            int streamTextureId = renderRectMgr.drawStreamRenderRect();
            if (streamTextureId != -1) {
                textureId = streamTextureId;
            }
        }

        // Runs after all drawing, so a capture receives this frame's picture.
        checkCapture(renderRectMgr);
        return textureId;
    }

    /**
     * Serves savePicture and the cover's camera capture with the picture being streamed.
     */
    private void checkCapture(RenderRectMgr renderRectMgr) {
        // One bitmap can serve a cover capture and a savePicture request together.
        CoverHelper coverHelper = mInnerCCEngineListener.getCoverHelper();
        boolean coverCapture = coverHelper != null && coverHelper.isReqLiveCaptureCamera();
        if (!mReqCapture && !coverCapture) {
            return;
        }
        // Prefers the composed stream picture and uses the stream filter output only when no rect
        // picture is available.
        Bitmap bitmap = renderRectMgr != null ? renderRectMgr.captureFrame() : null;
        if (bitmap == null) {
            bitmap = mVideoFilterGroup.captureFrame();
        }
        if (coverCapture) {
            // When no save is pending, the bitmap is recycled as soon as this call returns, so
            // onLiveCaptured must finish with it before returning.
            coverHelper.onLiveCaptured(bitmap);
        }
        if (mReqCapture) {
            // Cleared before the save starts, so one request produces one file.
            mReqCapture = false;
            // 保存完成后以文件路径回调 2003；任务保存后回收该图
            File file = new File(mInnerCCEngineListener.getFileRootDir(), CAPTURE_FILE_NAME);
            new SavePictureTask(file, 0, new SavePictureTask.OnPictureSaveListener() {
                @Override
                public void onSaved(String path) {
                    // release may have set the listener to null while the task was running.
                    if (mInnerCCEngineListener != null) {
                        mInnerCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_CAPTURE_FINISHED, path);
                    }
                }
            }).execute(bitmap);
        } else {
            bitmap.recycle();
        }
    }

    /**
     * Called off the GL thread. It only records the effect and its level (arg2) so that Render
     * rebuilds the group; arg1 is not read.
     */
    public synchronized void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_VIDEO_EFFECT:
                mVideoEffect = (MLiveCCFilterType) msg.obj;
                mVideoEffectLevel = msg.arg2;
                mVideoEffectChanged = true;
                break;
            case MSG_SET_PREVIEW_EFFECT:
                mPreviewEffect = (MLiveCCFilterType) msg.obj;
                mPreviewEffectLevel = msg.arg2;
                mPreviewEffectChanged = true;
                break;
            default:
                break;
        }
    }

    /**
     * On the GL thread; Render gives it the input size. A beauty filter starts from the default
     * look, or from the level (1-5) the effect asked for.
     */
    private GPUImageFilterGroup createFilterGroup(MLiveCCFilterType type, int level) {
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        CCFilterFactory.initFilters(filterGroup, type);
        filterGroup.init();
        // The surface size may still be 0 here; setSurfaceSize later resizes the preview group.
        filterGroup.initOutputSize(mSurfaceWidth, mSurfaceHeight);
        // Resets the beauty values to their defaults, so a level of 0 keeps the default look.
        filterGroup.setBeautyDefaultParam();
        if (level > 0) {
            filterGroup.setBeautyLevel(level);
        }
        return filterGroup;
    }

    /**
     * Applied to both groups so that the stream and the preview look alike.
     */
    public synchronized void setBeautyDefaultParam() {
        if (mVideoFilterGroup != null) {
            mVideoFilterGroup.setBeautyDefaultParam();
        }
        if (mPreviewFilterGroup != null) {
            mPreviewFilterGroup.setBeautyDefaultParam();
        }
    }

    public synchronized float[] getBeautyDefaultParam() {
        // Reads only the stream group; returns null before onSurfaceCreated and after release.
        return mVideoFilterGroup != null ? mVideoFilterGroup.getBeautyDefaultParam() : null;
    }

    /**
     * The same value goes to both groups, so the stream and the preview keep matching.
     */
    public synchronized void setBeautyParam(int type, float value) {
        if (mVideoFilterGroup != null) {
            mVideoFilterGroup.setBeautyParam(type, value);
        }
        if (mPreviewFilterGroup != null) {
            mPreviewFilterGroup.setBeautyParam(type, value);
        }
    }

    public synchronized void reqCapture() {
        mReqCapture = true;
    }

    /**
     * 预览放大：0 不变焦，100 放大一倍
     */
    public synchronized void setZoomInScale(int scale) {
        // For example, 50 gives a zoom of 1.5, which putPreviewCoords uses to divide the sampled
        // span; the stream picture is not zoomed.
        mZoomInScale = scale;
    }

    /**
     * Matters only for the front camera. When true, the camera FBO is mirrored for the stream and
     * putPreviewCoords does not flip it again; either way the preview appears mirrored.
     */
    public synchronized void setFrontStreamMirror(boolean mirror) {
        mFrontStreamMirror = mirror;
    }

    /**
     * Camera texture coordinates of this frame: the turn, the stream mirror, then the
     * SurfaceTexture's transform.
     */
    private void putCameraCoords(float[] m) {
        boolean mirror = mIsFrontCamera && mFrontStreamMirror;
        // 旋转90/270度时，画面的左右对应纹理的上下
        boolean sideways = mCameraRotation == Rotation.ROTATION_90 || mCameraRotation == Rotation.ROTATION_270;
        float[] coords = TextureRotationUtil.getRotation(mCameraRotation, mirror && !sideways, mirror && sideways);
        // Applies the SurfaceTexture's column-major 4x4 matrix to each (s, t, 0, 1): s' = m0·s +
        // m4·t + m12 and t' = m1·s + m5·t + m13.
        for (int i = 0; i < coords.length; i += 2) {
            float s = coords[i];
            float t = coords[i + 1];
            coords[i] = m[0] * s + m[4] * t + m[12];
            coords[i + 1] = m[1] * s + m[5] * t + m[13];
        }
        putBuffer(mCameraTextureBuffer, coords);
    }

    /**
     * Preview texture coordinates: front camera mirrored, the picture filling the surface with the
     * overflow cut, then the zoom.
     */
    private void putPreviewCoords() {
        // A front camera without stream mirroring is flipped here, so the preview still appears
        // mirrored.
        float[] coords = TextureRotationUtil.getRotation(Rotation.NORMAL, mIsFrontCamera && !mFrontStreamMirror, false);
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        if (mSurfaceWidth > 0 && mSurfaceHeight > 0) {
            // Center crop. An input of 720x1280 (ratio 0.5625) on a 1080x1080 surface (ratio 1)
            // gives scaleY = 0.5625, so only the middle 56.25% of the height is sampled.
            float inputRatio = (float) mInputWidth / mInputHeight;
            float surfaceRatio = (float) mSurfaceWidth / mSurfaceHeight;
            if (inputRatio > surfaceRatio) {
                scaleX = surfaceRatio / inputRatio;
            } else {
                scaleY = inputRatio / surfaceRatio;
            }
        }
        float zoom = 1.0f + mZoomInScale / 100.0f;
        for (int i = 0; i < coords.length; i++) {
            // Scales about the centre 0.5. For example, coordinate 0 with scaleX 1 and zoom 2
            // becomes 0.25, so the middle half is shown.
            coords[i] = 0.5f + (coords[i] - 0.5f) * ((i % 2 == 0) ? scaleX : scaleY) / zoom;
        }
        putBuffer(mPreviewTextureBuffer, coords);
    }

    /**
     * Frees the GL objects through their owners, so it needs the GL thread. The fields are nulled,
     * so a later Render returns -1 until onSurfaceCreated runs.
     */
    public synchronized void release() {
        if (mVideoFilterGroup != null) {
            mVideoFilterGroup.clear();
            mVideoFilterGroup = null;
        }
        if (mPreviewFilterGroup != null) {
            mPreviewFilterGroup.clear();
            mPreviewFilterGroup = null;
        }
        if (mFboPool != null) {
            mFboPool.clear();
            mFboPool = null;
        }
        if (mCameraFBO != null) {
            mCameraFBO.Clear();
            mCameraFBO = null;
        }
        if (mOESRender != null) {
            mOESRender.release();
            mOESRender = null;
        }
        mInnerCCEngineListener = null;
    }

    /**
     * GL reads vertex data from native memory, so the buffer is direct and uses native byte order.
     */
    private static FloatBuffer newBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        putBuffer(buffer, values);
        return buffer;
    }

    /**
     * clear() resets the position and limit so a full table fits, and position(0) lets GL read it
     * from the start; the casts to Buffer bind these calls to Buffer's own methods on every Java
     * version.
     */
    private static void putBuffer(FloatBuffer buffer, float[] values) {
        ((Buffer) buffer).clear();
        buffer.put(values);
        ((Buffer) buffer).position(0);
    }
}
