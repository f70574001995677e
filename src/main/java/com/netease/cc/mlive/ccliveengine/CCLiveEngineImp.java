/*
 * Runs a live-broadcast engine on a single Android Looper. handleMessage first offers each message
 * to the camera preview manager and the cover helper, then runs the matching engine method. init
 * builds the recorder, encoder manager, render-rect manager and cover helper, then requests the
 * video link. startLive sets the live item to START_LIVE and starts the recorder. The recorder's
 * onLiveCreated callback posts MSG_START_STREAM, and doStartStream then connects the camera
 * preview or the screen recorder to an encoder. Encoded frames return through onFrameNew and are
 * appended to the recorder, and the live item's state gates startLive, stopLive and doStartStream.
 */
package com.netease.cc.mlive.ccliveengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEvent;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.MLiveCCPublishStreamStateListener;
import com.netease.cc.mlive.RenderRect;
import com.netease.cc.mlive.camera.CameraMode;
import com.netease.cc.mlive.camera.CameraPreviewMgr;
import com.netease.cc.mlive.cover.CoverHelper;
import com.netease.cc.mlive.cover.CoverInterface;
import com.netease.cc.mlive.encoder.EncoderMgr;
import com.netease.cc.mlive.encoder.TextureEncoderListener;
import com.netease.cc.mlive.model.BitrateConfig;
import com.netease.cc.mlive.model.UserFramePacket;
import com.netease.cc.mlive.render.RenderRectMgr;
import com.netease.cc.mlive.screenrecorder.ScreenRecorderMgr;
import com.netease.cc.mlive.screenrecorder.VideoHardEncoder;
import com.netease.cc.mlive.stream.CameraRecorder;
import com.netease.cc.mlive.stream.CameraRecorderCallback;
import com.netease.cc.mlive.utils.CCLiveSDkUtils;
import com.netease.cc.mlive.utils.CCLiveUtils;
import com.netease.cc.mlive.utils.Constants;
import com.netease.cc.mlive.utils.GameSdkLog;
import com.netease.cc.mlive.utils.HttpRequestMgr;
import com.netease.cc.mlive.utils.LogUtil;
import com.netease.cc.mlive.utils.SwitcherConfig;
import com.netease.cc.mlive.utils.UserConfig;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

/**
 * The engine is also the recorder callback, the encoder listener and the inner event listener, so
 * initCameraRecorder and initEncoderMgr pass this in more than one role.
 */
public class CCLiveEngineImp extends Handler implements CameraRecorderCallback, CCLiveEngineInterface, TextureEncoderListener, InnerCCEngineListener {
    /**
     * @note 用于log 打印
     */
    private final static String TAG = "CCVideo_EMGINE";

    /**
     * @note sdk上下文
     */
    private static Context sContext;

    /**
     * Returns the context set by the most recently constructed engine; release() sets it to null,
     * so callers get null afterwards.
     */
    public static Context getContext() {
        return sContext;
    }
    /**
     * @note 是否在前台标志
     */
    private boolean bInForeground = true;

    /**
     * @note 推流实例
     */
    private CameraRecorder recorder = null;
    /**
     * @note 编码管理实例
     */
    private EncoderMgr mEncoderMgr = null;
    /**
     * @note 视频录屏编码器实例
     */
    private VideoHardEncoder mVideoHardEncoder = null;

    /**
     * @note 视频预览实例
     */
    private CameraPreviewMgr mPreviewMgr = null;

    /**
     * @note 视频录屏实例
     */
    private ScreenRecorderMgr mScreenRecorderMgr = null;

    /**
     * 直播封面上传帮助类
     */
    private CoverHelper mCoverHelper = null;

    /**
     * @note 事件监听器,用于将事件上报给java层
     */
    private LiveEventListener mLiveCCListener = null;

    /**
     * @note 当前是否在推流
     */
    private boolean mIsStream = false;

    /**
     * @note 直播item，包含livemode,userconfig，liveconfig
     */
    private LiveItem mLiveItem = null;

    /**
     * @note rtmp闭环渲染矩形
     */
    private RenderRect mRtmpBridgeRenderRect = new RenderRect.Builder().withType(RenderRect.RECT_TYPE_RTMP_BRIDGE).build();

    /**
     * @note 渲染矩形管理实例
     */
    private RenderRectMgr mRenderRectMgr = null;

    /**
     * @note GLContext
     */
    private EGLContext mSharedContext = null;

    /**
     * @note 用户自定义帧
     */
    private Vector<UserFramePacket> userFramePackets = new Vector<UserFramePacket>();

    /**
     * @note 视频丢帧状态
     */
    private int dropCnt = 0;
    /**
     * Number of frames dropped by checkDropFrame since the last drop log line; it is reset after
     * each log line and by onLiveCreated.
     */
    private int dropFrameNum = 0;
    /**
     * Time in ms of the last drop log line; it starts at 0, so the first dropped frame is logged
     * at once.
     */
    private long dropFrameStatTime = 0;

    /**
     * Instance context used by init, the switcher lookups and getFileRootDir; release() clears it,
     * after which getFileRootDir returns an empty string.
     */
    private Context mContext;

    /**
     * @note 构造函数
     * @param context Android上下文
     * @param looper  engine消息队列
     */
    public CCLiveEngineImp(Context context, Looper looper) {
        // Binds this handler to the given looper, so handleMessage and every post() run on that
        // looper's thread.
        super(looper);
        sContext = context;
        mContext = context;
        // The field starts as null, so a new LiveItem is always created here; init, startLive and
        // the preview manager all work on this one object.
        if (mLiveItem == null) {
            mLiveItem = new LiveItem();
        }
    }

    /**
     * @note 构造函数
     * @param context    Android上下文
     * @param looper     engine消息队列
     * @param glSurfaceView 录屏不必须，预览必须
     */
    public CCLiveEngineImp(Context context, Looper looper, GLSurfaceView glSurfaceView) {
        this(context, looper);

        // Without a GLSurfaceView no preview manager is created, so camera mode then fails
        // checkLiveState with -1.
        if (glSurfaceView != null) {
            initCameraPreview(glSurfaceView);
        }

    }

    /**
     * 初始化直播
     * @param mode
     * @param urlType
     */

    private void init(final CCLiveConstants.CAPTURE_MODE mode, CCLiveConstants.URL_TYPE urlType) {

        // urlType is read later by accessVideoLink at the end of this method and by startLive to
        // choose how the recorder starts.
        mLiveItem.liveMode = mode;
        mLiveItem.urlType = urlType;

        CCMLGlobal.init(mContext);
        HttpRequestMgr.Start();

        // Writing the log to a file is enabled only when the switch value equals 1; any other
        // value disables it.
        int logStatusEnable = SwitcherConfig.getSwitcherValueInt(mContext, Constants.SWITCHER_KEY_LOG_2_FILE);

        LogUtil.enableLog2File(logStatusEnable == 1);
        SwitcherConfig.getSwitcherConfig();
        BitrateConfig.getBitrateConfig();
        // The manager receives the main stream rect of the current live config. It must exist
        // before initScreenRecorder, which hands it to ScreenRecorderMgr.
        mRenderRectMgr = new RenderRectMgr(mLiveItem.liveConfig.getMainStreamRenderRect());
        // The recorder is created here, before accessVideoLink uses it below; many public setters
        // call it without a null check, so they need init to have run.
        initCameraRecorder();
        initEncoderMgr();
        mCoverHelper = new CoverHelper(this);

        // Screen mode creates a screen recorder manager. Any other mode initialises the preview
        // manager, which exists only if the constructor received a GLSurfaceView.
        if (mode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE) {
            initScreenRecorder();
        } else if (mPreviewMgr != null) {
            mPreviewMgr.init();
        }

        // The video link is requested last, once the recorder and every manager exist; release()
        // exits it before the recorder is released.
        accessVideoLink();
    }

