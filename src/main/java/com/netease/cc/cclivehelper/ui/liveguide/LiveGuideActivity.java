/*
 * Runs the screen-live flow in the foreground. It binds to ScreenLiveService and, once bound,
 * reads the service state to decide whether to start a new broadcast or show one that already
 * exists. A new broadcast asks the system for screen-capture permission, then passes the granted
 * result, the connection info and the chosen game to the service with a start action. The service
 * reports back through the OnActivityListener callbacks, which hide loading dialogs and swap
 * between the connected and disconnected fragments. Fragments call back through OnChildOpListener
 * to switch screens or to stop the broadcast.
 */
package com.netease.cc.cclivehelper.ui.liveguide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseActivity;
import com.netease.cc.cclivehelper.service.ScreenLiveService;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;
import com.netease.cc.cclivehelper.utils.FragmentUtils;
import com.netease.cc.cclivehelper.utils.TimeUtils;
import com.netease.cc.cclivehelper.utils.Toasts;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonConfirmDialogFragment;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonLoadingDialogFragment;
import com.netease.cc.common.log.Log;

import java.util.concurrent.TimeUnit;

public class LiveGuideActivity extends BaseActivity implements OnChildOpListener,ScreenLiveService.OnActivityListener{

    private static final String TAG = "ScreenLiveService";
    private static final int REQ_SCREEN_LIVE_CODE = 100;
    private static final int EVENT_RETRY = -1;
    private static final int EVENT_RESUME = -2;

    private QRScanActivity.ConnectInfo connectInfo;
    private GameSelectAllGame.GameSelectGameModel curChooseGame;

    /**
     * Holds the projection result data and code from the last grant so onRetryScreenLive can
     * restart the service without asking the user again. Both stay null and zero until the first
     * grant.
     */
    private Intent workIntent;
    private int workIntentResCode;
    /**
     * Set by the first refused screen-capture request, which is asked again. A second refusal
     * returns to the scan screen instead, so the user can back out.
     */
    private boolean captureRefused = false;
    /**
     * True while a user-requested stop is in progress, so onShowLiveStopUi does not send a second
     * stop action. That callback clears it again.
     */
    private boolean forceStopService = false;
    /**
     * The value -1 matches neither GUIDE_STATE constant, so the first onFragmentSwitch always
     * replaces the container.
     */
    private int currentShowType = -1;

    private Fragment currentShowFragment;
    private LiveGuideConnectedFragment connectedFragment;
    private LiveGuideDisconnectFragment disconnectFragment;

    /**
     * Holds the last state read from the service in initState. It is passed to the connected
     * fragment so that fragment can show the living layout at once.
     */
    private int serviceState;
    private CommonLoadingDialogFragment disconnectingLoading;

    /**
     * Loading dialog shown while waiting for permission, start or reconnect. It is hidden by the
     * start and stop callbacks, by a new request and in onDestroy.
     */
    private CommonLoadingDialogFragment preparingLivingDlg = null;

