/*
 * Wraps the legacy android.hardware.Camera API so that camera work (open, preview start and stop,
 * flash, focus, picture, release) runs on one HandlerThread in the order it was posted. Public
 * methods only enqueue a message; the matching do* methods run on that thread and are the only
 * code that changes mCamera and mIsPreview. On open, one Parameters object gets auto focus, the
 * frame rate nearest 15, a preview size near 1280x720 and a 1920x1080 or largest picture size. The
 * sizes the camera actually took are then copied into the CameraMode snapshot and the
 * CameraStateListener is told whether opening worked. With a null Context no thread is created and
 * every message-based command does nothing.
 */
package com.netease.cc.mlive.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.cc.mlive.utils.LogUtil;

import java.util.List;

public class CameraMgr {
    private final String TAG = "CameraMgr";

    //常量
    private final short MSG_OPEN_CAMERA = 300;
    private final short MSG_START_PREVIEW = 301;
    private final short MSG_STOP_PREVIEW = 302;
    private final short MSG_ENABLE_FLASH = 303;
    private final short MSG_AUTO_FOCUS = 304;
    private final short MSG_TAKE_PICTURE = 305;
    private final short MSG_RELEASE_CAMERA = 306;
    /**
     * Requested sizes only: the camera may end up with the nearest supported preview size or its
     * largest picture size, and updateCameraInfo records what was really set.
     */
    private static final short DEFAULT_PREVIEW_WIDTH = 1280;
    private static final short DEFAULT_PREVIEW_HEIGHT = 720;
    private static final short DEFAULT_PICTURE_WIDTH = 1920;
    private static final short DEFAULT_PICTURE_HEIGHT = 1080;
    private static final String CAMERA_MGR_THREAD_NAME = "CameraMgrThread";
    
    private Context mCtx = null;
    private android.hardware.Camera mCamera;
    /**
     * Serves both as the id passed to Camera.open and as a facing value compared with
     * CAMERA_FACING_FRONT; starts as the front camera.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private HandlerThread mCameraThread = null;
    private Handler mCameraHandler = null;

    /**
     * Created with default sizes in init, overwritten after each successful open, and set to null
     * by release().
     */
    private CameraMode mCameraInfo = null;

    //相机线程的消息处理回调
    private android.os.Handler.Callback mCallback = null;

    private CameraStateListener mCameraListener = null;

    //相机帧率
    private int mFrameRate =  15;

    /**
     * True only between a successful startPreview and the next stop, picture or release; it makes
     * repeated start or stop requests no-ops.
     */
    private boolean mIsPreview = false;

    public CameraMgr(Context ctx, CameraStateListener listener) {
        mCtx = ctx;
        mCameraListener = listener;
        init();
    }

