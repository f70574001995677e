/*
 * Wraps TextureMovieEncoder in a recording state machine driven by FrameListener callbacks.
 * startEncode and stopEncode set recordingEnabled, and checkEncodeStatus moves recordingStatus
 * toward it. Starting reads and validates the engine listener's LiveConfig; a resumed state
 * rebinds the encoder to the current EGL context. frameAvailable forwards textures unless the
 * engine asks to drop them. Overlay, mirror and zoom settings go straight to the encoder, and
 * release ends in a terminal state with mTextureEncoder null.
 */
package com.netease.cc.mlive.encoder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.utils.LogUtil;

public class EncoderMgr implements EncoderInterface,FrameListener {
    private static final String TAG = "CCVideo_EncoderMgr";

    private TextureMovieEncoder mTextureEncoder = null;
    /**
     * RECORDING_RELEASE is terminal: no case in checkEncodeStatus leaves it.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private static final int RECORDING_RELEASE = 3;
    /**
     * recordingEnabled is the wanted state; recordingStatus is what the encoder was last told.
     */
    private boolean recordingEnabled = false;
    private int recordingStatus = RECORDING_OFF;
    private boolean frontUploadMirror = false;
    private boolean isFrontCamera = false;
    /**
     * Kept so a zoom set before recording starts can be reapplied in checkEncodeStatus; 0 means
     * not set.
     */
    private int targetZoomInScale = 0;

    private InnerCCEngineListener mInnerCCEngineListener = null;

    public EncoderMgr(TextureEncoderListener listener,InnerCCEngineListener engineListener){
        mInnerCCEngineListener = engineListener;
        mTextureEncoder = new TextureMovieEncoder(listener);
    }

    @Override
    public void setDrawLogo(Bitmap bitmap, int width, int height, int HPosition) {
        if (mTextureEncoder != null) {
            mTextureEncoder.setDrawLogo(bitmap, width, height, HPosition);
        }
    }

    @Override
    public void setWaterMark(Bitmap bitmap, int width, int height, int HPosition) {
        if (mTextureEncoder != null) {
            mTextureEncoder.setWaterMark(bitmap, width, height, HPosition);
        }
    }

    @Override
    public void setFrontUploadMirror(boolean uploadMirror, int cameraFace) {
        // Returns early on an unchanged value, so repeated calls do not rebuild the texture
        // buffer. The flag is stored for either camera, but only the front camera triggers
        // updateTextureBuffer.
        if (uploadMirror == frontUploadMirror) return;
        this.frontUploadMirror = uploadMirror;
        if (cameraFace == CCLiveConstants.CAMERA_FACE_FRONT && mTextureEncoder != null) {
            mTextureEncoder.updateTextureBuffer(true);
        }
    }

    /**
     * Set from onPreviewSizeChange and passed to startRecording.
     */
    private void setFrontCamera(boolean isFront){
        this.isFrontCamera = isFront;
    }

    /**
     * 录像过程中可能会更改预览放大比例，需要把该参数同步到编码线程
     */
    public void setZoomInScale(int value){
        targetZoomInScale = value;
        if (mTextureEncoder != null){
            mTextureEncoder.setZoomInScale(value);
        }
    }

    public void changeRecordingState(boolean isRecording) {
        // Only a real transition reaches checkEncodeStatus.
        if(recordingEnabled != isRecording){
            LogUtil.LOGD(TAG,"changeRecordingState " + isRecording);
            recordingEnabled = isRecording;
            checkEncodeStatus();
        }
    }

    public boolean isFrontUploadMirror(){
        return frontUploadMirror;
    }

