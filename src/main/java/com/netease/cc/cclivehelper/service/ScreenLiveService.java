/*
 * Captures the screen through MediaProjection and pushes it with CCLiveEngine to the RTMP address
 * in the connect info, tracking a live state and an elapsed-seconds timer. Start and stop arrive
 * as intents in onStartCommand. The bound activity registers through the binder as the listener
 * and receives UI jobs, start and stop UI calls, timer ticks and wifi mismatch warnings. Engine
 * events come back through onLiveEvent, which classifies them and posts UI work. A local network
 * receiver, registered in onCreate and removed in onDestroy, compares the phone's wifi with the
 * one in the connect info.
 */
package com.netease.cc.cclivehelper.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cc.cclivehelper.App;
import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.constants.IntentConstants;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;
import com.netease.cc.cclivehelper.utils.ResUtil;
import com.netease.cc.cclivehelper.utils.TimeUtils;
import com.netease.cc.cclivehelper.utils.Toasts;
import com.netease.cc.common.log.Log;
import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.CCLiveEngine;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.utils.NetworkUtil;
import com.netease.cc.utils.StringUtil;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Description: 直播服务
 */
public class ScreenLiveService extends Service implements LiveEventListener {

    private static final String TAG = "ScreenLiveService";

    /**
     * onStartCommand handles only ACTION_START and ACTION_STOP. Any other action, including pause
     * and resume, just returns START_STICKY.
     */
    public static final String ACTION_START = "action_start";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_RESUME = "action_resume";
    public static final String ACTION_STOP = "action_stop";

    /**
     * realStartScreenLive reads the result code, connect info, live game and retry flag from the
     * start intent. A missing result code defaults to 0.
     */
    public static final String EXTRA_PROJECTION_RESULT_CODE = "projection_result_code";
    public static final String EXTRA_CONNECT_INFO = "connect_info";
    public static final String EXTRA_LIVE_GAME = "live_game";
    public static final String EXTRA_ORIENTATION = "orientation";
    // 判断是否重试推流
    public static final String EXTRA_IS_RETRY = "is_retry";

    /**
     * screenLiveState moves from INIT to LIVING when the timer starts and to DISCONNECTED when it
     * stops. It returns to INIT through resetLiveState or onCreate.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_LIVING = 1;
    public static final int STATE_DISCONNECTED = 2;

    private static final int EVENT_SENT_ID_LIVE_GAME = 100;

    private ScreenLiveServiceBinder screenLiveServiceBinder = new ScreenLiveServiceBinder();

    private CCLiveEngine mLiveEngine;

    private MediaProjection mediaProjection;
    private MediaProjectionManager mediaProjectionManager;

    private QRScanActivity.ConnectInfo connectInfo;
    private Activity activity;
    private int orientation;

    /**
     * Set by the network receiver to whether the phone's wifi name equals the one in the connect
     * info.
     */
    private volatile boolean hasSameWifiConnected = false;
    /**
     * -1 means not retrying, and retry() counts up from there. isRetrying accepts 0 through 2:
     * after three retry calls the value is 2 and still counts as retrying, and a fourth call makes
     * it 3, which does not.
     */
    private short retryTimes = -1;

