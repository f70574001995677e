/*
 * Connects the camera to a GLSurfaceView that draws only on request: the GL thread creates an
 * external texture and SurfaceTexture, and CameraMgr streams preview frames into it. Each new
 * frame requests a render; onDrawFrame latches it, has RenderMgr draw it with the texture
 * transform and passes the returned texture id to the FrameListener for encoding. Camera open
 * events recompute the preview size, swapped for portrait, and push it to RenderMgr, the live
 * config and the engine listener. init() must run before the surface is created, because the GL
 * callbacks use mRenderMgr without a null check. Control messages go to RenderMgr first and then
 * to the matching method here.
 */
package com.netease.cc.mlive.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.ccliveengine.LiveItem;
import com.netease.cc.mlive.encoder.FrameListener;
import com.netease.cc.mlive.opengl.OpenGlUtils;
import com.netease.cc.mlive.render.RenderMgr;
import com.netease.cc.mlive.utils.LogUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraPreviewMgr implements GLSurfaceView.Renderer, Handler.Callback, Camera.PreviewCallback, CameraPreviewMgrInterface , SurfaceTexture.OnFrameAvailableListener{
    private static final String TAG = "CameraPreviewMgr";
    private InnerCCEngineListener mInnerCCEngineListener = null;
    private RenderMgr mRenderMgr = null;
    private CameraMgr mCameraMgr = null;
    private LiveItem mLiveItem = null;
    private Context mContext = null;

    //经过相机数据旋转后的长宽
    private int mPreviewWidth = 0;
    /**
     * Preview sizes after the portrait swap; 0 until the first camera open callback.
     */
    private int mPreviewHeight = 0;
    private boolean isFrontCamera = false;
    
    /**
     * Set on the GL thread when the surface is created and never cleared; it gates startPreview
     * and the live start and stop requests.
     */
    private boolean mbSurfaceCreated = false;
    private SurfaceTexture mSurface = null;
    /**
     * External texture that receives camera frames; -1 until the surface is created.
     */
    private int mTextureID = -1;
    private int mTargetZoomInScale = 0;
    private FrameListener mFrameListener = null;

    //是否开启当前预览
    private boolean mEnableCameraPreview = true;
    
    private GLSurfaceView mGLSurfaceView;

    /**
     * Reused 4x4 texture transform, refilled for every frame.
     */
    private float[] transformerMtx = new float[16];

    public CameraPreviewMgr(Context context, LiveItem liveItem, GLSurfaceView glSurfaceView, InnerCCEngineListener ccEngineListener) {
        mInnerCCEngineListener = ccEngineListener;
        mContext = context;
        mLiveItem = liveItem;
        mGLSurfaceView = glSurfaceView;
        initRender();
    }

    public void init() {
        mRenderMgr = new RenderMgr(mInnerCCEngineListener);
        initCamera();
    }

    private void initRender() {
        // Asks for a GLES 2 context and draws only when requestRender is called, by new frames or
        // camera events.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(this);
        mGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    private void initCamera() {
        // These callbacks run on CameraMgr's thread, not the GL or UI thread, and CameraMgr
        // ignores their return values.
        mCameraMgr = new CameraMgr(mContext, new CameraStateListener() {
            @Override
            public boolean onCameraOpened(boolean success) {
                // Also runs when the open failed; the sizes then come from the previous or default
                // snapshot.
                onPreviewInfoChange();
                if (mGLSurfaceView != null){
                    mGLSurfaceView.requestRender();
                }
                return false;
            }

            @Override
            public boolean onCameraRelease(boolean success) {
                if (mGLSurfaceView != null){
                    mGLSurfaceView.requestRender();
                }
                return false;
            }

            @Override
            public void onAutoFocusCallback(boolean success) {
                if (mInnerCCEngineListener != null) {
                    mInnerCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_AUTO_FOCUS_CALLBACK, Boolean.valueOf(success));
                }
            }
        });
    }

    /**
     * Open and start are queued together and run in order on the camera thread. If the camera is
     * already open the open is a no-op, and if preview is already on the start is ignored.
     */
    private void startPreview() {
        if (mbSurfaceCreated && mCameraMgr != null && mSurface != null && mEnableCameraPreview) {
            mCameraMgr.open();
            mCameraMgr.startPreview(mSurface);
        }
    }

    /**
     * Releases the camera rather than only stopping preview, so pause or switching preview off
     * closes it fully and the next startPreview opens it again.
     */
    private void stopPreview() {
        if (mCameraMgr != null) {
            mCameraMgr.releaseCamera();
        }
    }

    public void setFrameListener(FrameListener listener) {
        mFrameListener = listener;
    }

    public void startLive() {
        if (mGLSurfaceView != null) {
            if (mbSurfaceCreated) {
                // Runs on the GL thread, which owns the EGL context; before the surface exists the
                // request is dropped rather than kept.
                mGLSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        if (mFrameListener != null) {
                            mFrameListener.startEncode();
                        }
                    }
                });
            }
        }
    }

    public void stopLive() {
        if (mGLSurfaceView != null) {
            if (mbSurfaceCreated) {
                mGLSurfaceView.queueEvent(new Runnable() {
                    public void run() {
                        if (mFrameListener != null) {
                            mFrameListener.stopEncode();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new texture and SurfaceTexture are made each time the surface is created, and any
        // earlier SurfaceTexture is released first.
        mbSurfaceCreated = true;
        GLES20.glClearColor(0.f, 0.0f, 0.0f, 1.f);
        mTextureID = OpenGlUtils.createTextureID();
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = new SurfaceTexture(mTextureID);
        mSurface.setOnFrameAvailableListener(this);

        // The camera can only start once the SurfaceTexture exists, so an onResume before this
        // point does nothing.
        startPreview();

        mRenderMgr.onSurfaceCreated();
        // The encoder's surface setup is only done here when the live item is already in
        // START_LIVE.
        if (mFrameListener != null && mLiveItem != null && mLiveItem.liveState == LiveItem.LIVE_STATE.START_LIVE) {
            mFrameListener.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged");
        GLES20.glViewport(0, 0, width, height);
        mRenderMgr.setSurfaceSize(width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        if (mEnableCameraPreview && mSurface != null) {
            // updateTexImage must run on the GL thread. It is skipped while preview is switched
            // off, so no frames reach the encoder then, and after release().
            mSurface.updateTexImage();
            // RenderMgr returns a texture id that is handed to the FrameListener; that id, not
            // mTextureID, reaches the encoder.
            mSurface.getTransformMatrix(transformerMtx);
            int id = mRenderMgr.Render(mTextureID, transformerMtx);

            if (mFrameListener != null) {
                mFrameListener.frameAvailable(id, mSurface);
            }
        }
    }

    @Override
    public void setBeautyDefaultParam() {
        mRenderMgr.setBeautyDefaultParam();
    }

    @Override
    public void switchCameraPreview(boolean switchOn) {
        // The flag is set first, so startPreview's check passes when switching on and onDrawFrame
        // stops latching frames when switching off.
        mEnableCameraPreview = switchOn;
        if (switchOn) {
            startPreview();
        } else {
            stopPreview();
        }
    }

    public float[] getBeautyDefaultParam() {
        return mRenderMgr.getBeautyDefaultParam();
    }

    /**
     * Gives -2 while camera preview is switched off and 0 otherwise.
     */
    public int checkLiveState() {
        if (!mEnableCameraPreview) {
            return -2;
        } else {
            return 0;
        }
    }




    @Override
    public boolean handleMessage(Message msg) {
        // Every message is offered to RenderMgr first, camera messages included, and is then
        // handled here as well.
        if (mRenderMgr != null) {
            mRenderMgr.handleMessage(msg);
        }
        switch (msg.what) {
            case CameraPreviewMgrInterface.MSG_ENABLE_FLASH_LIGHT:
                enableFlashLight((Boolean) msg.obj);
                break;
            case CameraPreviewMgrInterface.MSG_SET_CAMERA_FACE:
                setCameraFacing(msg.arg1);
                break;
            case CameraPreviewMgrInterface.MSG_AUTO_FOCUS:
                autoFocus();
                break;
            case CameraPreviewMgrInterface.MSG_SET_BEAUTY_PARAM:
                // arg1 holds the beauty type and obj a Float value.
                setBeautyParam(msg.arg1, (Float) msg.obj);
                break;
            case CameraPreviewMgrInterface.MSG_SWITCH_CAMERA_PREVIEW:
                // obj must hold a Boolean; a null obj throws on unboxing.
                boolean switchOn = (Boolean)msg.obj;
                switchCameraPreview(switchOn);
                break;
            case CameraPreviewMgrInterface.MSG_SET_BEAUTY_DEFAULT:
                setBeautyDefaultParam();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
    }

    /**
     * Called on the camera thread from onCameraOpened and on the caller's thread from
     * setLiveOrientation.
     */
    private void onPreviewInfoChange() {
        if (mGLSurfaceView != null) {
            CameraMode cameraInfo = mCameraMgr.getCameraInfo();
            if (cameraInfo != null && mLiveItem!=null && mLiveItem.liveConfig != null) {
                // 竖屏(orientation 为 0)时宽高互换
                mPreviewWidth = (mLiveItem.liveConfig.getOrientation() == CCLiveConstants.CCV_LIVE_ORIENTATION_PORTRAIT) ? cameraInfo.previewHeight : cameraInfo.previewWidth;
                mPreviewHeight = (mLiveItem.liveConfig.getOrientation() == CCLiveConstants.CCV_LIVE_ORIENTATION_PORTRAIT) ? cameraInfo.previewWidth : cameraInfo.previewHeight;

                LogUtil.LOGI("onPreviewInfoChange" + " width:" + mPreviewWidth + " height:" + mPreviewHeight);

                // Only in camera live mode does the main stream's render rectangle take the
                // preview size as its input size.
                if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE){
                    // 设置当前显示分辨率，用在主流下
                    mLiveItem.liveConfig.getMainStreamRenderRect().setInputSize(mPreviewWidth, mPreviewHeight);
                }

                isFrontCamera = cameraInfo.isFront;
                mRenderMgr.updateCameraInfo(mPreviewWidth, mPreviewHeight, isFrontCamera, mLiveItem.liveConfig.getOrientation());

                if (mInnerCCEngineListener != null){
                    mInnerCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_PREVIEW_SIZE_CHANGE, mPreviewWidth, mPreviewHeight, Boolean.valueOf(isFrontCamera));
                }
            }
        }
    }

    public void onResume() {
        startPreview();
    }

    public void onPause() {
        stopPreview();
    }

    /**
     * Reapplies the preview sizes using the orientation now held in mLiveItem.liveConfig.
     */
    public void setLiveOrientation(int orientation) {
        onPreviewInfoChange();
    }


    @Override
    public boolean enableFlashLight(boolean isEnable) {
        mCameraMgr.enableFlash(isEnable);
        return true;
    }

    @Override
    public void setCameraFacing(int cameraFacing) {
        // changeFacing queues stop, release and open; startPreview then queues an open that does
        // nothing and the preview start. If the facing is unchanged, both requests are ignored
        // because the camera is already previewing.
        mCameraMgr.changeFacing(cameraFacing);
        startPreview();
    }

    public void savePicture() {
        mRenderMgr.reqCapture();
    }

    @Override
    public void autoFocus() {
        mCameraMgr.autoFocus();
    }

    @Override
    public void setBeautyParam(int type, float param) {
        if (mRenderMgr != null) {
            mRenderMgr.setBeautyParam(type, param);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mGLSurfaceView != null){
            mGLSurfaceView.requestRender();
        }
    }
    
    /**
     * A new array on each call; 0,0 before the first camera open.
     */
    public int[] getPreviewSize() {
        return new int[] {mPreviewWidth, mPreviewHeight};
    }
    
    public void setZoomInScale(int scale) {
        mRenderMgr.setZoomInScale(scale);
    }
    
    public CameraMode getCameraInfo() {
        return (mCameraMgr !=null) ? mCameraMgr.getCameraInfo() : null;
    }
    
    public void setFrontStreamMirror(boolean isFrontUploadMirror) {
        if (mRenderMgr != null) {
            mRenderMgr.setFrontStreamMirror(isFrontUploadMirror);
        }
    }
    
    /**
     * Clears mSurface, so a frame request arriving later skips drawing in onDrawFrame.
     */
    public synchronized void release() {
        if (mRenderMgr != null) {
            mRenderMgr.release();
            mRenderMgr = null;
        }
        if (mCameraMgr != null) {
            mCameraMgr.release();
            mCameraMgr = null;
        }

        OpenGlUtils.deleteTextureId(new int[] { mTextureID });

        if (mSurface != null){
            mSurface.release();
            mSurface = null;
        }
        mContext = null;
        mInnerCCEngineListener = null;
        if (mGLSurfaceView != null) {
            mGLSurfaceView = null;
        }
        mFrameListener = null;
    }
}