    /**
     * Uses EGL14.eglGetCurrentContext(), so it must run on the thread that has the preview GL
     * context current.
     */
    public void checkEncodeStatus() {
        if(recordingEnabled){
            switch (recordingStatus) {
                case RECORDING_OFF:
                    if(mInnerCCEngineListener != null){
                        if(mInnerCCEngineListener.getLiveItem() != null){
                            LiveConfig config = mInnerCCEngineListener.getLiveItem().liveConfig;
                            if (config != null){
                                if(checkEncodeParam(config)){
                                    // getVbr() is scaled by 1000, so for example 800 becomes
                                    // 800000.
                                    mTextureEncoder.startRecording(config.getVideoWidth(), config.getVideoHeight(), config.getVideoWidth(), config.getVideoHeight(), config.getFps(), config.getVbr() * 1000, EGL14.eglGetCurrentContext(),isFrontCamera);
                                    if (targetZoomInScale > 0){
                                        mTextureEncoder.setZoomInScale(targetZoomInScale);
                                    }
                                    recordingStatus = RECORDING_ON;
                                }else{
                                    // Invalid parameters leave the status OFF, so each later call
                                    // retries the check and reports the error again.
                                    if(mInnerCCEngineListener != null){
                                        // 编码初始化失败：编码参数错误
                                        mInnerCCEngineListener.onEvent(LiveEventListener.LIVE_EVENT_START_LIVE_ERROR, LiveEventListener.ENCODER_PARAM_ERROR,0,null);
                                    }
                                }
                            }
                        }
                    }
                   break;
                case RECORDING_ON:
                    break;
                case RECORDING_RESUMED:
                    // Reached after onSurfaceCreated finds the encoder still recording; the
                    // encoder gets the newly current context.
                    mTextureEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    recordingStatus = RECORDING_ON;
                    break;
                case RECORDING_RELEASE:
                    LogUtil.LOGI(TAG, "RECORDING_RELEASE recordingEnabled");
                    break;
                default:
                    // Only reachable if recordingStatus holds a value other than the four
                    // constants.
                    throw new RuntimeException("unknown status " + recordingStatus);
            }
        }else{
            switch (recordingStatus) {
                // Both active states stop the encoder the same way.
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    mTextureEncoder.stopRecording();
                    recordingStatus = RECORDING_OFF;
                    break;
                case RECORDING_OFF:
                    break;
                case RECORDING_RELEASE:
                    LogUtil.LOGI(TAG, "RECORDING_RELEASE recordingDisabled");
                    break;
                default:
                    throw new RuntimeException("unknown status " + recordingStatus);
            }
        }
    }

    public void onPreviewSizeChange(int width, int height, boolean isFrontCamera) {
        if (mTextureEncoder != null) {
            mTextureEncoder.changeSrcVideoResolution(width, height,isFrontCamera);
        }
        setFrontCamera(isFrontCamera);
    }

    @Override
    public void onSurfaceCreated() {
        // Only in camera live mode is the status resynced from the encoder's real state. RESUMED
        // makes the next checkEncodeStatus hand over the new context.
        if(mTextureEncoder != null && mInnerCCEngineListener != null && mInnerCCEngineListener.getLiveMode() == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE){//如果是摄像头直播才可以重置编码器的状态
            recordingEnabled = mTextureEncoder.isRecording();
            if (recordingEnabled) {
                recordingStatus = RECORDING_RESUMED;
            } else {
                recordingStatus = RECORDING_OFF;
            }
        }
    }

    @Override
    public void startEncode() {
        LogUtil.LOGD(TAG, "startEncode");
        changeRecordingState(true);
    }
    /**
     * @param width  视频宽
     * @param height 视频高
     * @param fps    视频帧率
     * @param vbr    视频码率
     * @return 始终返回true
     */
    @Override
    public boolean startEncode(int width, int height, int fps, int vbr) {
        // Ignores its arguments; recording starts through the no-argument startEncode.
        return true;
    }

    @Override
    public void stopEncode() {
        LogUtil.LOGD(TAG, "stopEncode");
        changeRecordingState(false);
    }

    @Override
    public void frameAvailable(int textureId, SurfaceTexture st) {
        // The texture id must be set before frameAvailable, which hands the frame to the encoder.
        if (mTextureEncoder != null && mInnerCCEngineListener != null && !mInnerCCEngineListener.checkDropFrame()) {
            mTextureEncoder.setTextureId(textureId);
            mTextureEncoder.frameAvailable(st);
        }
    }

    private boolean checkEncodeParam(LiveConfig config){
        boolean flag = true;
        // All four values must be positive.
        if(config == null || config.getVideoWidth() <= 0 || config.getVideoHeight() <= 0 || config.getFps() <=0 || config.getVbr() <= 0){
            flag = false;
            LogUtil.LOGE(TAG,"Encode param error:" + (config == null?"null":config.toString()));
        }
        return flag;
    }

    @Override
    public void release() {
        // The guard makes repeated calls do nothing. changeRecordingState(false) runs while the
        // status is still ON, because setting RELEASE first would skip stopRecording.
        if(mTextureEncoder != null && recordingStatus != RECORDING_RELEASE){
            LogUtil.LOGD(TAG,"release");
            changeRecordingState(false);
            recordingStatus = RECORDING_RELEASE;
            mTextureEncoder.release();
            mTextureEncoder = null;
        }
    }
}