    /**
     * initState reads both extras back only when the service is still in STATE_INIT; otherwise it
     * uses the service's own copies.
     */
    public static void start(
            Context context,
            QRScanActivity.ConnectInfo connectInfo,
            GameSelectAllGame.GameSelectGameModel curChooseGame) {

        Intent starter = new Intent(context, LiveGuideActivity.class);
        starter.putExtra("connectInfo",connectInfo);
        starter.putExtra("chooseGame",curChooseGame);

        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_live_guide;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        setTopBackBtnVisibility(false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        Intent bindIntent = new Intent(LiveGuideActivity.this, ScreenLiveService.class);
        // BIND_AUTO_CREATE creates the service if needed. All further setup waits for
        // onServiceConnected.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "bindScreenLiveService", true);
    }

    // 服务绑定后根据服务状态决定显示的fragment；尚未开播时从intent取连接信息并请求录屏权限
   private void initState(){
        if (null != liveService){
            serviceState = liveService.getScreenLiveState();
            if (serviceState == ScreenLiveService.STATE_INIT) {
                curChooseGame = getIntent().getParcelableExtra("chooseGame");
                connectInfo = getIntent().getParcelableExtra("connectInfo");

                onFragmentSwitch(OnChildOpListener.GUIDE_STATE_CONNECTED);
                startCaptureScreenIntent("开播中...");

            } else {
                // The service already holds a broadcast, so its game and connection info replace
                // the intent extras, and its elapsed time is copied into the game for the fragment
                // to show. A state other than LIVING or DISCONNECTED loads the data but switches
                // no fragment.
                curChooseGame = liveService.getCurrentLiveGame();
                connectInfo = liveService.getCcConnectInfo();

                curChooseGame.livetime = liveService.getCurrentScreenLiveResult();
                if (serviceState == ScreenLiveService.STATE_LIVING) {
                    onFragmentSwitch(OnChildOpListener.GUIDE_STATE_CONNECTED);
                } else if (serviceState == ScreenLiveService.STATE_DISCONNECTED) {
                    onFragmentSwitch(OnChildOpListener.GUIDE_STATE_DISCONNECTED);
                }
            }
        }
   }

    private void startScreenLiveService(int resultCode, boolean isRetry, Intent intent) {
        Log.d(TAG, "startScreenLiveService resultCode:" + resultCode + " intent is null:" + (intent == null), true);

        // Stored before starting so a later onRetryScreenLive can replay the same grant with
        // isRetry set to true.
        workIntent = intent;
        workIntentResCode = resultCode;
        Intent service = new Intent(LiveGuideActivity.this, ScreenLiveService.class);
        service.setAction(ScreenLiveService.ACTION_START);
        service.putExtra(ScreenLiveService.EXTRA_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
        service.putExtra(ScreenLiveService.EXTRA_CONNECT_INFO, connectInfo);
        service.putExtra(ScreenLiveService.EXTRA_LIVE_GAME, curChooseGame);

        service.putExtra(ScreenLiveService.EXTRA_IS_RETRY, isRetry);
        service.putExtra(ScreenLiveService.EXTRA_PROJECTION_RESULT_CODE, resultCode);
        // Adds the projection result's extras to the service intent alongside the explicit values
        // set above.
        service.putExtras(intent);

        startService(service);
    }

    private void stopScreenLiveService() {
        Log.d(TAG, "stopScreenLiveService", true);
        Intent service = new Intent(LiveGuideActivity.this, ScreenLiveService.class);
        // The stop is delivered as an ACTION_STOP command through startService, which leaves the
        // service to act on it.
        service.setAction(ScreenLiveService.ACTION_STOP);
        startService(service);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SCREEN_LIVE_CODE) {
            if (resultCode == RESULT_OK) {

                // Permission was granted, so a fresh broadcast starts with the result code and
                // data, and isRetry is false.
                startScreenLiveService(resultCode, false, data);
            } else {
                Toasts.toastShort("请授予录屏权限");
                // Example: the first refusal sets captureRefused and asks again. A second refusal
                // lands here, closes this screen and opens the scan screen.
                if (captureRefused) {
                    finish();
                    QRScanActivity.start(this);
                    return;
                }
                captureRefused = true;
                //重新请求权限
                startCaptureScreenIntent("开播中...");
            }
        }
    }

    /**
     * 请求录屏权限
     */
    private void startCaptureScreenIntent(String showMsg) {

        Log.d(TAG, "startCaptureScreenIntent", true);
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);


        // Any earlier dialog is hidden so only one preparing dialog is referenced. The new one is
        // shown after the system request is launched and stays until a start, stop or retry
        // callback hides it.
        if (null != preparingLivingDlg){
            preparingLivingDlg.hide();
        }
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQ_SCREEN_LIVE_CODE);
        preparingLivingDlg = CommonLoadingDialogFragment.newInstance(showMsg).show(getSupportFragmentManager());
    }

    @Override
    public void onBackPressed() {
        if (!FragmentUtils.dispatchBackPress(getSupportFragmentManager())) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentSwitch(int showType) {
        // Asking for the type already shown does nothing, so repeated stop callbacks cannot stack
        // fragments. Each switch builds a new fragment from the current serviceState and
        // curChooseGame, so both must be set before calling.
        if (showType != currentShowType) {
            if (showType == GUIDE_STATE_CONNECTED) {
                connectedFragment = LiveGuideConnectedFragment.newInstance(serviceState,curChooseGame);
            } else if (showType == GUIDE_STATE_DISCONNECTED) {
                disconnectFragment = LiveGuideDisconnectFragment.newInstance(curChooseGame);
            }

            // Any value other than GUIDE_STATE_CONNECTED selects disconnectFragment and the
            // disconnected title.
            Fragment fragment = showType == GUIDE_STATE_CONNECTED ? connectedFragment : disconnectFragment;
            setTopTitle(showType == GUIDE_STATE_CONNECTED ? "设置完成" : "连接完成");
            FragmentUtils.replace(getSupportFragmentManager(), fragment, R.id.live_guide_fragment_container);

            currentShowFragment = fragment;
            currentShowType = showType;
        }
    }

    /*
    断开直播
     */
    @Override
    public void doScreenLiveStop() {
        // The loading dialog is shown through showWithDelay with a delay of 500, and the stop is
        // sent from its end listener. Setting forceStopService first tells onShowLiveStopUi that
        // this stop was user-requested, so it does not send ACTION_STOP again.
        disconnectingLoading=CommonLoadingDialogFragment.newInstance("断开中...").showWithDelay(getSupportFragmentManager(), 500, new CommonLoadingDialogFragment.OnLoadingEndListener() {

            @Override
            public void onLoadingEnd() {
                forceStopService = true;
                stopScreenLiveService();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //解除服务与activity的关联
        unbindService(serviceConnection);
        Log.d(TAG, "unbindScreenLiveService", true);

        // Dialogs are hidden here so none is left attached to the finished activity.
        if (null != disconnectingLoading){
            disconnectingLoading.hide();
        }
        if (null != preparingLivingDlg){
            preparingLivingDlg.hide();
        }
    }

    private ScreenLiveService liveService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "on ScreenLiveService connected", true);
            ScreenLiveService.ScreenLiveServiceBinder localBinder =
                    (ScreenLiveService.ScreenLiveServiceBinder) service;

            // The listener is set before initState runs, so callbacks raised by a start request
            // made there reach this activity.
            localBinder.setActivityListener(LiveGuideActivity.this);
            liveService = localBinder.getService();

            initState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "on ScreenLiveService disconnected", true);
            // With this null, later stop callbacks skip reading the live time from the service.
            liveService = null;
        }
    };


    //下面几个是在接口OnActivityListener的回调函数的实现。
    @Override
    public void onEventRunOnUiThread(Runnable runnable, long delay, TimeUnit timeUnit) {
        // Delegates to the base activity's runOnUiDelay, which lets the service schedule UI work
        // on this activity.
        runOnUiDelay(runnable, delay, timeUnit);
    }


    //重连
    @Override
    public void onRetryScreenLive() {
        // A retry reuses the stored grant with isRetry set to true. Without a stored grant the
        // retry fails, and the screen moves to the stopped state with EVENT_RETRY.
        if (workIntent != null) {

        if (null != preparingLivingDlg){
            preparingLivingDlg.hide();
        }

            preparingLivingDlg = CommonLoadingDialogFragment.newInstance("重连中...").show(getSupportFragmentManager());
            startScreenLiveService(workIntentResCode, true, workIntent);

        } else {
            Toasts.toastShort("重连失败");
            onShowLiveStopUi(EVENT_RETRY);
        }
    }

    @Override
    public void onShowWifiNotMatchError( String ccWifi, String selfWifi) {

        // Single-button dialog whose sub text formats both network names into the reset hint.
        CommonConfirmDialogFragment
                .newInstance(
                        CommonConfirmDialogFragment.STYLE_SINGLE_CONFIRM_WITH_SUB_CONTENT,getString(R.string.text_wifi_not_the_same),
                        getString(R.string.text_reset_wifi_info, ccWifi, selfWifi),
                        "",
                        getString(R.string.text_i_know),
                        null)
                .show(getSupportFragmentManager());
    }



    @Override
    public void onTimerUpdate(TimeUtils.TimeFormatResult timeTickSecs) {
        // connectedFragment keeps the last one built, and stays set even after a switch to the
        // disconnected screen. The null check covers ticks that arrive before the first connected
        // switch.
        if(connectedFragment != null )
            connectedFragment.onTimerUpdate(timeTickSecs);

    }

    @Override
    public void onShowLiveStartUi(int fromEvent) {

        Log.d(TAG,
                "on sdk " + fromEvent + " event happened, goto live start ui, hide prepare dialog", true);
        // Hides the preparing dialog left by the start or retry request. The live layout is
        // applied only when the connected fragment is the one showing.
        if (null != preparingLivingDlg) {
            preparingLivingDlg.hide();
        }


        // show live start layout

        if (null != currentShowFragment && currentShowFragment instanceof LiveGuideConnectedFragment){
            ((LiveGuideConnectedFragment) currentShowFragment).onScreenLiveStart();
        }

    }

    @Override
    public void onShowLiveStopUi(int fromEvent) {
        Log.d(TAG,
                "on sdk " + fromEvent + " event happened, goto live stop ui, hide prepare and disconnect dialog", true);

        if (null != preparingLivingDlg) {
            preparingLivingDlg.hide();
        }

        if (null != disconnectingLoading) {
            disconnectingLoading.hide();
        }
        // show live end layout
        if (currentShowType != GUIDE_STATE_DISCONNECTED) {
            if (null != liveService) {
                curChooseGame.livetime = liveService.getCurrentScreenLiveResult();
            }

            onFragmentSwitch(OnChildOpListener.GUIDE_STATE_DISCONNECTED);

            // A stop that did not come from doScreenLiveStop still sends ACTION_STOP here. The
            // flag is then cleared for the next broadcast.
            if (!forceStopService) {
                Log.d(TAG, "force stop screen live sdk service...", true);
                stopScreenLiveService();
            }
            forceStopService = false;
        }
    }

}