    private int timeTickSecs = 0;
    private TimeUtils.TimeFormatResult timeTickResult = null;
    private int screenLiveState = STATE_INIT;
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper, so ticks and listener calls happen on the UI thread. Each run adds
     * one second, formats it and reposts itself after 1000 ms, so it keeps going until stopTimer
     * or onDestroy removes it.
     */
    private Runnable timerUpdateTask = new Runnable() {

        @Override
        public void run() {
            timeTickSecs++;
            timeTickResult = TimeUtils.convertTimer(timeTickSecs);
            if (activityListener != null) {
                activityListener.onTimerUpdate(timeTickResult);
            }
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Zeros the count and the displayed result before posting the first tick immediately, so the
     * first timer callback reports 1 second.
     */
    private void startTimer() {
        timeTickSecs = 0;
        timeTickResult = new TimeUtils.TimeFormatResult("00", "00", "00");
        screenLiveState = STATE_LIVING;
        timerHandler.post(timerUpdateTask);
    }

    /**
     * Marks the state DISCONNECTED but keeps timeTickSecs and timeTickResult, so the final
     * duration stays readable until the next start.
     */
    private void stopTimer() {
        screenLiveState = STATE_DISCONNECTED;
        timerHandler.removeCallbacks(timerUpdateTask);
    }

    private GameSelectAllGame.GameSelectGameModel liveGame;

    public GameSelectAllGame.GameSelectGameModel getCurrentLiveGame() {
        return liveGame;
    }

    public QRScanActivity.ConnectInfo getCcConnectInfo() {
        return connectInfo;
    }

    /**
     * Returns the state to INIT and zeros the displayed result, but leaves timeTickSecs unchanged,
     * so getCurrentScreenLivingSecs still returns the last count.
     */
    public void resetLiveState() {
        screenLiveState = STATE_INIT;
        timeTickResult = new TimeUtils.TimeFormatResult("00", "00", "00");
    }

    public int getScreenLiveState() {
        return screenLiveState;
    }

    public TimeUtils.TimeFormatResult getCurrentScreenLiveResult() {
        return timeTickResult;
    }

    public int getCurrentScreenLivingSecs() {
        return timeTickSecs;
    }

    private void resetRetryTimes() {
        retryTimes = -1;
    }

    private void retry() {
        retryTimes++;
    }

    private boolean isRetrying() {
        return retryTimes >= 0 && retryTimes <= 2;
    }

    /**
     * Implemented by the bound activity. setActivityListener casts the activity to this type, so
     * an activity that does not implement it fails there with ClassCastException.
     */
    public interface OnActivityListener {

        void onEventRunOnUiThread(Runnable action, long delayMills, TimeUnit timeUnit);

        void onRetryScreenLive();

        void onShowLiveStartUi(int code);

        void onShowLiveStopUi(int stopSignalEvent);

        void onTimerUpdate(TimeUtils.TimeFormatResult timeFormatResult);

        void onShowWifiNotMatchError(String ccWifi, String selfWifi);
    }

    private OnActivityListener activityListener;

    /**
     * Wraps every UI step in one runnable that the listener runs after delayMills. The steps run
     * in a fixed order: a toast if the text is non-empty, then the stop UI if asked, then the
     * work. With no listener the whole job is dropped, including the work.
     */
    private void sendUiWorkToActivity(final Runnable work, final boolean showStoppedUi, final int stopSignalEvent,
            final String toastMsg, long delayMills) {
        if (activityListener != null) {
            activityListener.onEventRunOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (StringUtil.isNotNullOrEmpty(toastMsg)) {
                        Toasts.toastShort(toastMsg);
                    }
                    // The listener is checked again because it may be replaced or set to null
                    // between posting and running.
                    if (showStoppedUi && activityListener != null) {
                        activityListener.onShowLiveStopUi(stopSignalEvent);
                    }
                    if (work != null) {
                        work.run();
                    }
                }
            }, delayMills, TimeUnit.MILLISECONDS);
        }
    }

    public class ScreenLiveServiceBinder extends Binder {

        public ScreenLiveService getService() {
            return ScreenLiveService.this;
        }

        /**
         * Passing null clears both the listener and the activity. This activity is also the
         * context handed to CCLiveEngine when an engine is created.
         */
        public void setActivityListener(Activity context) {
            Log.d(TAG, "setActivityListener listener is not null:" + (context != null), true);
            activityListener = (OnActivityListener) context;

            activity = context;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind", true);
        return screenLiveServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind", true);
        return super.onUnbind(intent);
    }

    /**
     * Clears the state and timer fields and registers the network receiver, which stays registered
     * until onDestroy.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate", true);
        super.onCreate();

        screenLiveState = STATE_INIT;
        timeTickSecs = 0;
        timeTickResult = new TimeUtils.TimeFormatResult("00", "00", "00");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mNetworkChangeReceiver, new IntentFilter(IntentConstants.INTENT_ACTION_NETWORK_CHANGE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, becomes the text "null".
        // That matches neither action, so the call falls through to START_STICKY.
        String action = intent != null ? intent.getAction() : "null";
        Log.d(TAG, "onStartCommand action:" + action, true);
        if (ACTION_START.equalsIgnoreCase(action)) {
            realStartScreenLive(intent);
            return START_STICKY;
        } else if (ACTION_STOP.equalsIgnoreCase(action)) {
            realStopScreenLive();

            // The "from" extra separates a stop caused by QR scanning from other stops; only that
            // case returns the state to INIT.
            boolean isFromQrScan = "qrscan".equals(intent.getStringExtra("from"));
            if (isFromQrScan) {
                //是扫码导致的停播, 则需要重置直播状态
                resetLiveState();
            }
            // START_NOT_STICKY keeps the system from recreating the service if it is killed after
            // a stop.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Creates a screen-capture engine in push-URL mode with this service as its event listener.
     * Dev mode follows AppConstants.DEBUG alone, not the release flag that is used for choosing
     * endpoints.
     */
    private void initScreenLive() {
        Log.d(TAG, "init screen live sdk", true);
        mLiveEngine = new CCLiveEngine(activity, CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE,
                CCLiveConstants.URL_TYPE.PUSHURL);
        mLiveEngine.setMLiveCCListener(this);
        mLiveEngine.enableLog(true);
        mLiveEngine.setDevMode(AppConstants.DEBUG);
    }

    /**
     * The manager and the projection are created once and reused across starts, so a later start
     * intent's result code has no effect while a projection exists. An engine is created only if
     * none exists.
     */
    private void realStartScreenLive(Intent intent) {
        if (mediaProjectionManager == null) {
            mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        if (mediaProjection == null) {
            int resultCode = intent.getIntExtra(EXTRA_PROJECTION_RESULT_CODE, 0);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, intent);
        }
        if (mLiveEngine == null) {
            initScreenLive();
        }

        // The start intent must carry EXTRA_CONNECT_INFO, because its rtmpAddress and ccid feed
        // the config built below.
        connectInfo = intent.getParcelableExtra(EXTRA_CONNECT_INFO);
        liveGame = intent.getParcelableExtra(EXTRA_LIVE_GAME);
        boolean isRetry = intent.getBooleanExtra(EXTRA_IS_RETRY, false);

        // A retry stops and releases the running stream, then starts again on a new engine with
        // the fresh config.
        if (isRetry) {
            stopAndReleaseScreenLive();
            initScreenLive();
        }

        // Quality, landscape orientation and the screen-matched ratio are fixed; only the push
        // address and the uid change from one start to the next.
        LiveConfig config = new LiveConfig.Builder()
                .withMediaProjection(mediaProjection)
                .withStreamMode(CCLiveConstants.URL_TYPE.PUSHURL, connectInfo.rtmpAddress)
                .withUid(connectInfo.ccid)
                .withLiveQuality(CCLiveConstants.LIVE_QUALITY_LAN)
                .withOrientation(CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE)
                .matchVideoRatioWithScreen(true)
                .build();

        // The privacy bitmap and the audio mute are applied before startLive, so the stream begins
        // with audio muted.
        mLiveEngine.setPrivacyBitmap(BitmapFactory.decodeResource(ResUtil.getRes(), R.drawable.privacy));
        mLiveEngine.muteAudio(true);
        mLiveEngine.startLive(config);
        Log.d(TAG, "real start screen live sdk", true);
    }

    /**
     * Handles a user stop: resets the retry counter and nulls the engine so the next start builds
     * a new one.
     */
    private void realStopScreenLive() {
        resetRetryTimes();
        if (mLiveEngine != null) {
            stopAndReleaseScreenLive();
            mLiveEngine = null;
        }
    }

    /**
     * Stops and releases the engine but keeps the reference. Callers that need a fresh engine then
     * null it or create a new one, as realStopScreenLive and the retry path do.
     */
    private void stopAndReleaseScreenLive() {
        if (mLiveEngine != null) {
            mLiveEngine.stopLive();
            mLiveEngine.release();
            Log.d(TAG, "real stop and release screen live sdk", true);
        }
    }

    /**
     * Tears down in order: the receiver, then the engine, then the projection, and finally every
     * pending timer tick and message.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkChangeReceiver);
        if (mLiveEngine != null) {
            stopAndReleaseScreenLive();
            mLiveEngine = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onAccessEvent(int roomId, String token) {

    }

    /**
     * Turns each engine event into an optional runnable, a toast text and a stop-UI flag. A start
     * resets retries and, on the UI thread, starts the timer and shows the start UI. Frame
     * timeout, CDN disconnect, device error and encode error count as failures. Congestion,
     * metadata and audio errors only show a toast. A stop-stream event ends the live without a
     * toast. Codes not listed post an empty job and are only logged.
     */
    @Override
    public void onLiveEvent(final int code, final int arg1, final int arg2, Object object) {
        Runnable uiOperatingRunnable = null;
        long delayMills = 0;

        boolean showStoppedUi = false;
        StringBuilder toastMsg = new StringBuilder(128);

        boolean isStreamStopped = false;
        boolean isStreamFailed = false;
        switch (code) {
            case LIVE_EVENT_START_STREAM:
                resetRetryTimes();
                uiOperatingRunnable = new Runnable() {

                    @Override
                    public void run() {
                        startTimer();
                        if (activityListener != null) {
                            activityListener.onShowLiveStartUi(code);
                        }
                    }
                };
                break;
            case LIVE_EVENT_METADATE_ERROR:
                toastMsg.append("发送初始数据异常");
                break;
            case LIVE_EVENT_AUDIO_OPEN_FAIL:
                toastMsg.append("打开麦克风失败");
                break;
            case LIVE_EVENT_VIDEO_FRAME_TIMEOUT:
                toastMsg.append("推流超时,请重新开播");
                isStreamFailed = true;
                break;
            case LIVE_EVENT_PUBLISH_CONGESTION:
                toastMsg.append("推流卡顿");
                break;
            case LIVE_EVENT_CDN_DISCONNECTED:
                toastMsg.append("推流服务器断开,请重新开播");
                isStreamFailed = true;
                break;
            case LIVE_EVENT_DEVICE_ERROR:
                toastMsg.append("设备异常,请重新开播");
                isStreamFailed = true;
                break;
            case LIVE_EVENT_START_ENCODE_ERROR:
                toastMsg.append("编码异常,请重新开播");
                isStreamFailed = true;
                break;
            case LIVE_EVENT_STOP_STREAM:
                isStreamStopped = true;
                break;
        }
        if (isStreamFailed || isStreamStopped) {
            showStoppedUi = true;
        }

        // Failure and stop both end the live, and the stop UI receives the event code. For a CDN
        // disconnect the UI thread shows the toast, calls onShowLiveStopUi with that code, and
        // then stopTimer sets DISCONNECTED.
        final boolean isLiveEnded = isStreamFailed || isStreamStopped;

        // Copied into a final local because uiOperatingRunnable is reassigned above, so the
        // anonymous runnable below cannot capture it directly.
        final Runnable tmpUiOperatingRunnable = uiOperatingRunnable;
        Runnable runnable = null;

        if (isLiveEnded) {
            runnable = new Runnable() {

                @Override
                public void run() {
                    stopTimer();
                    if (tmpUiOperatingRunnable != null) {
                        tmpUiOperatingRunnable.run();
                    }
                }
            };
        } else {
            runnable = tmpUiOperatingRunnable;
        }

        sendUiWorkToActivity(runnable, showStoppedUi, code, toastMsg.toString(), delayMills);

        Log.i(TAG, String.format(Locale.getDefault(), "code:%s arg1:%s arg2:%s", code, arg1, arg2), true);
    }

    /**
     * Speed-test callbacks are only logged and change no state.
     */
    @Override
    public void onUploadSpeedTestProgress(int progress, int mode) {
        Log.i(TAG, String.format(Locale.getDefault(), "onUploadSpeedTestProgress: progress:%s mode:%s", progress, mode));
    }

    @Override
    public void onUploadSpeedTested(int code, int durationMs, int speed, int network, int vbrlevel, int vbr, boolean
            bNotifyUploadTest, int mode) {
        Log.i(TAG, String.format(Locale.getDefault(), "onUploadSpeedTested code:%s durationMs:%s speed:%s network:%s " +
                        "vbrLevel:%s" +
                        " vbr:%s bNotifyUploadTest:%s mode:%s", code, durationMs, speed, network, vbrlevel, vbr,
                bNotifyUploadTest, mode));
    }

    /**
     * 监听手机端网络变化
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {

        // Reads the network state itself instead of using the broadcast's extra, then compares
        // wifi names; they match only when both are non-empty and equal. A mismatch is reported
        // only when the connect info carries a wifi name, and without wifi the phone's name is
        // replaced by a not-connected label. For example, a phone on "A" with connect info "B"
        // calls onShowWifiNotMatchError("B", "A").
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasWifiConnected = NetworkUtil.isWifiConnected(App.getApplication());
            String networkTypeName = NetworkUtil.getConnectedTypeName(App.getApplication());
            String selfWifi = "";
            String ccWifi = "";

            WifiInfo wifiInfo = NetworkUtil.getConnectingWifi();
            if (wifiInfo != null) {
                // WifiInfo.getSSID wraps a UTF-8 name in double quotes, so the quotes are removed
                // before the name is compared with the connect info's name.
                selfWifi = StringUtil.removeDoubleQuotation(wifiInfo.getSSID());
            }
            if (connectInfo != null && StringUtil.isNotNullOrEmpty(connectInfo.wifiSSid)) {
                ccWifi = connectInfo.wifiSSid;
            }
            hasSameWifiConnected = StringUtil.isNotNullOrEmpty(selfWifi) && StringUtil.isNotNullOrEmpty(ccWifi)
                    && selfWifi.equals(ccWifi);
            if (activityListener != null && !hasSameWifiConnected) {
                if (StringUtil.isNotNullOrEmpty(ccWifi)) {
                    activityListener.onShowWifiNotMatchError(ccWifi,
                            hasWifiConnected ? selfWifi : "未连接wifi");
                }
            }
            Log.d(TAG, String.format(Locale.getDefault(),
                    "network change happened, hasWifiConnected:%s networkTypeName:%s ccWifi:%s selfWifi:%s",
                    hasWifiConnected, networkTypeName, ccWifi, selfWifi), true);
        }
    };
}
