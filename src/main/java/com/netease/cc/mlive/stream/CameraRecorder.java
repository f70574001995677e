/*
 * Wraps a native streaming recorder. The constructor keeps the screen on with a wake lock, sets up
 * a main-thread event handler, registers the native side with a switcher-chosen implementation and
 * pushes fixed audio and TCP buffer settings. Both start overloads load the codec library and
 * begin streaming natively, while stop tells the inner engine listener first and then stops the
 * native stream. Events passed to onPostEvent are queued to the handler and fanned out to the
 * recorder callback, publish-state listener, access listener and inner engine listener. A
 * background HTTP query sets two flags that are passed along with upload-test and publish-state
 * notices, and releaseRecorder drops the wake lock and every listener before native release.
 */
package com.netease.cc.mlive.stream;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEvent;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.MLiveCCPublishStreamStateListener;
import com.netease.cc.mlive.annotations.AccessedByNative;
import com.netease.cc.mlive.ccliveengine.CCMLGlobal;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.ccliveengine.LiveItem;
import com.netease.cc.mlive.utils.Constants;
import com.netease.cc.mlive.utils.HttpRequestModel;
import com.netease.cc.mlive.utils.HttpResponseData;
import com.netease.cc.mlive.utils.HttpUtils;
import com.netease.cc.mlive.utils.LogUtil;
import com.netease.cc.mlive.utils.SwitcherConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制视频
 */
public class CameraRecorder {
    private static final String TAG = "CameraRecorder";
    private static final String WAKE_LOCK_TAG = "MLIVECC";
    /**
     * Message what code that handleMessage routes to the access listener instead of the inner
     * engine listener.
     */
    private static final int CC_EVENT_TYPE_ACCESS = 2000;

    /**
     * Fallback bitrate that startCameraLiveStream uses when the requested vbr is not positive or
     * exceeds the cap that applies.
     */
    private static final int VIDEO_CONFIG_RECOMMEND_VBR = 1500;
    /**
     * Bitrate cap for live items whose URL type is not PUSHURL, or when no live item is available.
     */
    private static final int VIDEO_CONFIG_MAX_VBR = 4000;
    /**
     * Higher bitrate cap, used only when the current live item has URL type PUSHURL.
     */
    private static final int VIDEO_CONFIG_MAX_VBR_PUSHURL = 10000;

    /**
     * Display mode that both start overloads pass to setDisplayMode before streaming begins.
     */
    public static final int CCVIDEO_THUMB_PORTRAIT = 0;

    /**
     * Marked for native access; no Java method in this class reads or writes it.
     */
    @AccessedByNative
    private long mNativeRecorderFields;
    private MLiveEventHandler mEventHandler;
    private CameraRecorderCallback mCameraRecorderCallback;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Switcher value cache: -1 means not yet read, and after the first isNewCameraRecorder call it
     * keeps that first value for the life of this object.
     */
    private int useNewCameraRecorder = -1;
    private LiveEventListener mLiveCCListener;
    private MLiveCCPublishStreamStateListener mPublishStateListener;
    private int mOrientation;
    /**
     * Same caching as useNewCameraRecorder, filled by isEnableUdpStream on the first no-argument
     * start.
     */
    private int useUdpStream = -1;

    /**
     * Set by the preset-params query and handed to onUploadSpeedTested listeners; false until that
     * query answers.
     */
    private boolean mbNotifyUploadTest = false;
    /**
     * Set by the preset-params query and handed over with each publish OK or congestion notice.
     */
    private boolean mbNotifyPublishState = false;
    /**
     * Chooses the alternate preset-params endpoint in GetPresetParamsTask.
     */
    private boolean mbDevMode = false;

    private Context mContext = null;

    private InnerCCEngineListener mInnerCCEngineListener = null;

    public CameraRecorder(Context context, CameraRecorderCallback cameraRecorderCallback,
            InnerCCEngineListener innerCCEngineListener) {
        // Runs the full setup before the listener and callback are stored, so anything dispatched
        // during registration finds them null and is dropped by the null checks.
        this(context);
        mInnerCCEngineListener = innerCCEngineListener;
        mCameraRecorderCallback = cameraRecorderCallback;
        LogUtil.LOGE("new CameraRecorder");
    }

