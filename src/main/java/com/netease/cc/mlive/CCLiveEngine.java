/*
 * Forwards a live-streaming API to a CCLiveEngineImp that runs on a dedicated HandlerThread
 * started by the constructor. Almost every request becomes a message (a what code, the ints
 * arg1/arg2 and an obj payload) that is queued, so it takes effect later and in call order on that
 * thread. A few getters, getPreviewImageSize, getStreamResolution and queryPresetParams call the
 * implementation directly on the caller's thread instead. MSG_INIT is queued first. release queues
 * MSG_RELEASE, quits the looper and clears both fields, after which every method here does nothing
 * or returns its fallback value.
 */
package com.netease.cc.mlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;

import com.netease.cc.mlive.camera.CameraPreviewMgrInterface;
import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;
import com.netease.cc.mlive.ccliveengine.CCLiveEngineInterface;
import com.netease.cc.mlive.cover.CoverInterface;
import com.netease.cc.mlive.render.RenderInterface;
import com.netease.cc.mlive.render.filter.MLiveCCFilterType;
import com.netease.cc.mlive.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CCLiveEngine implements CCLiveEngineInterface, CameraPreviewMgrInterface,
RenderInterface, CoverInterface {
    private static final String TAG = "CCLiveEngine";

    /**
     * Channel type codes exposed as public constants; nothing in this class reads them.
     */
    public static final int CHANNEL_TYPE_MLIVE = 8;
    public static final int CHANNEL_TYPE_RECREATION = 3;
    public static final int CHANNEL_TYPE_GAME = 9;

    // 视频质量 1流畅 2标清 3高清 4超清
    public static final int CCV_VIDEO_QUALITY_LOW   = 1;
    /**
     * LiveConfig.parseLiveQuality reads these levels: LOW keeps the builder's own size, fps and
     * bitrate, while NORMAL, HIGH and SUPER_HIGH replace them with fixed presets.
     */
    public static final int CCV_VIDEO_QUALITY_NORMAL  = 2;
    public static final int CCV_VIDEO_QUALITY_HIGH   = 3;
    public static final int CCV_VIDEO_QUALITY_SUPER_HIGH   = 4;

    /**
     * Live type strings exposed as public constants; this class never reads them.
     */
    public static final String CCV_LIVE_TYPE_ENTERTAIN     = "miccard";
    public static final String CCV_LIVE_TYPE_MOBILE        = "mobile";
    public static final String CCV_LIVE_TYPE_GAME          = "game";

    // 游戏直播
    public static final int MLIVE_TYPE_GAME = 65001;

    // 娱乐直播
    public static final int MLIVE_TYPE_RECREATION = 65002;

    /**
     * Owns the looper that the engine's messages run on; it is started in init, quit in release
     * and null afterwards.
     */
    private HandlerThread  mThread = null;
    /**
     * Null only after release; every public method checks it first, so calls made after release
     * are ignored or return a fallback value.
     */
    private CCLiveEngineImp mEngineImp = null;

    /**
     * Builds the engine with a preview view; init does all the work.
     */
    public CCLiveEngine(Context ctx, GLSurfaceView cameraView, CCLiveConstants.CAPTURE_MODE liveMode,
            CCLiveConstants.URL_TYPE streamMode) {
        init(ctx, cameraView, liveMode, streamMode);
    }

    /**
     * Same as the other constructor but without a preview view, so CCLiveEngineImp receives a null
     * cameraView.
     */
    public CCLiveEngine(Context ctx, CCLiveConstants.CAPTURE_MODE liveMode, CCLiveConstants.URL_TYPE streamMode) {
        init(ctx, null, liveMode, streamMode);
    }

    /**
     * The thread is started before CCLiveEngineImp is built because the implementation is given
     * that thread's looper, and HandlerThread.getLooper only returns one once start has run.
     */
    private void init(Context ctx, GLSurfaceView cameraView, CCLiveConstants.CAPTURE_MODE liveMode,
            CCLiveConstants.URL_TYPE streamMode) {
        mThread = new HandlerThread("CCLiveEngineThread");
        mThread.start();
        mEngineImp = new CCLiveEngineImp(ctx, mThread.getLooper(), cameraView);
        // MSG_INIT carries both modes in one array. It is the first message queued, so it is
        // handled before any request made through this object.
        mEngineImp.obtainMessage(MSG_INIT, new Object[]{liveMode,streamMode}).sendToTarget();
    }

    @Override
    public void startLive(LiveConfig config) {
        // The log line shows the engine hash, or "null" once released, so requests made after
        // release can be told apart in logs.
        LogUtil.LOGF(TAG, "req startLive, engine(" + (mEngineImp != null?mEngineImp.hashCode():"null") + ")");
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_START_LIVE,config).sendToTarget();
        }
    }

    @Override
    public void stopLive() {
        LogUtil.LOGF(TAG, "req stopLive, engine(" + (mEngineImp != null?mEngineImp.hashCode():"null") + ")");
        if (mEngineImp != null) {
            // Drops a start request that is still waiting in the queue, so a quick start then stop
            // never starts the stream; the stop message is sent either way.
            mEngineImp.removeMessages(MSG_START_LIVE);
            mEngineImp.obtainMessage(MSG_STOP_LIVE).sendToTarget();
        }
    }

    @Override
    public void onResume() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_RESUME).sendToTarget();
        }
    }

    @Override
    public void onPause() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_PAUSE).sendToTarget();
        }
    }

    @Override
    public void setLiveOrientation(int liveOrientation) {
        if (mEngineImp != null) {
            // Orientation goes in arg1; arg2 is 0 and there is no obj.
            mEngineImp.obtainMessage(MSG_SET_LIVE_ORIENTATION, liveOrientation,0,null).sendToTarget();
        }
    }

    /**
     * Runs synchronously on the caller's thread instead of through the queue and fills the
     * caller's rect; after release the rect is left untouched.
     */
    @Override
    public void getPreviewImageSize(Rect rect) {
        if (mEngineImp != null) {
            mEngineImp.getPreviewImageSize(rect);
        }
    }

    @Override
    public boolean enableFlashLight(boolean bEnable) {
        if (mEngineImp != null) {
            // The flash change only happens later on the engine thread, and the method returns
            // false in every case whether or not a message was queued.
            mEngineImp.obtainMessage(MSG_ENABLE_FLASH_LIGHT, bEnable).sendToTarget();
        }
        return false;
    }

    @Override
    public void setCameraFacing(int direction) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_CAMERA_FACE, direction, 0, null)
                    .sendToTarget();
        }
    }

    @Override
    public void setVideoEffect(MLiveCCFilterType eFilterType, int nColorId, int nDelta) {
        if (mEngineImp != null) {
            // The filter type travels in obj, and the color id and delta travel in arg1/arg2;
            // setPreviewEffect packs its arguments the same way under a different what code.
            mEngineImp.obtainMessage(401, nColorId, nDelta, eFilterType)
                    .sendToTarget();
        }
    }

    @Override
    public void setLiveMode(CCLiveConstants.CAPTURE_MODE liveMode) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_LIVE_MODE, liveMode).sendToTarget();
        }
    }

    @Override
    public void setPreviewEffect(MLiveCCFilterType eFilterType, int nColorId, int nDelta) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(402, nColorId, nDelta, eFilterType).sendToTarget();
        }
    }


    @Override
    public void savePicture() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SAVE_PICTURE).sendToTarget();
        }
    }

    @Override
    public void setZoomInScale(float fScale) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_ZOOMIN_SCALE, fScale).sendToTarget();
        }
    }


    @Override
    public void autoFocus() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_AUTO_FOCUS).sendToTarget();
        }
    }


    @Override
    public void setBeautyParam(int type, float value) {
        if (mEngineImp != null) {
            // The float value is boxed into obj because arg1/arg2 carry only ints; the parameter
            // type goes in arg1.
            mEngineImp.obtainMessage(MSG_SET_BEAUTY_PARAM, type, 0, value).sendToTarget();
        }
    }

    @Override
    public void getStreamResolution(Rect rect) {
        if (mEngineImp != null) {
            mEngineImp.getStreamResolution(rect);
        }
    }

    @Override
    public int getStreamFps() {
        // Read directly from the implementation on the caller's thread; returns 0 once released.
        return mEngineImp != null?mEngineImp.getStreamFps() : 0;
    }

    @Override
    public int getStreamVbr() {
        return mEngineImp != null?mEngineImp.getStreamVbr():0;
    }

    @Override
    public float[] getSkinDefaultParameter() {
        // Returns null once released, so callers must handle a null array.
        return mEngineImp != null?mEngineImp.getSkinDefaultParameter():null;
    }

    @Override
    public void setBeautyDefaultParam() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_BEAUTY_DEFAULT).sendToTarget();
        }
    }

    @Override
    public void switchCameraPreview(boolean isOpen) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SWITCH_CAMERA_PREVIEW, isOpen).sendToTarget();
        }
    }

    @Override
    public void enableMergeCover(boolean enable, short waterMarkPos) {
        if (mEngineImp != null) {
            // waterMarkPos is widened from short to int to fit arg1, and the enable flag is boxed
            // into obj.
            mEngineImp.obtainMessage(MSG_ENABLE_MERGE_COVER, waterMarkPos, 0,enable).sendToTarget();
        }
    }

    @Override
    public void onPlayerCaptureCompleted(Bitmap bitmap) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_PLAYER_CAPTURE_COMPLETED, bitmap).sendToTarget();
        }
    }

    @Override
    public void restartUpdateCoverInterval() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_RESTART_UPLOAD_COVER_INTERVAL).sendToTarget();
        }
    }

    @Override
    public void enableUploadCover(boolean enable, int width, int height) {
        if (mEngineImp != null) {
            // Width and height go in arg1/arg2, and the enable flag goes in obj.
            mEngineImp.obtainMessage(MSG_ENABLE_UPLOAD_COVER,width,height, enable).sendToTarget();
        }
    }

    @Override
    public void reqUpdateLiveCover() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_UPDATE_COVER).sendToTarget();
        }
    }


    /**
     * Each of these four shortcuts passes its CCLiveConstants parameter type and the value to
     * setBeautyParam, so they all queue the same MSG_SET_BEAUTY_PARAM message.
     */
    public void setSkinSmooth(float fscale) {
        setBeautyParam(CCLiveConstants.BEAUTY_PARAM_SMOOTH, fscale);
    }

    public void setSkinWhite(float fscale) {
        setBeautyParam(CCLiveConstants.BEAUTY_PARAM_WHITE, fscale);
    }

    public void setSkinBrightness(float fscale) {
        setBeautyParam(CCLiveConstants.BEAUTY_PARAM_BRIGHT, fscale);
    }

    public void setSkinSaturation(float fscale) {
        setBeautyParam(CCLiveConstants.BEAUTY_PARAM_SATURATION, fscale);
    }


    /**
     * The callback argument is ignored; only a log line is written, naming the listener event to
     * use instead.
     */
    public void setAutoFocusCallback(MLiveCCAutoFocusCallback autoFocusCallback) {
        LogUtil.LOGE("api deprecated, please listener MLiveCCListener - LIVE_EVENT_AUTO_FOCUS_CALLBACK");
    }

    /**
     * 设置水印
     * @param bVisible 水印可见性
     */
    @Override
    public void setWaterMark(Bitmap bmWaterMark, int imageWidth, int imageHeight, short alignFlag, String utf8Path, boolean bVisible){
        if (mEngineImp != null) {
            // The image size goes in arg1/arg2. The other four values are packed into obj by
            // position, so their order has to match what the MSG_SET_WATER_MARK handler unpacks.
            mEngineImp.obtainMessage(MSG_SET_WATER_MARK, imageWidth, imageHeight,new Object[]{bmWaterMark,alignFlag,utf8Path, bVisible}).sendToTarget();
        }
    }

    @Override
    public void resetGameType(int nType) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_GAME_TYPE, nType).sendToTarget();
        }
    }

    @Override
    public int getUploadSpeed() {
        // Falls back to -1 after release, while the other numeric getters fall back to 0.
        return mEngineImp != null?mEngineImp.getUploadSpeed():-1;
    }

    @Override
    public int getUploadLatency() {
        return mEngineImp != null?mEngineImp.getUploadLatency():0;
    }

    @Override
    public void enableLog(boolean bOpen) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_ENABLE_LOG, bOpen).sendToTarget();
        }
    }

    @Override
    public void setDevMode(boolean bDevMode) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_DEV_MODE, bDevMode).sendToTarget();
        }
    }

    @Override
    public void setMLiveCCListener(LiveEventListener listener) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_LIVE_LISTENER, listener).sendToTarget();
        }
    }

    @Override
    public void setPublishStateListener(MLiveCCPublishStreamStateListener listener) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_PUBLISH_LISTENER, listener).sendToTarget();
        }
    }

    @Override
    public void resetLiveTitle(String title) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_RESET_LIVE_TITLE, title).sendToTarget();
        }
    }

    @Override
    public void setVideoBitRate(int videoBitRate) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_VIDEO_BIT_RATE, videoBitRate, 0, null).sendToTarget();
        }
    }

    @Override
    public void setVideoFrameRate(int videoFrameRate) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_VIDEO_FRAME_RATE, videoFrameRate, 0, null).sendToTarget();
        }

    }

    @Override
    public void release() {
        if (mEngineImp != null) {
            // MSG_RELEASE is posted before the looper is told to quit. quitSafely still delivers
            // messages already due, so the release message and anything queued ahead of it are
            // handled before the thread ends. Nulling both fields makes a second call a no-op.
            mEngineImp.obtainMessage(MSG_RELEASE).sendToTarget();
            mEngineImp = null;
            mThread.quitSafely();
            mThread = null;
        }
    }

    @Override
    public boolean isLiveStreaming() {
        // Returns false once released, without asking the implementation.
        return mEngineImp != null?mEngineImp.isLiveStreaming():false;
    }

    /**
     * Alias of setWaterMark with the same argument order.
     */
    public void setDrawLogo(Bitmap bmLogo, int imageWidth, int imageHeight, short alignFlag, String filePath, boolean bShow) {
        setWaterMark(bmLogo, imageWidth, imageHeight, alignFlag, filePath, bShow);
    }

    @Override
    public void muteAudio(boolean mute) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_MUTE_AUDIO, mute).sendToTarget();
        }
    }

    @Override
    public void uploadTest(int testType) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_UPLOAD_TEST, testType, 0, null).sendToTarget();
        }
    }

    @Override
    public void setVideoQuality(int nQualityType) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_VIDEO_QUALITY, nQualityType, 0, null).sendToTarget();
        }
    }

    @Override
    public void setFrontUploadMirror(boolean isFrontUploadMirror) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_FRONT_UPLOAD_MIRROR, isFrontUploadMirror).sendToTarget();
        }
    }

    /**
     * Packs the fields into a JSONObject, each under its CCLiveConstants key, and passes the
     * object to setUserInfo(JSONObject). After release nothing is built at all.
     */
    public void setUserInfo(int cid, int userid, int enterId, int appid,
            String deviceToken, int laid, int guid, int transformerId, int gametype, int ispublic,
            String anchornick, String title, String deviceName) {
        if (mEngineImp != null) {
            JSONObject json = new JSONObject();
            try {
                json.put(CCLiveConstants.USER_INFO_KEY_CCID, cid);
                json.put(CCLiveConstants.USER_INFO_KEY_UID, userid);
                json.put(CCLiveConstants.USER_INFO_KEY_EID, enterId);
                json.put(CCLiveConstants.USER_INFO_KEY_CONTEXT, appid);
                json.put(CCLiveConstants.USER_INFO_KEY_SID, deviceToken);
                json.put(CCLiveConstants.USER_INFO_KEY_ROOMID, laid);
                json.put(CCLiveConstants.USER_INFO_KEY_CHANNELID, guid);
                json.put(CCLiveConstants.USER_INFO_KEY_TRANSFORMID, transformerId);
                json.put(CCLiveConstants.USER_INFO_KEY_GAMETYPE, gametype);
                json.put(CCLiveConstants.USER_INFO_KEY_RECORD, ispublic);
                json.put(CCLiveConstants.USER_INFO_KEY_LIVE_TYPE, anchornick);
                json.put(CCLiveConstants.USER_INFO_KEY_TITLE, title);
                json.put(CCLiveConstants.USER_INFO_KEY_DEVICE_NAME, deviceName);

                // Reached only when every put succeeded; if any put throws JSONException, the
                // trace is printed and no message is queued.
                setUserInfo(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setUserInfo(JSONObject json) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_USER_INFO, json).sendToTarget();
        }
    }

    @Override
    public void queryPresetParams() {
        if (mEngineImp != null) {
            // Called directly rather than queued, so it runs on the caller's thread.
            mEngineImp.queryPresetParams();
        }
    }

    @Override
    public int restart() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_RESTART).sendToTarget();
        }
        // Returns 0 in every case; the restart itself happens later on the engine thread.
        return 0;
    }

    @Override
    public void enableCaptureScreen(boolean enable) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_ENABLE_CAPTURE_SCREEN, enable).sendToTarget();
        }
    }

    @Override
    public void enablePrivacyMode(boolean enable) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_ENABLE_PRIVACY_MODE, enable).sendToTarget();
        }
    }

    @Override
    public void setPrivacyBitmap(Bitmap bitmap) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_SET_PRIVACY_BITMAP, bitmap).sendToTarget();
        }
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (mEngineImp != null) {
            // Width and height go in arg1/arg2, with no obj.
            mEngineImp.obtainMessage(MSG_SET_VIDEO_SIZE, videoWidth, videoHeight, null)
                    .sendToTarget();
        }
    }

    @Override
    public void startRtmpBridge() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_START_RTMP_BRIDGE).sendToTarget();
        }
    }

    @Override
    public void stopRtmpBridge() {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_STOP_RTMP_BRIDGE).sendToTarget();
        }
    }

    @Override
    public void addRenderRect(RenderRect renderRect) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_ADD_RENDER_RECT, renderRect).sendToTarget();
        }
    }

    @Override
    public void removeRenderRect(RenderRect renderRect) {
        if (mEngineImp != null) {
            mEngineImp.obtainMessage(MSG_REMOVE_RENDER_RECT, renderRect).sendToTarget();
        }
    }

    @Override
    public void updateRenderRect(RenderRect renderRect, int updateMask) {
        if (mEngineImp != null) {
            // The update mask goes in arg1 and the rect in obj.
            mEngineImp.obtainMessage(MSG_UPDATE_RENDER_RECT, updateMask, 0, renderRect).sendToTarget();
        }
    }

    @Override
    public void sendUserFrame(String domainId) {
        if (mEngineImp != null) {
            // domainId travels in obj; both int args are 0.
            mEngineImp.obtainMessage(MSG_SEND_USER_FRAME, 0,0, domainId).sendToTarget();
        }
    }
}