    /**
     * 页面activity生命周期函数，onResume
     */
    @Override
    public void onResume() {
        bInForeground = true;
        // Only the camera preview has resume work; an engine built without a GLSurfaceView has no
        // preview manager.
        if (mPreviewMgr != null) {
            mPreviewMgr.onResume();
        }
    }

    /**
     * 页面activity生命周期函数，onPause
     */
    @Override
    public void onPause() {

        bInForeground = false;
        // Going to the background always stops the recorder, whether or not a live is running.
        // There is none after release().
        if (recorder != null) {
            recorder.stop();
        }

        if (mPreviewMgr != null) {
            mPreviewMgr.onPause();
        }
    }

    /**
     *  获取用户信息
     * @return
     */
    @Override
    public UserConfig getUserConfig() {
        // Returns null once release() has cleared the live item.
        return mLiveItem != null ? mLiveItem.userConfig : null;
    }

    /**
     * 释放底层
     */
    @Override
    public void release() {
        // Stopping first lets stopLive detach the sources and stop the recorder while every
        // manager still exists; the RELEASE state then makes a later stopLive a logged no-op.
        if (mLiveItem.liveState == LiveItem.LIVE_STATE.START_LIVE) {
            stopLive();
        }
        mLiveItem.liveState = LiveItem.LIVE_STATE.RELEASE;

        // Pending user frames are discarded before the queue reference itself is dropped.
        clearUserFrame();
        if (userFramePackets != null) {
            userFramePackets = null;
        }

        // The frame listener is detached before the preview is released, so the preview no longer
        // feeds the encoder manager that is released just below.
        if (mPreviewMgr != null) {
            mPreviewMgr.setFrameListener(null);
            mPreviewMgr.release();
            mPreviewMgr = null;
        }

        if (mScreenRecorderMgr != null) {
            mScreenRecorderMgr.release();
            mScreenRecorderMgr = null;
        }

        // The encoder manager is released after both frame sources are gone, so no source still
        // points at it as a listener.
        if (mEncoderMgr != null) {
            // The preview's queued stopEncode finds its frame listener already cleared, so the
            // camera encoder is stopped here.
            mEncoderMgr.release();
            mEncoderMgr = null;
        }

        if (mVideoHardEncoder != null) {
            mVideoHardEncoder = null;
        }

        // exitVideoLink runs first because it calls into the recorder, which is released and set
        // to null right after.
        if (recorder != null) {
            exitVideoLink();
            recorder.releaseRecorder();
            recorder = null;
        }
        if (mCoverHelper != null) {
            mCoverHelper.release();
            mCoverHelper = null;
        }
        mLiveCCListener = null;
        // The static context is cleared too, so getContext() returns null after release.
        sContext = null;
        mContext = null;
        // The process-wide helpers that init started are shut down only after the engine's own
        // objects are released.
        BitrateConfig.release();

        CCMLGlobal.uninit();
        HttpRequestMgr.Release();

        // After this the live item is null, which startLive and stopLive detect and reject with a
        // log line.
        if (mLiveItem != null)
        {
            mLiveItem.liveConfig=null;
            mLiveItem.context=null;
            mLiveItem=null;
        }
    }

    /**
     * 设置直播声音
     * @param mute  是否静音
     */
    @Override
    public void muteAudio(boolean mute) {
        // Delegates to the recorder; like the other recorder setters, it needs a call made between
        // init and release.
        recorder.muteAudio(mute);
    }

    /**
     *
     * @param mode
     * @note 设置直播相关模式
     */
    @Override
    public void setLiveMode(CCLiveConstants.CAPTURE_MODE mode) {
        // Only the stored mode changes; the managers created in init for the earlier mode stay as
        // they are. doStartStream, stopLive, savePicture and checkLiveState read the new value.
        mLiveItem.liveMode = mode;
    }