    private boolean isEnableUdpStream(Context context) {
        // Only a switcher value of exactly 1 turns UDP on; for example, 0 or 2 both give false.
        if (useUdpStream == -1) {
            useUdpStream = SwitcherConfig.getSwitcherValueInt(context, Constants.SWITCHER_KEY_USE_UDP_STREAM);
            LogUtil.LOGE("useUdpStream " + useUdpStream);
        }
        return useUdpStream == 1;
    }

    public static native void enableLog2File(boolean enable);

    public static native void log2File(String log);

    private boolean isNewCameraRecorder(Context context) {
        if (useNewCameraRecorder == -1) {
            useNewCameraRecorder = SwitcherConfig.getSwitcherValueInt(context, Constants.SWITCHER_KEY_NEW_C_CAMERA_RECORDER);
            LogUtil.LOGE("use new c camera recorder " + useNewCameraRecorder);
        }

        return useNewCameraRecorder == 1;
    }

    public CameraRecorder(Context context) {
        mContext = context;
        // 获取电源锁，直播期间保持屏幕常亮
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is acquired without a timeout and stays held until releaseRecorder releases it.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WAKE_LOCK_TAG);
        mWakeLock.acquire();
        // Must exist before any onPostEvent call, which dereferences it; the main looper makes
        // handleMessage run on the UI thread whatever thread posts.
        mEventHandler = new MLiveEventHandler(Looper.getMainLooper());
        regist(isNewCameraRecorder(context), mContext);

        mbNotifyUploadTest = false;
        mbNotifyPublishState = false;