    /**
     * Opening happens later on the camera thread and its result arrives through onCameraOpened; if
     * a camera is already open, nothing happens and no callback fires.
     */
    public void open() {
        // 在相机线程中异步open camera
		LogUtil.LOGD(TAG, "open");
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_OPEN_CAMERA).sendToTarget();
        }
    }

    /**
     * Messages run in order, so open() followed by startPreview() works; the start is ignored if
     * no camera is open when it runs, preview is already on, or texture is null.
     */
    public void startPreview(SurfaceTexture texture) {
		LogUtil.LOGD(TAG, "startPreview "+texture);
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_START_PREVIEW, texture).sendToTarget();
        }
    }

    public void stopPreview() {
		LogUtil.LOGD(TAG, "stopPreview ");
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_STOP_PREVIEW).sendToTarget();
        }
    }

    /**
     * The flag travels boxed in obj; arg1 and arg2 are unused.
     */
    public void enableFlash(boolean isEnable) {
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_ENABLE_FLASH, 0, 0, Boolean.valueOf(isEnable)).sendToTarget();
        }
    }

    /**
     * The callbacks are packed as shutter, raw, jpeg in that order, and the handler drops the
     * request when jpeg is null.
     */
    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_TAKE_PICTURE, new Object[]{shutter, raw, jpeg}).sendToTarget();
        }
    }

    public void autoFocus() {
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_AUTO_FOCUS).sendToTarget();
        }
    }

    /**
     * Unlike the other commands this runs on the caller's thread; if the open message has not run
     * yet, mCamera is null and only an error is logged.
     */
    public void setPreviewCallback(Camera.PreviewCallback cb) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(cb);
        } else {
            Log.e("CameraMgr","Error setPreviewCallback on null object");  
        }
    }
    
    public CameraMode getCameraInfo() {
        return mCameraInfo;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraFacing() {
        return mCameraId;
    }

    /**
     * Before the first open this gives the 1280 default, after release it gives 0.
     */
    public int getPreviewWidth() {
        return mCameraInfo != null ? mCameraInfo.previewWidth : 0;
    }

    public int getPreviewHeight() {
        return mCameraInfo != null ? mCameraInfo.previewHeight : 0;
    }


    /**
     * The new id is stored at once, then stop, release and open are queued so the camera thread
     * closes the old camera before opening the new one. Preview is not restarted here. Once
     * release() has run, the handler is null and even the id stays unchanged.
     */
    public void changeFacing(int facing) {
        if (mCameraId == facing) return;

        if (mCameraHandler != null) {
            mCameraId = facing;
            stopPreview();
            releaseCamera();

            open();
        }
    }

    /**
     * The stop and release messages are queued before the handler is dropped, and quitSafely lets
     * the looper run them before it ends. After this every queued command is ignored, because init
     * is not run again.
     */
    public void release() {
        stopPreview();
        if (mCameraHandler != null) {
            releaseCamera();

            mCameraHandler = null;
        }

        if (mCameraThread != null) {
            mCameraThread.quitSafely();
            mCameraThread = null;
        }

        if (mCameraInfo != null) {
            mCameraInfo = null;
        }

        mCtx = null;
    }

    /**
     * If open or setDefaultParameters throws, any camera that was opened is released and the
     * listener gets false; the snapshot is only refreshed on success. The listener is called on
     * the camera thread.
     */
    private void doOpenCamera() {
        if (mCamera == null) {
            boolean isOpenSuccess = false;
            try {
                mCamera = android.hardware.Camera.open(mCameraId);


                setDefaultParameters();
                mIsPreview = false;
                isOpenSuccess = true;
            } catch (Exception e) {
                if (mCamera != null) {
                    mCamera.release();
                }
                mCamera = null;
            }

            if(isOpenSuccess){
                updateCameraInfo();
            }

            if (mCameraListener != null){
                mCameraListener.onCameraOpened(isOpenSuccess);
            }
        }
    }

    private void doStartPreview(SurfaceTexture texture) {
        if (mCamera != null && !mIsPreview && texture != null) {
            try {
                mCamera.setPreviewTexture(texture);
                mCamera.startPreview();
                mCamera.cancelAutoFocus();
                mIsPreview = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void doStopPreview() {
        if (mCamera != null && mIsPreview) {
            try {
                mCamera.stopPreview();
                mIsPreview = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void doEnableFlash(boolean enable) {
        // Ignored for the front camera and while preview is off.
        if (mCamera != null && mCameraId != Camera.CameraInfo.CAMERA_FACING_FRONT && mIsPreview) {
            CameraUtils.enableFlashLight(mCamera, enable);
        }
    }

    private void doAutoFocus() {
        if (mCamera != null) {
            // Camera calls this back on the looper of the thread that opened it, here the camera
            // thread; the listener hears the result before focus is cancelled.
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (mCameraListener != null){
                        mCameraListener.onAutoFocusCallback(success);
                    }
                    // The camera may have been released or switched since focusing began.
                    if (camera == mCamera) {
                        camera.cancelAutoFocus();
                    }
                }
            });
        }
    }

    private void doTakePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback callback) {
        // Requests while preview is off are dropped silently.
        if (mCamera != null && mIsPreview) {
            mCamera.takePicture(shutter, raw, callback);
            // The camera stops its preview for the picture; startPreview starts it again.
            mIsPreview = false;
        }
    }

    /**
     * The preview callback is cleared before release. If release throws, mCamera is kept and the
     * listener gets false; with no camera open the listener is not called.
     */
    private void doRelease() {
        if (mCamera != null) {
            boolean isRelease = false;
            try {
                mCamera.setPreviewCallback(null);

                mCamera.release();
                mCamera = null;
                isRelease = true;
                mIsPreview = false;
            } catch (Exception e) {

            }

            if (mCameraListener != null) {
                mCameraListener.onCameraRelease(isRelease);
            }
        }
    }


    /**
     * Releasing also clears mIsPreview, so a later open and startPreview start cleanly.
     */
    public void releaseCamera() {
        if (mCameraHandler != null) {
            mCameraHandler.obtainMessage(MSG_RELEASE_CAMERA).sendToTarget();
        }
    }

    /**
     * All settings go into one Parameters object and one setParameters call; an exception here
     * reaches doOpenCamera's catch and makes the open fail.
     */
    private void setDefaultParameters() {
        if (mCamera != null) {
            Camera.Parameters param = mCamera.getParameters();
            if (param != null) {
                setFocusParam(param);
                setFps(param);
                setPreviewSize(param);
                setPictureSize(param);
                mCamera.setParameters(param);
            }
        }
    }

    private void setFocusParam(Camera.Parameters param) {
        List<String> modes = param.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    /**
     * Picks the supported rate closest to mFrameRate, keeping the first on ties: with rates 10, 20
     * and 30 and target 15, 10 gives delta 5 and wins, and 20 also gives 5 but is not strictly
     * better. An empty list leaves the camera's rate unchanged.
     */
    private void setFps(Camera.Parameters param) {
        int bestTarget = 0;
        int bestDelta = Integer.MAX_VALUE;
        List<Integer> supportedFps = param.getSupportedPreviewFrameRates();

        for (Integer fps : supportedFps) {

            int delta = Math.abs(mFrameRate - fps);
            if (bestDelta > delta) {
                bestDelta = delta;
                bestTarget = fps;
            }
        }
        if (bestTarget > 0) {
            param.setPreviewFrameRate(bestTarget);
        }
    }

    /**
     * Falls back to 1280x720 when no best size is found.
     */
    private void setPreviewSize(Camera.Parameters param) {
        Camera.Size size = CameraUtils.findBestPreviewSize(mCamera, DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        if (size != null) {
            param.setPreviewSize(size.width, size.height);
        } else {
            param.setPreviewSize(DEFAULT_PREVIEW_WIDTH, DEFAULT_PREVIEW_HEIGHT);
        }
    }

    /**
     * Uses 1920x1080 only when the camera supports it exactly, otherwise the size from
     * getLargePictureSize.
     */
    private void setPictureSize(Camera.Parameters param) {
        boolean bFlag = CameraUtils.pictureSizeSupported(mCamera, DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT);
        if (!bFlag) {
            Camera.Size size = CameraUtils.getLargePictureSize(mCamera);
            param.setPictureSize(size.width, size.height);
        } else {
            param.setPictureSize(DEFAULT_PICTURE_WIDTH, DEFAULT_PICTURE_HEIGHT);
        }
    }

    /**
     * Defaults shown before any open; orientation stays 0 until updateCameraInfo reads the sensor
     * value.
     */
    private void initCameraInfo() {
        if (mCameraInfo == null) {
            mCameraInfo = new CameraMode();
            mCameraInfo.previewWidth = DEFAULT_PREVIEW_WIDTH;
            mCameraInfo.previewHeight = DEFAULT_PREVIEW_HEIGHT;
            mCameraInfo.pictureWidth = DEFAULT_PICTURE_WIDTH;
            mCameraInfo.pictureHeight = DEFAULT_PICTURE_HEIGHT;
            mCameraInfo.isFront = mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;

        }
    }

    /**
     * Reads the sizes back from the camera after setParameters, since the camera may not use the
     * requested ones, and adds the sensor orientation for mCameraId.
     */
    private void updateCameraInfo() {
        if (mCamera != null && mCameraInfo != null) {
            Camera.Parameters param = mCamera.getParameters();
            Camera.Size previewSize = param.getPreviewSize();
            Camera.Size pictureSize = param.getPictureSize();

            mCameraInfo.previewWidth = previewSize.width;
            mCameraInfo.previewHeight = previewSize.height;
            mCameraInfo.pictureWidth = pictureSize.width;
            mCameraInfo.pictureHeight = pictureSize.height;
            mCameraInfo.isFront = mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            mCameraInfo.orientation = cameraInfo.orientation;
        }
    }

    /**
     * The thread and handler exist only when a Context was given. The callback returns false, so
     * the plain Handler's own handleMessage, which does nothing, also runs.
     */
    private void init() {
        initCameraInfo();

        if (mCtx != null) {
            if (mCallback == null) {
                mCallback = new android.os.Handler.Callback() {
                    @Override
                    public boolean handleMessage(android.os.Message msg) {
                        LogUtil.LOGD(TAG, "recv msg " + msg.what);
                        switch (msg.what) {
                            case MSG_OPEN_CAMERA:
                                doOpenCamera();
                                break;
                            case MSG_START_PREVIEW:
                                doStartPreview((SurfaceTexture) msg.obj);
                                break;
                            case MSG_STOP_PREVIEW:
                                doStopPreview();
                                break;
                            case MSG_ENABLE_FLASH:
                                doEnableFlash((Boolean) msg.obj);
                                break;
                            case MSG_AUTO_FOCUS:
                                doAutoFocus();
                                break;
                            case MSG_TAKE_PICTURE:
                                // Array order is fixed by takePicture: index 0 shutter, 1 raw, 2
                                // jpeg.
                                Object[] callbacks = (Object[]) msg.obj;
                                if (callbacks[2] != null) {
                                    doTakePicture((Camera.ShutterCallback) callbacks[0], (Camera.PictureCallback) callbacks[1], (Camera.PictureCallback) callbacks[2]);
                                }
                                break;
                            case MSG_RELEASE_CAMERA:
                                doRelease();
                                break;

                        }
                        return false;
                    }
                };
            }

            mCameraThread = new HandlerThread(CAMERA_MGR_THREAD_NAME);
            mCameraThread.start();
            mCameraHandler = new Handler(mCameraThread.getLooper(), mCallback);
        }
    }


}