    /**
     * @note 重新设置直播title
     * @param    title 直播title
     */
    @Override
    public void resetLiveTitle(String title) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the recorder.
        if (!TextUtils.isEmpty(title)) {
            recorder.resetLiveTitle(title);
        }
    }

    /**
     * @note 设置用户信息
     * @param    jObj usernfo json
     */
    @Override
    public void setUserInfo(JSONObject jObj) {
        try {
            if (recorder != null && jObj != null && mLiveItem != null) {
                // A missing id reads as 0, and 0 never overwrites the stored value. For example,
                // {uid: 5} sets uid 5 and leaves eid and ccid as they were.
                int uid = jObj.optInt(CCLiveConstants.USER_INFO_KEY_UID, 0);
                int eid = jObj.optInt(CCLiveConstants.USER_INFO_KEY_EID, 0);
                int ccid = jObj.optInt(CCLiveConstants.USER_INFO_KEY_CCID, 0);
                UserConfig cfig = mLiveItem.userConfig;
                if (cfig != null) {
                    if (uid != 0) {
                        cfig.setUid(uid);
                    }
                    if (eid != 0) {
                        cfig.setEid(eid);
                    }
                    if (ccid != 0) {
                        cfig.setCCid(ccid);
                    }
                }
                // The whole JSON object, including keys not read above, goes to the recorder as a
                // string, even when the user config is null.
                recorder.setUserInfoByJson(jObj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @note 设置CClivelistener
     * @param listener    CClivelistener
     */
    @Override
    public void setMLiveCCListener(LiveEventListener listener) {
        // The listener is kept here for onEvent and is also handed to the recorder.
        mLiveCCListener = listener;
        recorder.setMLiveCCListener(listener);
    }

    /**
     * 请求链路
     */
    private void accessVideoLink() {
        // Passes the URL type's numeric value; init must already have set urlType and created the
        // recorder.
        recorder.accessVideoLink(mLiveItem.urlType.getValue());
    }

    /**
     * 退出链路
     */

    private void exitVideoLink() {
        recorder.exitVideoLink();
    }

    /**
     * @note 开启直播
     * @param liveConfig    直播配置
     */
    @Override
    public void startLive(LiveConfig liveConfig) {

        // After release() there is no live item, and nothing may start.
        if (mLiveItem == null || mLiveItem.liveState != LiveItem.LIVE_STATE.STOP_LIVE) {
            LogUtil.LOGF(TAG, "[ERROR] start live for live state error(" + (mLiveItem != null ? mLiveItem.liveState : null) + ")");
            return;
        }
        // The state moves to START_LIVE before the config is checked. doStartStream requires this
        // state when MSG_START_STREAM arrives from onLiveCreated. While the state is START_LIVE, a
        // repeated startLive call is rejected by the check above.
        mLiveItem.liveState = LiveItem.LIVE_STATE.START_LIVE;
        // The rest of startLive runs with the state already at START_LIVE, so a failure in any
        // later step leaves that state unless the code resets it.
        LogUtil.LOGF(TAG, "startLive ...");
        if (mLiveItem == null) {
            mLiveItem = new LiveItem();
        }
        // The context goes on the live item because the screen-info lookup below reads it from
        // there.
        mLiveItem.context = mContext;
        // The given settings are copied into the live item's existing config rather than replacing
        // it. restart() reaches this line with null, leaving a null argument to LiveConfig.copy.
        mLiveItem.liveConfig.copy(liveConfig);

        // Screen mode first fills in the real screen info, then sets the main rect's input size
        // from the config's input width and height.
        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE) {
            CCLiveSDkUtils.getRealScreenInfo(mLiveItem.context, mLiveItem);
            mLiveItem.liveConfig.getMainStreamRenderRect().setInputSize(mLiveItem.liveConfig.getInputWidth(), mLiveItem.liveConfig.getInputHeight());
        }

        // The resolution is adjusted after the screen-size step, so any input size set above is
        // already in place.
        CCLiveSDkUtils.adjustVideoResolution(mLiveItem);

        LiveConfig config = mLiveItem.liveConfig;
        LogUtil.LOGF(TAG, "start live :" + mLiveItem.toString());

        // A nonzero result from checkLiveState is reported as LIVE_EVENT_START_LIVE_ERROR, with
        // the error code in arg1. The recorder is not started in that case, and the state goes
        // back to STOP_LIVE.
        int ret = checkLiveState();
        if (ret != 0) {
            mLiveItem.liveState = LiveItem.LIVE_STATE.STOP_LIVE;
            onEvent(LiveEvent.LIVE_EVENT_START_LIVE_ERROR, ret, 0, null);
            return;
        }

        // The bitrate config is fetched again just before the recorder starts, as well as once in
        // init.
        BitrateConfig.getBitrateConfig();

        // A CC URL starts the recorder with no arguments. PUSHURL passes the push URL, size, fps
        // and vbr from the adjusted config. Any other type starts nothing, and the state stays
        // START_LIVE.
        if (mLiveItem.urlType == CCLiveConstants.URL_TYPE.CC) {
            recorder.start();
        } else if (mLiveItem.urlType == CCLiveConstants.URL_TYPE.PUSHURL) {
            recorder.start(config.getPushUrl(), config.getVideoWidth(), config.getVideoHeight(), config.getFps(), config.getVbr());
        }

        try {
            // The log record carries the ccid (0 when there is no user config) and the live item;
            // a JSON failure is only printed and does not undo the start.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ccid", getUserInfo() != null ? getUserInfo().mCCid : 0);
            jsonObject.put("type", "[new_cc_live]");
            jsonObject.put("event", "req start live " + mLiveItem.toString());
            GameSdkLog.sendLog(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @note 停止直播
     */
    @Override
    public void stopLive() {
        // Only a live in START_LIVE can be stopped; a second stopLive, or one made after release,
        // only logs.
        if (mLiveItem == null || mLiveItem.liveState != LiveItem.LIVE_STATE.START_LIVE) {
            LogUtil.LOGF(TAG, "[ERROR] stop live for live state error(" + (mLiveItem != null ? mLiveItem.liveState : null) + ")");
            return;
        }
        // The state becomes STOP_LIVE before anything is stopped, so a doStartStream still queued
        // from onLiveCreated returns without starting a source.
        mLiveItem.liveState = LiveItem.LIVE_STATE.STOP_LIVE;

        LogUtil.LOGF(TAG, "stopLive ...");

        // User frames queued for this stream are discarded so that they are not attached to the
        // next one.
        clearUserFrame();
        //发送停止消息
        if (null != mScreenRecorderMgr && mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE) {
            mScreenRecorderMgr.stopLive();
        } else if (null != mPreviewMgr && mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE) {
            mPreviewMgr.stopLive();
        }
        // The recorder is stopped in every mode, even when no source manager matched above.
        recorder.stop();

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ccid", getUserInfo() != null ? getUserInfo().mCCid : 0);
            jsonObject.put("type", "[new_cc_live]");
            jsonObject.put("event", "req stop live");
            GameSdkLog.sendLog(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启视频流
     * @param width
     * @param height
     */
    public void doStartStream(int width, int height) {
        // Runs only while START_LIVE, so a stopLive between onLiveCreated and this message cancels
        // the source start.
        if (mLiveItem.liveState != LiveItem.LIVE_STATE.START_LIVE) {
            Log.e(TAG, "[ERROR] doStartStream for live state error(" + mLiveItem.liveState + ")");
            return;
        }

        // Without an encoder manager, either before init or after release, no source is connected.
        if (mEncoderMgr == null) {
            return;
        }

        // The chosen source gets the encoder as its frame listener and the other source is
        // detached, so one source at a time feeds encoding. Width and height are not used in
        // camera mode.
        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE && mPreviewMgr != null) {
            mPreviewMgr.setFrameListener(mEncoderMgr);
            if (mScreenRecorderMgr != null) {
                mScreenRecorderMgr.setFrameListener(null);
            }
            mPreviewMgr.startLive();

        } else if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE && mScreenRecorderMgr != null) {
            if (mPreviewMgr != null) {
                mPreviewMgr.setFrameListener(null);
            }
            // Screen mode takes its capture size from the created stream size before it picks an
            // encoder and starts.
            mScreenRecorderMgr.setVideoSize(width, height);
            setScreenRecorderFrameListener();
            mScreenRecorderMgr.startLive(mLiveItem);
        }
    }

    /**
     *    当前是否在 推流
     * @return
     */
    @Override
    public boolean isLiveStreaming() {
        // Asks the recorder directly, unlike isStream(), which returns the flag kept from inner
        // events.
        return recorder.isLiveStreaming();
    }

    /**
     * 获取预览尺寸
     * @param previewSize
     */
    @Override
    public void getPreviewImageSize(Rect previewSize) {
        // Without a preview, or before it has a size, the rect is left untouched. Otherwise it
        // becomes (0,0) to (first entry, second entry); a size of {1280, 720} gives right 1280 and
        // bottom 720.
        if (mPreviewMgr != null && mPreviewMgr.getPreviewSize() != null) {
            int[] preSize = mPreviewMgr.getPreviewSize();
            previewSize.left = 0;
            previewSize.top = 0;
            previewSize.right = preSize[0];
            previewSize.bottom = preSize[1];
        }
    }


    /**
     * @note 设置开发环境标志,该模式下CC角标将不显示
     * @param dev    是否是开发者模式
     */
    @Override
    public void setDevMode(boolean dev) {
        // Nothing changes without a live item or user config; otherwise the flag goes to the user
        // config, the recorder and the global Constants.
        UserConfig userConfig = mLiveItem != null ? mLiveItem.userConfig : null;
        if (userConfig != null) {
            userConfig.setDevMode(dev);
            recorder.setDevelopMode(dev);
            Constants.setDevMode(dev);
        }
    }

    /**
     * @note 开启日志
     * @param enable    是否开启
     */
    @Override
    public void enableLog(boolean enable) {
        // Ignored before init or after release, when there is no recorder.
        if (recorder != null) {
            recorder.enableLog(enable);
        }
    }

    /**
     * @note 开启上行测速
     * @param   testCount 测速参数
     */
    @Override
    public void uploadTest(int testCount) {
        recorder.uploadTest(testCount);
    }

    /**
     * @note 设置视频旋转方向
     * @param    degress 角度
     */
    @Override
    public void setLiveOrientation(int degress) {
        // The degrees are stored in the config, where initCameraRecorder reads them if it runs
        // later. They also go to the preview if one exists, and always to the recorder.
        LiveConfig liveConfig = mLiveItem != null ? mLiveItem.liveConfig : null;

        if (liveConfig != null) {
            liveConfig.setOrientation(degress);
        }

        if (mPreviewMgr != null) {
            mPreviewMgr.setLiveOrientation(degress);
        }

        recorder.setLiveOrientation(degress);
    }

    /**
     * @note 设置视频流的质量。采集前设置
     * @param    quality    视频质量
     */
    @Override
    public void setVideoQuality(int quality) {
        recorder.setVideoQuality(quality);
    }

    /**
     * @note 设置视频帧率 采集前设置
     * @param    fps 帧率
     */
    @Override
    public void setVideoFrameRate(int fps) {
        recorder.setVideoFrameRate(fps);
    }

    /**
     * @note 设置视频目标码率 采集前设置
     * @param    vbr 码率(kbps)
     */
    @Override
    public void setVideoBitRate(int vbr) {
        recorder.setVideoBitRate(vbr);
    }

    /**
     * @note 获取当前上行速率
     * @return int   上行速率
     */
    @Override
    public int getUploadSpeed() {
        return recorder.getUploadSpeed();
    }

    /**
     * @note 获取当前上行延迟
     * @return int   上行延迟
     */
    @Override
    public int getUploadLatency() {
        return recorder.getUploadLatency();
    }

    /**
     * @note 获取当前支持的视频码率范围
     */
    public int[] getVbrList() {
        // A new array is built on each call, so changing the result does not affect later calls.
        int[] vbrList = {200, 400, 600, 800, 1000, 1200, 1500, 2000};
        return vbrList;
    }

    public int[] getGameLiveVbrList() {
        // The game-live rates are listed in descending order, unlike the ascending list above.
        int[] vbrList = {3000, 2500, 2000, 1500, 1200, 1000};
        return vbrList;
    }

    /**
     * @note 获取当前支持的视频帧率范围
     */
    public int[] getFpsList() {
        // Also a new array on each call.
        int[] fpsList = {15, 18, 20, 24};
        return fpsList;
    }

    /**
     * @note 设置视频缩放因子
     */
    @Override
    public void setZoomInScale(float scale) {
        // A scale outside [0, 1], or one given without a preview, is ignored. The cast truncates
        // the scale to a whole percent (0.456 becomes 45), and that same value goes to the preview
        // and the encoder.
        if ((scale >= 0) && (scale <= 1f) && (mPreviewMgr != null)) {
            int zoomScale = (int) (scale * 100);
            mPreviewMgr.setZoomInScale(zoomScale);
            mEncoderMgr.setZoomInScale(zoomScale);
        }
    }

    /**
     * @note 内部重启Stream，2秒后重新开播
     */
    @Override
    public int restart() {
        LogUtil.LOGF("do restart");
        stopLive();
        // stopLive() runs first so the state becomes STOP_LIVE, which is the only state startLive
        // accepts. MSG_START_LIVE is sent with no obj, so its case calls startLive with a null
        // LiveConfig.
        sendEmptyMessageDelayed(MSG_START_LIVE, 2000L);

        // Always returns 0; the restart itself happens later on the looper.
        return 0;
    }

    /**
     * @note 保存图片
     */
    @Override
    public void savePicture() {
        // The snapshot comes from the source that matches the current mode; nothing happens if
        // that manager is absent.
        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE && mPreviewMgr != null) {
            mPreviewMgr.savePicture();
        } else if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE && mScreenRecorderMgr != null) {
            mScreenRecorderMgr.savePicture();
        }
    }

    /**
     * @note 设置水印
     */
    @Override
    public void setWaterMark(Bitmap bmWaterMark, int x, int y, short alignParentType, String name, boolean bShow) {
        // Only the bitmap, position and alignment reach the encoder; the name and show flag are
        // accepted but not passed on.
        mEncoderMgr.setWaterMark(bmWaterMark, x, y, alignParentType);
    }

    /**
     * @note 隐私模式，录屏时停止采集画面并静音
     */
    @Override
    public void enablePrivacyMode(boolean enable) {
        // Acts only in screen mode: enabling stops screen capture and mutes audio, and disabling
        // resumes capture and unmutes. Camera mode ignores the call.
        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE) {
            enableCaptureScreen(!enable);
            muteAudio(enable);
        }
    }

    /**
     * @note 设置隐私模式下显示的图片
     */
    @Override
    public void setPrivacyBitmap(Bitmap bitmap) {
        // Ignored outside screen mode or when there is no screen recorder.
        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE && mScreenRecorderMgr != null) {
            mScreenRecorderMgr.setPrivacyBitmap(bitmap);
        }
    }

    @Override
    public void setPublishStateListener(MLiveCCPublishStreamStateListener listener) {
        recorder.setPublishStateListener(listener);
    }

    @Override
    public void queryPresetParams() {
        recorder.queryPresetParams();
    }

    /**
     * @note 获取美颜默认参数
     */
    @Override
    public float[] getSkinDefaultParameter() {
        // Returns null when there is no preview manager, as in an engine built without a
        // GLSurfaceView.
        return mPreviewMgr != null ? mPreviewMgr.getBeautyDefaultParam() : null;
    }

    /**
     * @note 获取推流分辨率
     */
    @Override
    public void getStreamResolution(Rect rect) {
        if (rect != null) {
            rect.left = 0;
            rect.top = 0;
            // The values come from the config, which updateVideoConfig overwrites once the live is
            // created.
            rect.right = mLiveItem.liveConfig.getVideoWidth();
            rect.bottom = mLiveItem.liveConfig.getVideoHeight();
        }
    }

    /**
     * @note 获取推流目标帧率
     */
    @Override
    public int getStreamFps() {
        return mLiveItem.liveConfig.getFps();
    }

    /**
     * @note 获取推流目标vbr
     */
    @Override
    public int getStreamVbr() {
        return mLiveItem.liveConfig.getVbr();
    }

    /**
     * @note 设置混音标志
     * @param flag    混音标志
     */
    public void setMultiLiveFlag(int flag) {
        recorder.setMultiLiveFlag(flag);
    }

    /**
     * @note 设置制定视频大小(主要用于屏幕直播场景) 必须在采集前设置
     * @param width   宽
     * @param height  高
     */
    @Override
    public void setVideoSize(int width, int height) {

        // Width and height are rounded down to a multiple of the switch value, which defaults to 4
        // when the switch is zero or negative. For example, 1082x721 with a multiple of 4 becomes
        // 1080x720, and sizes of 0 or less pass unchanged.
        int multiple = SwitcherConfig.getSwitcherValueInt(mContext, Constants.SWITCHER_KEY_ENCODER_MULTIPLE);
        LogUtil.LOGI(TAG, "SWITCHER_KEY_ENCODER_MULTIPLE:" + multiple);
        if (multiple <= 0) {
            multiple = 4;
        }
        int videoWidth = width;
        int videoHeight = height;
        if ((videoWidth > 0) && (videoWidth % multiple) != 0) {
            videoWidth -= (videoWidth % multiple);
        }
        if ((videoHeight > 0) && (videoHeight % multiple) != 0) {
            videoHeight -= (videoHeight % multiple);
        }
        // Only the recorder receives the rounded size; the live config is not changed here.
        recorder.setVideoSize(videoWidth, videoHeight);
    }

    /**
     * @note 通知sdk主播进入新的游戏房间
     * @param nGameType 游戏id
     */
    @Override
    public void resetGameType(int nGameType) {
        // Game ids of zero or less are ignored.
        if (nGameType <= 0)
            return;
        if (recorder != null) {
            recorder.resetGameType(nGameType);
            // This switch has no case for MSG_UPDATE_COVER. The message only reaches the helpers that are
            // offered every message before the switch.
            obtainMessage(CoverInterface.MSG_UPDATE_COVER).sendToTarget();
        }
    }

    /**
     * @note 设置前置上行镜像
     * @param isFrontUploadMirror  前置上行是否镜像
     */
    @Override
    public void setFrontUploadMirror(boolean isFrontUploadMirror) {
        if (mPreviewMgr != null) {
            mPreviewMgr.setFrontStreamMirror(isFrontUploadMirror);
        }
    }

    /**
     * @note 初始化推流对象
     */
    private void initCameraRecorder() {
        // The engine is passed in both callback positions. The orientation already in the config
        // is applied, so a setLiveOrientation made before init is kept.
        recorder = new CameraRecorder(mContext, this, this);
        if (mLiveItem != null && mLiveItem.liveConfig != null) {
            recorder.setLiveOrientation(mLiveItem.liveConfig.getOrientation());
        }
    }

    /**
     * @note 初始化编码管理器
     */
    private void initEncoderMgr() {
        // The encoder manager reports back to this engine, which receives encoded frames in
        // onFrameNew.
        mEncoderMgr = new EncoderMgr(this, this);
    }

    /**
     * @note 初始化cameraPreviewMgr
     */
    private void initCameraPreview(GLSurfaceView glSurfaceView) {
        // Called from the constructor, before init. The preview receives the same LiveItem object
        // that the engine holds.
        mPreviewMgr = new CameraPreviewMgr(mContext, mLiveItem, glSurfaceView, this);
    }

    /**
     * @note 初始化screenRecorderMgr
     */
    private void initScreenRecorder() {
        // Created at most once; a repeated init keeps the existing manager.
        if (null == mScreenRecorderMgr) {
            mScreenRecorderMgr = new ScreenRecorderMgr(this, mRenderRectMgr);
        }
    }

    /**
     * @note 更新当前直播视频配置
     * @param fps 直播帧率
     * @param vbr 直播码率
     * @param width 宽
     * @param height 高
     */
    private void updateVideoConfig(int fps, int vbr, int width, int height) {
        LiveConfig liveConfig = mLiveItem != null ? mLiveItem.liveConfig : null;
        if (liveConfig != null) {
            LogUtil.LOGI(TAG, "LiveCreated: width:" + width + " height:" + height + " fps:" + fps + " vbr:" + vbr);
            // A nonzero size replaces the video size and the main rect's size. If either side is
            // 0, the video size falls back to the input size; for example, 0x720 takes the input
            // width and height. Fps and vbr are stored as given.
            if ((width != 0) && (height != 0)) {
                liveConfig.setVideoSize(width, height);
                liveConfig.getMainStreamRenderRect().setVideoSize(width, height);
            } else {
                liveConfig.setVideoSize(liveConfig.getInputWidth(), liveConfig.getInputHeight());
            }
            liveConfig.setFps(fps);
            liveConfig.setVbr(vbr);
        }
    }


    /**
     * @return CAPTURE_MODE
     * @note 获取直播类型
     */
    @Override
    public CCLiveConstants.CAPTURE_MODE getLiveMode() {
        return mLiveItem.liveMode;
    }

    /**
     * @return boolean
     * @note 返回当前是否推流中
     */
    @Override
    public boolean isStream() {
        // Returns the flag set through MSG_UPDATE_STREAM_STATE, so it changes one looper message
        // after the inner event.
        return mIsStream;
    }

    /**
     * @note 返回直播工作目录
     */
    @Override
    public String getFileRootDir() {
        // Returns an empty string after release, when the context has been cleared.
        return mContext != null ? mContext.getFilesDir().getAbsolutePath() : "";
    }

    /**
     * @note 返回封面帮助类数据
     */
    @Override
    public CoverHelper getCoverHelper() {
        return mCoverHelper;
    }

    @Override
    public void onLiveCreated(int fps, int bitRate, int width, int height) {

        // The render-rect manager gets the created size as reported, even when a side is 0, before
        // the config is updated.
        if (null != mRenderRectMgr) {
            mRenderRectMgr.setVideoSize(width, height);
        }
        updateVideoConfig(fps, bitRate, width, height);
        // Width and height go to doStartStream through MSG_START_STREAM, so the source is started on
        // the engine looper with the size the stream was created with.
        obtainMessage(MSG_START_STREAM, width, height, null).sendToTarget();
        // Only the drop count is reset for the new stream; dropCnt and the time of the last drop
        // log carry over.
        dropFrameNum = 0;
    }

    @Override
    public void onCdnDisconnected() {
        LogUtil.LOGE(TAG, "java onCdnDisconnected");
        // Posted, so the screen source is stopped on the engine looper. Camera mode and the
        // recorder are left as they are, and the live state stays START_LIVE.
        post(new Runnable() {
            @Override
            public void run() {
                if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE) {
                    mScreenRecorderMgr.stopLive();
                }
            }
        });
    }

    @Override
    public void onMedaDataError() {
        LogUtil.LOGE(TAG, "java onMedaDataError");
        // Routes through MSG_MEDIACODEC_ERROR so that the restart sequence begins on the engine
        // looper.
        sendEmptyMessage(MSG_MEDIACODEC_ERROR);
    }

    @Override
    public void onVideoFrameTimeout() {
        LogUtil.LOGF(TAG, "java onVideoFrameTimeout()");
        // Calls stopLive directly on the calling thread rather than through the looper.
        stopLive();
    }

    @Override
    public void onAnchorRestart() {
        LogUtil.LOGF(TAG, "onAnchorRestart req restart");
        // Unlike MSG_ANCHOR_RESTART, which only stops, MSG_RESTART stops the live and starts it
        // again after 2000 ms.
        sendEmptyMessage(MSG_RESTART);
    }

    private void onMediaCodecError() {
        LogUtil.LOGF(TAG, "onMediaCodecError() restart 1s later");
        // A codec error restarts the stream in stages. MSG_MEDIACODEC_ERROR arrives here,
        // MSG_RESTART follows 1000 ms later and calls restart(), and restart posts MSG_START_LIVE
        // after another 2000 ms.
        // The stream therefore comes back about 3 s after the error.
        this.sendEmptyMessageDelayed(MSG_RESTART, 1000L);
    }

    /**
     * 禁屏
     * @param enable
     */

    @Override
    public void enableCaptureScreen(boolean enable) {

        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE && mScreenRecorderMgr != null) {
            mScreenRecorderMgr.enableCaptureScreen(enable);
        }
    }

    /**
     * @note 设置android平台录屏编码器
     */
    private void setScreenRecorderFrameListener() {
        // A CPU model found in the switcher's special list gets a VideoHardEncoder, created once
        // and then reused. Any other CPU, or a null list, uses the EncoderMgr.
        String cpuName = CCLiveUtils.getCPUModel();
        LogUtil.LOGI("CPU " + cpuName);
        List<String> list = SwitcherConfig.getScreenSpecialAbis(mContext);
        boolean isExtraCPU = list != null && list.contains(cpuName);

        if (isExtraCPU) {
            if (mVideoHardEncoder == null) {
                mVideoHardEncoder = new VideoHardEncoder(this, this);
            }
            mScreenRecorderMgr.setFrameListener(mVideoHardEncoder);
            LogUtil.LOGE("Extra CPU: " + cpuName);

        } else {
            mScreenRecorderMgr.setFrameListener(mEncoderMgr);
        }
    }

    private void onBackgroundTimeout() {

        LogUtil.LOGE(TAG, "onBackgroundTimeout");
        stopLive();
    }

    @Override
    public void sendUserFrame(String content) {
        if (recorder != null) {
            // The content is encoded with the platform default charset (UTF-8 on Android) and
            // queued. It is sent after the next encoded frame whose addExt is not -1, and it is
            // dropped when there is no recorder.
            byte[] data = content.getBytes();
            UserFramePacket packet = new UserFramePacket(data, data.length);
            userFramePackets.add(packet);
        }
    }

    private void checkSendUserFrame() {
        // Each packet is stamped with milliseconds since audio start; for example, a clock of
        // 10500 with an audio start of 10000 gives 500. The queue is emptied afterwards.
        for (UserFramePacket packet : userFramePackets) {
            recorder.addUserFrame(packet.data, packet.size, System.currentTimeMillis() - getAudioStartTime());
        }
        userFramePackets.clear();
    }

    private void clearUserFrame() {
        // The null check is needed because release() sets the queue to null.
        if (userFramePackets != null) {
            userFramePackets.clear();
        }
    }

    @Override
    public void handleMessage(Message msg) {

        // Every message, whatever its code, goes to the preview manager and the cover helper
        // before the switch.
        if (mPreviewMgr != null) {
            mPreviewMgr.handleMessage(msg);
        }

        if (mCoverHelper != null) {
            mCoverHelper.handleMessage(msg);
        }

        switch (msg.what) {
            case MSG_INIT: {
                // MSG_INIT carries [capture mode, URL type] in an Object array; without it, init
                // is skipped.
                if (msg.obj != null) {
                    Object[] params = (Object[]) msg.obj;
                    CCLiveConstants.CAPTURE_MODE liveType = (CCLiveConstants.CAPTURE_MODE) params[0];
                    CCLiveConstants.URL_TYPE urlType= (CCLiveConstants.URL_TYPE) params[1];
                    init(liveType,urlType);
                }
            }
            break;

            case MSG_RELEASE: {
                release();
            }
            break;

            case MSG_RESUME:
                onResume();
                break;

            case MSG_PAUSE:
                onPause();
                break;

            case MSG_SET_ZOOMIN_SCALE:
                // obj must hold a Float, because it is unboxed for the float parameter.
                setZoomInScale((Float) msg.obj);
                break;

            case MSG_SET_LIVE_MODE:
                setLiveMode((CCLiveConstants.CAPTURE_MODE) msg.obj);
                break;

            case MSG_SET_GAME_TYPE:
                // obj must hold an Integer, because it is unboxed for the int parameter.
                resetGameType((Integer) msg.obj);
                break;

            case MSG_SEND_USER_FRAME:
                sendUserFrame((String) msg.obj);
                break;

            case MSG_ENABLE_CAPTURE_SCREEN:
                enableCaptureScreen((Boolean) msg.obj);
                break;

            case MSG_START_RTMP_BRIDGE:
                startRtmpBridge();
                break;

            case MSG_STOP_RTMP_BRIDGE:
                stopRtmpBridge();
                break;

            case MSG_ADD_RENDER_RECT:
                addRenderRect((RenderRect) msg.obj);
                break;

            case MSG_REMOVE_RENDER_RECT: {
                removeRenderRect((RenderRect) msg.obj);
            }
            break;
            case MSG_UPDATE_RENDER_RECT: {
                // arg1 carries the dimension that is used only for rect types other than main and
                // bridge.
                updateRenderRect((RenderRect) msg.obj, msg.arg1);
            }
            break;
            case MSG_SAVE_PICTURE: {
                savePicture();
            } break;

            case MSG_SET_WATER_MARK: {
                // MSG_SET_WATER_MARK packs x and y into arg1 and arg2, and [bitmap, Short
                // alignment, name, Boolean show] into obj.
                Object[] params = (Object[]) msg.obj;
                if (params != null) {
                    setWaterMark((Bitmap) params[0], msg.arg1, msg.arg2, (Short) params[1], (String) params[2], (Boolean) params[3]);
                }
            }
            break;

            case MSG_ENABLE_PRIVACY_MODE: {
                enablePrivacyMode((Boolean) msg.obj);
            }
            break;

            case MSG_SET_PRIVACY_BITMAP: {
                setPrivacyBitmap((Bitmap) msg.obj);
            }
            break;

            case MSG_SET_LIVE_ORIENTATION: {
                setLiveOrientation(msg.arg1);
            }
            break;

            case MSG_ANCHOR_RESTART: {
                // MSG_ANCHOR_RESTART only stops the live; stopping and then starting again is done
                // by MSG_RESTART.
                stopLive();
            }
            break;

            case MSG_STOP_LIVE: {
                stopLive();
            }
            break;

            case MSG_BACKGROUND_TIMEOUT: {
                onBackgroundTimeout();
            }
            break;

            case MSG_MEDIACODEC_ERROR: {
                onMediaCodecError();
            }
            break;

            case MSG_RESTART: {
                LogUtil.LOGF(TAG, "MSG_RESTART");
                restart();
            }
            break;
            case MSG_START_LIVE: {
                // restart's delayed message has no obj, so it takes this path with a null config.
                LiveConfig liveConfig = null;

                if (msg.obj != null) {
                    liveConfig = (LiveConfig) msg.obj;
                }
                startLive(liveConfig);
            }
            break;
            case MSG_SET_DEV_MODE: {
                setDevMode((Boolean) msg.obj);
            }
            break;
            case MSG_SET_USER_INFO: {
                setUserInfo((JSONObject) msg.obj);
            }
            break;
            case MSG_START_STREAM: {
                // arg1 and arg2 are the width and height posted by onLiveCreated.
                doStartStream(msg.arg1, msg.arg2);
            }
            break;
            case MSG_SET_VIDEO_SIZE: {
                // arg1 and arg2 carry the requested width and height, which setVideoSize rounds
                // before use.
                setVideoSize(msg.arg1, msg.arg2);
            }
            break;
            case MSG_ENABLE_LOG: {
                enableLog((Boolean) msg.obj);
            }
            break;
            case MSG_UPLOAD_TEST: {
                uploadTest(msg.arg1);
            }
            break;
            case MSG_RESET_LIVE_TITLE: {
                resetLiveTitle((String) msg.obj);
            }
            break;
            case MSG_SET_FRONT_UPLOAD_MIRROR: {
                setFrontUploadMirror((Boolean) msg.obj);
            }
            break;
            case MSG_SET_VIDEO_QUALITY: {
                setVideoQuality(msg.arg1);
            }
            break;
            case MSG_SET_VIDEO_FRAME_RATE: {
                setVideoFrameRate(msg.arg1);
            }
            break;
            case MSG_SET_VIDEO_BIT_RATE: {
                setVideoBitRate(msg.arg1);
            }
            break;
            case MSG_SET_LIVE_LISTENER: {
                setMLiveCCListener((LiveEventListener) msg.obj);
            }
            break;
            case MSG_SET_PUBLISH_LISTENER: {
                setPublishStateListener((MLiveCCPublishStreamStateListener) msg.obj);
            }
            break;
            case MSG_MUTE_AUDIO: {
                muteAudio((Boolean) msg.obj);
            }
            break;
            // mIsStream is written only on the engine looper. handleInnerEvent posts true for
            // LIVE_EVENT_METADATA_SENT and false for LIVE_EVENT_INNER_STOP_STREAM.
            case MSG_UPDATE_STREAM_STATE: {
                mIsStream = (Boolean) msg.obj;
            }
            break;

            default:
                break;
        }
    }

    /**
     * @note 编码器初始化方法
     */
    @Override
    public void onEncoderInit() {
    }

    /**
     * @param data   已编码的帧数据
     * @param size   数据大小
     * @param addExt 数据附加信息
     * @note 编码器输出已编码帧数据
     */
    @Override
    public void onFrameNew(byte[] data, int size, long addExt) {
        if (recorder != null) {
            // A size of 0 or less means the whole array is the frame.
            recorder.appendH264Frame(data, size > 0 ? size : data.length, addExt);
            // Frames with addExt -1 are appended but do not flush the pending user frames.
            if (addExt != -1) {
                checkSendUserFrame();
            }
        }
    }

    /**
     * 判断前置镜像
     * @return
     */
    @Override
    public boolean isFrontCameraUploadMirror() {
        // Returns false when there is no encoder manager; the mirror state is read from the
        // encoder, not from the preview.
        if (mEncoderMgr != null && mEncoderMgr.isFrontUploadMirror()) {
            return true;
        }
        return false;
    }

    @Override
    public void updateEncodeLatency(long encodeLatency, long pixelLatency) {
        if (recorder != null) {
            recorder.setEncodeLatency(encodeLatency, pixelLatency);
        }
    }

    @Override
    public void onDeviceError(int errCode) {
        if (null != recorder) {
            // Device errors go to the recorder and are dropped after release.
            recorder.onDeviceError(errCode);
        }
    }

    /**
     * @return long
     * @note 音频启动的时间戳 当前使用audio的时间戳来做同步，所以无法直接采集前做添加。只能音频启动后
     */
    @Override
    public long getAudioStartTime() {
        // Returns 0 when there is no recorder.
        return recorder != null ? recorder.getAudioStartTime() : 0;
    }

    /**
     * @return boolean
     * @note 是否启用profile编码 开关
     */
    @Override
    public boolean useProfile() {
        // Profile encoding is enabled only when the switch equals exactly 1.
        int profile = SwitcherConfig.getSwitcherValueInt(mContext, Constants.SWITCHER_KEY_CODEC_PROFILE);
        return (profile == 1) ? true : false;
    }

    /**
     * @return boolean
     * @note 是否启用VBR Encode
     */
    @Override
    public boolean useVbrMode() {
        // VBR mode is enabled only when the switch equals exactly 1.
        int vbr = SwitcherConfig.getSwitcherValueInt(mContext, Constants.SWITCHER_KEY_CODEC_VBR_MODE);
        return (vbr == 1) ? true : false;
    }

    /**
     * @note 已编码尚未发送的数据大小
     */
    @Override
    public long getWaitSend() {
        return recorder.getWaitSend();
    }

    @Override
    public UserConfig getUserInfo() {
        return getUserConfig();
    }

    /**
     * @return LiveItem
     * @note 获取直播
     */
    @Override
    public LiveItem getLiveItem() {
        return mLiveItem;
    }


    /**
     * @return CameraMode
     * @note 获取摄像头模式
     */
    @Override
    public CameraMode getCameraMode() {
        return mPreviewMgr != null ? mPreviewMgr.getCameraInfo() : null;
    }

    /**
     * @return RenderRectMgr
     * @note 获取渲染管理器
     */
    @Override
    public RenderRectMgr getRenderRectMgr() {
        return mRenderRectMgr;
    }

    /**
     * @return boolean
     * @note 检查是否需要丢帧
     */
    @Override
    public boolean checkDropFrame() {
        // Nothing is dropped for CC URLs, while not streaming, with fps 0, or without a recorder
        // or live item, so only other URL types are throttled.
        if (mLiveItem == null || mLiveItem.urlType == CCLiveConstants.URL_TYPE.CC || recorder == null || !isStream() || mLiveItem.liveConfig == null || mLiveItem.liveConfig.getFps() == 0) {
            return false;
        }

        boolean drop = false;
        long latency = recorder.getUploadLatency();
        // Above 1500 ms the counter cycles mod 5 and 4 frames in 5 are dropped. Above 1000 ms it
        // cycles mod 2 and 1 in 2 is dropped. Above 500 ms it cycles mod 3 and 1 in 3 is dropped.
        // At 500 ms or less nothing drops, and dropCnt carries over when the latency band changes.
        if (latency > 1500) {
            dropCnt++;
            dropCnt %= 5;
            drop = (dropCnt != 0);
        } else if (latency > 1000) {
            dropCnt++;
            dropCnt %= 2;
            drop = (dropCnt != 0);
        } else if (latency > 500) {
            dropCnt++;
            dropCnt %= 3;
            drop = (dropCnt == 0);
        }

        if (drop) {
            dropFrameNum++;
            long curTime = System.currentTimeMillis();
            // A summary is logged at most once per 5000 ms, and the count restarts after each log
            // line.
            if (curTime - dropFrameStatTime > 5000) {
                LogUtil.LOGF("[LiveEngine] drop frame " + dropFrameNum + " latency:" + (recorder != null ? recorder.getUploadLatency() : 0) +
                        " waitVideoFrames:" + recorder.getVideoWaitSend());
                dropFrameStatTime = curTime;
                dropFrameNum = 0;
            }
        }

        return drop;
    }

    /**
     * @param event  是一级事件
     * @param arg1   是二级事件
     * @param arg2   扩展事件
     * @param object 是事件数据 ，当前大多数为null
     * @note 内部事件回调
     */
    @Override
    public void onEvent(int event, int arg1, int arg2, Object object) {

        // Events for which handleInnerEvent returns false, currently only
        // LIVE_EVENT_INNER_STOP_STREAM, are not forwarded to the listener or logged.
        boolean isAnnouce = handleInnerEvent(event, arg1, arg2, object);


        if (isAnnouce) {
            if (mLiveCCListener != null) {
                mLiveCCListener.onLiveEvent(event, arg1, arg2, object);
            }
            // 1011 事件不上报日志
            if (event != LiveEvent.LIVE_EVENT_PUBLISH_OK) {
                // The log record uses ccid 0 once the user config is gone; a JSON failure is
                // printed, and the LogUtil line still follows.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ccid", getUserInfo() != null ? getUserInfo().mCCid : 0);
                    jsonObject.put("type", "[new_cc_live]");
                    jsonObject.put("event", "LiveEvent code=" + event + " arg1=" + arg1 + " arg2=" + arg2);
                    GameSdkLog.sendLog(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.LOGF(TAG, "LiveEvent code-" + event + " arg1-" + arg1 + " arg2-" + arg2);
            }
        }
    }

    @Override
    public void onEvent(int code, Object data) {
        // The form for callers without sub-codes: arg1 and arg2 become 0.
        onEvent(code, 0, 0, data);
    }
    @Override
    public void onPrepareStream(EGLContext sharedContext)  {
        // Keeps the shared EGL context and resizes the main rect and the render-rect manager to
        // the configured video size, which updateVideoConfig may have set from onLiveCreated.
        mSharedContext = sharedContext;
        LiveConfig liveConfig = mLiveItem != null ? mLiveItem.liveConfig : null;
        if (mRenderRectMgr != null && liveConfig != null) {
            mLiveItem.liveConfig.getMainStreamRenderRect().setVideoSize(liveConfig.getVideoWidth(), liveConfig.getVideoHeight());
            mRenderRectMgr.setVideoSize(liveConfig.getVideoWidth(), liveConfig.getVideoHeight());
        }
    }

    /**
     * @return int
     * @note 返回当前配置信息与SDK状态是否正确，0为正确
     */
    private int checkLiveState() {
        int ret = 0;

        // Camera mode returns -1 without a preview, otherwise the preview's result. Other modes
        // return -10 without a screen recorder, otherwise its result.
        if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE) {
            if (mPreviewMgr == null) {
                ret = -1;
            } else {
                ret = mPreviewMgr.checkLiveState();
            }
        } else {
            if (mScreenRecorderMgr == null) {
                ret = -10;
            } else {
                ret = mScreenRecorderMgr.checkLiveState();
            }
            // These checks run only when an error code is already set, and they replace it. A
            // missing MediaProjection gives -12, and then an fps or vbr of 0 or less gives -13,
            // which replaces -12. A result of 0 is never changed.
            if (ret != 0 && (mLiveItem == null || mLiveItem.liveConfig == null || mLiveItem.liveConfig.getMediaProjection() == null)) {
                ret = -12;
            }
            if (ret != 0 && (mLiveItem.liveConfig.getFps() <= 0 || mLiveItem.liveConfig.getVbr() <= 0)) {
                ret = -13;
            }
        }
        return ret;
    }

    private boolean handleInnerEvent(int event, int arg1, int arg2, Object object) {
        boolean bAnounce = true;

        switch (event) {
            case LiveEvent.LIVE_EVENT_METADATA_SENT:
                obtainMessage(MSG_UPDATE_STREAM_STATE, true).sendToTarget();
                // The first push-success event also triggers a cover upload when the helper allows
                // one, through the engine looper so that the cover thread sees the streaming flag.
                if (mCoverHelper != null && mCoverHelper.canUploadCover()) {
                    // MSG_UPDATE_COVER has no case in handleMessage; the cover helper receives it
                    // before the switch.
                    obtainMessage(CoverInterface.MSG_UPDATE_COVER).sendToTarget();
                }
                break;

            // LIVE_EVENT_INNER_STOP_STREAM only updates the streaming flag. If posting the message
            // throws, the flag is cleared directly on the calling thread.
            case LiveEvent.LIVE_EVENT_INNER_STOP_STREAM:
                // Returning false keeps this event from reaching the listener and the event log in
                // onEvent.
                bAnounce = false;

                try {
                    obtainMessage(MSG_UPDATE_STREAM_STATE, false).sendToTarget();
                } catch (Exception e) {
                    mIsStream = false;
                }

                break;

            case LiveEvent.LIVE_EVENT_PREVIEW_SIZE_CHANGE:
                // Preview size changes go to the encoder only in camera mode, and object must be a
                // Boolean; the event is still forwarded to the listener.
                if (mLiveItem.liveMode == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE) {
                    mEncoderMgr.onPreviewSizeChange(arg1, arg2, (Boolean) object);
                }
                break;

            default:
                break;
        }

        // True for every event except LIVE_EVENT_INNER_STOP_STREAM.
        return bAnounce;
    }

    @Override
    public void startRtmpBridge()
    {
    }

    @Override
    public void stopRtmpBridge() {
    }

    @Override
    public void addRenderRect(RenderRect rect) {
        // A bridge-type rect is copied into the engine's single bridge rect, and that object is
        // added with false. Any other rect is added as given, with true.
        if (rect.getType() == mRtmpBridgeRenderRect.getType()) {
            mRtmpBridgeRenderRect.copy(rect);
            mRenderRectMgr.addRenderRect(mRtmpBridgeRenderRect, false);
        } else {
            mRenderRectMgr.addRenderRect(rect, true);
        }
    }

    @Override
    public void removeRenderRect(RenderRect rect) {
        if (mRenderRectMgr != null) {
            mRenderRectMgr.removeRenderRect(rect);

        }
    }

    @Override
    public void updateRenderRect(RenderRect rect, int dimension) {

        // Null rects are ignored. Main and bridge rects are copied into the instances the engine
        // already holds, so dimension matters only for other types, which go to the manager.
        if (rect == null) {
            return;
        }
        // 类型 1 为主推流矩形，2 为rtmp闭环矩形
        if (rect.getType() == RenderRect.RECT_TYPE_MAIN) {
            LiveConfig liveConfig = mLiveItem != null ? mLiveItem.liveConfig : null;
            if (liveConfig != null && liveConfig.getMainStreamRenderRect() != null) {
                liveConfig.getMainStreamRenderRect().copy(rect);
            }
        } else if (rect.getType() == RenderRect.RECT_TYPE_RTMP_BRIDGE) {
            if (mRtmpBridgeRenderRect != null) {
                mRtmpBridgeRenderRect.copy(rect);
            }
        } else if (mRenderRectMgr != null) {
            mRenderRectMgr.updateRect(rect, dimension);
        }
    }

}