        // Audio parameters and the TCP buffer setting go to native right after registration.
        queryAndSetNativeAudioParameter(context);
        initLiveSetting(context);
    }

    public void setDevelopMode(boolean development) {
        // Kept in Java for the preset-params URL choice, as well as passed to native.
        mbDevMode = development;
        setDevMode(development);
    }

    private native void setDevMode(boolean development);

    private void initLiveSetting(Context context) {
        try {
            JSONObject json = new JSONObject();
            // The switcher value is sent under the same key it was read from, as a one-entry JSON
            // object.
            json.put(Constants.SWITCHER_KEY_TCP_SEND_BUFFER_SIZE,
                    SwitcherConfig.getSwitcherValueInt(context, Constants.SWITCHER_KEY_TCP_SEND_BUFFER_SIZE));
            setUserInfoByJson(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoResolution(int width, int height) {
    }

    public void enableRecord(boolean enable) {
    }

    private int getSwitcherInt(String key) {
        // Unlike the UDP and recorder-variant lookups, this reads the switcher on every call
        // without caching.
        int ret = SwitcherConfig.getSwitcherValueInt(mContext, key);
        LogUtil.LOGE("getSwitcherInt " + key + " ret:" + ret);
        return ret;
    }

    private native int regist(boolean useNewCameraRecorder, Context context);

    // Android创建Camera推流
    public int start() {
        // The UDP choice comes from the cached switcher, whereas the push-URL overload always
        // disables UDP.
        enableUdpStream(isEnableUdpStream(mContext));
        setFileName("CameraLive");
        String libpath = CCMLGlobal.getCodecLibPath();

        // Returns -10 before loading the codec or starting anything when no library path is known;
        // otherwise the result is startApp's code, logged at info when 0 and at error otherwise.
        if (libpath.isEmpty()) {
            LogUtil.LOGI("libpath is empty");
            return -10;
        }

        loadCodec(libpath);

        setDisplayMode(CCVIDEO_THUMB_PORTRAIT);
        int ret = startApp();
        if (ret == 0) {
            LogUtil.LOGI("startApp return " + ret);
        }

        else {
            LogUtil.LOGE("startApp return " + ret);
        }

        return ret;
    }

    // 推流到指定地址
    public int start(String pushurl, int width, int height, int fps, int vbr) {
        // Streaming to an explicit push URL never uses UDP, regardless of the switcher.
        enableUdpStream(false);
        setFileName("CameraLive");
        String libpath = CCMLGlobal.getCodecLibPath();

        if (libpath.isEmpty()) {
            LogUtil.LOGI("libpath is empty");
            return -10;
        }

        loadCodec(libpath);

        setDisplayMode(CCVIDEO_THUMB_PORTRAIT);
        // Width, height, fps and vbr reach native unchanged; the clamping done in
        // startCameraLiveStream does not apply here.
        int ret = startStream2Pushurl(pushurl, width, height, fps, vbr);
        LogUtil.LOGF(TAG,
                "startApp width:" + width + " height:" + height + " fps:" + fps + " vbr:" + vbr + " return " + ret);

        return ret;
    }

    public int stop() {
        LogUtil.LOGF(TAG, " CameraRecorder java stop");
        // The inner listener hears LIVE_EVENT_INNER_STOP_STREAM before the native stop runs.
        sendInnerLiveEvent(LiveEvent.LIVE_EVENT_INNER_STOP_STREAM, "stop stream");
        // Returns the native stop code as is.
        return stopStream();
    }

    public native int loadCodec(String libpath);

    public int restart() {
        return restartStream();
    }

    public native void enableUdpStream(boolean enable);

    public native boolean isLiveStreaming();

    private native int restartStream();

    // 推视频数据
    public native void appendH264Frame(byte tagData[], int streamSize, long timeStamp);

    public native void addUserFrame(byte pcmBuf[], int bufLen, long timeStamp);

    public native long getAudioStartTime();

    // 设置音频源
    public native int setAudioSource(int audioSource);

    // 设置videoSize
    public native void setVideoSize(int width, int height);

    // 设置文件名
    public native int setFileName(String filename);

    // 返回回调的视频带宽
    public native int getUploadSpeed();

    // 返回最近一次回调的延迟
    public native int getUploadLatency();

    public native int setDisplayMode(int display);

    public native void setVideoFrameRate(int framerate);

    public native void setVideoBitRate(int bitrate);

    public native void setVideoQuality(int quality);

    public native int startStream2Pushurl(String pushurl, int width, int height, int fps, int vbr);

    // 结束推流
    private native int stopStream();

    public native int startApp();

    private native int release();

    public native void setUserInfo(int userId, int liveId, int liveType, int streamFormat, String nickName,
            int terminal, int osType, int liveKey, int appId, int liveMold, String liveTitle, String devId, String extInfo);

    public void onDeviceError() {
        if (mInnerCCEngineListener != null) {
            // The device error is reported with the fixed code LIVE_EVENT_DEVICE_ERROR.
            mInnerCCEngineListener.onEvent(LiveEvent.LIVE_EVENT_DEVICE_ERROR, 0, 0, "device not supported");
        }
    }

    public void onDeviceError(int type) {
        if (mInnerCCEngineListener != null) {
            // The caller's type is passed as the event code, unlike the no-argument overload.
            mInnerCCEngineListener.onEvent(type, 0, 0, "device not supported");
        }
    }

    public void requestPlayerCapture() {
        if (mInnerCCEngineListener != null) {
            mInnerCCEngineListener.onEvent(LiveEvent.LIVE_EVENT_REQUEST_PLAYER_CAPTURE, 0, 0, "");
        }
    }

    public void destroy() {
        // Only the native release runs here; unlike releaseRecorder, the wake lock and listeners
        // held by this object stay as they are.
        release();
    }

    public void setMLiveCCListener(LiveEventListener listener) {
        mLiveCCListener = listener;
    }

    public void setPublishStateListener(MLiveCCPublishStreamStateListener listener) {
        mPublishStateListener = listener;
    }

    private String getVersion() {
        return Constants.VERSION;
    }

    private void onPostEvent(int what, int arg1, String str) {
        // arg2 is always 0 here, and this overload has no start/stop bypass, so every code it
        // receives goes through the handler.
        Message msg = mEventHandler.obtainMessage(what, arg1, 0, str);
        mEventHandler.sendMessage(msg);
    }

    private void onPostEvent(int what, int arg1, int arg2, String str) {
        // LIVE_MSG_START_STREAM and LIVE_MSG_STOP_STREAM skip the handler and reach the inner
        // listener at once on the calling thread, with arg2 moved into the first argument slot.
        if (arg1 == LiveEvent.LIVE_MSG_START_STREAM || arg1 == LiveEvent.LIVE_MSG_STOP_STREAM) {
            if (mInnerCCEngineListener != null) {
                mInnerCCEngineListener.onEvent(arg1, arg2, 0, str);
            }
            return;
        }
        Message msg = mEventHandler.obtainMessage(what, arg1, arg2, str);
        mEventHandler.sendMessage(msg);
    }

    private void onUploadSpeedTestProgress(int displaySpeed, int durationCurrent) {
        if (mLiveCCListener != null) {
            // Called directly on the calling thread, without going through the handler.
            mLiveCCListener.onUploadSpeedTestProgress(displaySpeed, durationCurrent);
        }
    }

    private void onUploadSpeedTested(int errcode, int totalTime, int maxSpeed, int avgSpeed, int pushUrlVbr,
            int classNameVbr, int testType) {
        if (mLiveCCListener != null) {
            // The flag from the preset-params query is appended so the listener can decide whether
            // to show the result.
            mLiveCCListener.onUploadSpeedTested(errcode, totalTime, maxSpeed, avgSpeed, pushUrlVbr, classNameVbr,
                    mbNotifyUploadTest, testType);
        }
    }

    public void setLiveOrientation(int orientation) {
        mOrientation = orientation;
    }

    public native void enableLog(boolean enable);

    public native void resetGameType(int gameType);

    public native void resetLiveTitle(String liveTitle);

    public native int getVideoWaitSend();

    public native long getWaitSend();

    public native void accessVideoLink(int linkType);

    public native void exitVideoLink();

    public native void setUserInfoByJson(String jsonString);

    public native void setLiveTitle(String title);

    public native void setEncodeLatency(long begtm, long endtm);

    public native void muteAudio(boolean isMute);

    public native void uploadTest(int startStreamBps);

    public int releaseRecorder() {
        if (mWakeLock != null) {
            // Releasing a reference-counted lock that is not held throws a RuntimeException, hence
            // the isHeld check.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        // Once every listener is dropped, events still queued in the handler find null references
        // and are skipped.
        mCameraRecorderCallback = null;
        mPublishStateListener = null;
        mLiveCCListener = null;
        mInnerCCEngineListener = null;
        return release();
    }

    private void startCameraLiveStream(int fps, int vbr, int width, int height) {
        LogUtil.LOGF("fps=" + fps + " vbr" + vbr + " width:" + width + " height:" + height);

        LiveItem liveItem = null;
        if (mInnerCCEngineListener != null) {
            liveItem = mInnerCCEngineListener.getLiveItem();
        }

        int real_fps = fps;
        // Frame rates outside 1..30 fall back to 15, so fps 0 or 60 both become 15 while 25 stays
        // 25.
        if (fps <= 0 || fps > 30) {
            real_fps = 15;
        }

        int maxVbr = 0;
        // A PUSHURL live item allows bitrates up to 10000; any other case allows up to 4000.
        if (liveItem != null && liveItem.urlType == CCLiveConstants.URL_TYPE.PUSHURL)
            maxVbr = VIDEO_CONFIG_MAX_VBR_PUSHURL;
        else
            maxVbr = VIDEO_CONFIG_MAX_VBR;

        int real_vbr = vbr;
        // With the fallback of 1500, vbr 5000 becomes 1500 on a non-PUSHURL item but is kept on a
        // PUSHURL item, and vbr 0 or below always becomes 1500.
        if (vbr <= 0 || vbr > maxVbr) {
            real_vbr = VIDEO_CONFIG_RECOMMEND_VBR;
        }

        int real_width = 0, real_height = 0;
        // If either dimension is 0, both come from the live item's LiveConfig input size; when
        // that is unavailable, both stay 0 and are still passed on.
        if (width != 0 && height != 0) {
            real_width = width;
            real_height = height;
        } else {
            LogUtil.LOGF("server return invalid params: width=" + width + " height=" + height);
            if (mInnerCCEngineListener != null && mInnerCCEngineListener.getLiveItem() != null
                    && mInnerCCEngineListener.getLiveItem().liveConfig != null) {
                LiveConfig liveConfig = mInnerCCEngineListener.getLiveItem().liveConfig;
                real_width = liveConfig.getInputWidth();
                real_height = liveConfig.getInputHeight();
            } else {
                Log.e(TAG, "error video config null");
            }
        }

        // The native side receives the corrected values first, then the callback is told the same
        // numbers.
        onImageSize(real_width, real_height, real_fps, real_vbr);
        if (mCameraRecorderCallback != null) {
            mCameraRecorderCallback.onLiveCreated(real_fps, real_vbr, real_width, real_height);
        }
    }

    private native int onImageSize(int width, int height, int framerate, int vbr);

    private class MLiveEventHandler extends Handler {
        public MLiveEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // For what CC_EVENT_TYPE_MLIVE, arg1 is the event code. It may trigger a recorder
            // callback and a publish-state notice, and it always reaches the inner listener too.
            // Any other what value is forwarded as the event code itself.
            switch (msg.what) {
            case LiveEvent.CC_EVENT_TYPE_MLIVE:
                if (msg.arg1 == LiveEvent.LIVE_EVENT_METADATE_ERROR) {
                    if (mCameraRecorderCallback != null) {
                        mCameraRecorderCallback.onMedaDataError();
                    }
                } else if (msg.arg1 == LiveEvent.LIVE_EVENT_VIDEO_FRAME_TIMEOUT) {
                    if (mCameraRecorderCallback != null) {
                        mCameraRecorderCallback.onVideoFrameTimeout();
                    }
                } else if (msg.arg1 == LiveEvent.LIVE_EVENT_ANCHOR_RESTART) {
                    if (mCameraRecorderCallback != null) {
                        mCameraRecorderCallback.onAnchorRestart();
                    }
                }

                // 推流状态变化通知
                if (msg.arg1 == LiveEvent.LIVE_EVENT_PUBLISH_OK || msg.arg1 == LiveEvent.LIVE_EVENT_PUBLISH_CONGESTION) {
                    // Only publish OK and congestion reach this listener, together with the flag
                    // from the preset-params query.
                    if (mPublishStateListener != null) {
                        mPublishStateListener.onPublishStreamState(msg.arg1, mbNotifyPublishState);
                    }
                }

                if (mInnerCCEngineListener != null) {
                    // arg2 becomes the listener's second argument and the third is fixed at 0.
                    mInnerCCEngineListener.onEvent(msg.arg1, msg.arg2, 0, msg.obj);
                }
                break;
            case CC_EVENT_TYPE_ACCESS:
                if (mLiveCCListener != null) {
                    // obj is cast to String, so an access message must carry a String or null.
                    mLiveCCListener.onAccessEvent(msg.arg1, (String) msg.obj);
                }
                break;
            default:
                if (mInnerCCEngineListener != null) {
                    // Here what becomes the event code, with arg1 and arg2 following it.
                    mInnerCCEngineListener.onEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
                }
                break;
            }
        }
    }

    private class GetPresetParamsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String urlStr = "http://cgi.mlive.example/api/getmobilepresetparams";
            // Development mode swaps in the URL returned by HttpUtils.fixedIpUrl.
            if (mbDevMode) {
                urlStr = HttpUtils.fixedIpUrl("http://203.0.113.10:5566/api/getmobilepresetparams");
            }

            HttpUtils.httpGet(urlStr, new HttpRequestModel.Callback() {
                @Override
                public void callback(HttpResponseData data) {
                    // A missing response leaves both flags at their current values.
                    if (data == null || data.httpResult == null) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(data.httpResult);
                        if (json != null) {
                            // getInt throws JSONException when a key is absent or not numeric, and
                            // the catch then resets both flags to false; only a value of 1 turns a
                            // flag on.
                            int showDect = json.getInt("show_net_detection");
                            mbNotifyUploadTest = (showDect == 1);
                            int showSlow = json.getInt("show_net_slow");
                            mbNotifyPublishState = (showSlow == 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mbNotifyUploadTest = false;
                        mbNotifyPublishState = false;
                    }
                }

            });
            return null;
        }
    }

    private void stopCameraLiveStream() {
        if (mCameraRecorderCallback != null) {
            // Only the recorder callback hears of this, as onCdnDisconnected; the inner listener
            // is not told.
            mCameraRecorderCallback.onCdnDisconnected();
        }
    }

    public native void setMultiLiveFlag(int multiLiveFlag);

    public void queryPresetParams() {
        // An AsyncTask instance can run only once, so each query builds a new task; its result
        // arrives later, so the flags may still be false for early notices.
        new GetPresetParamsTask().execute();
    }

    public void sendInnerLiveEvent(int event_type, String str) {
        if (mInnerCCEngineListener != null) {
            // Uses the listener's two-argument onEvent form, with no numeric arguments.
            mInnerCCEngineListener.onEvent(event_type, str);
        }
    }

    private void queryAndSetNativeAudioParameter(Context context) {
        // Fixed values of 44100 Hz sample rate and 2048 samples per buffer, whatever the device.
        int sampleRate = 44100;
        int sampleBufSize = 2048;
        setAudioLiveParameter(sampleRate, sampleBufSize);
    }

    public native void setAudioLiveParameter(int osSampleRate, int osSamplesPerBuf);
}
