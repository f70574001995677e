/*
 * Shows the end of a broadcast: the total live time taken from the game argument, plus a reconnect
 * button. Reconnecting does not restart the stream here. It closes the host activity and opens the
 * scan screen, which also happens on its own when the app returns from the background.
 */
package com.netease.cc.cclivehelper.ui.liveguide;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.netease.cc.cclivehelper.App;
import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseFragment;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;

import java.util.List;

public class LiveGuideDisconnectFragment extends BaseFragment{
    protected GameSelectAllGame.GameSelectGameModel gameData;

    private TextView lvGuideTimer;
    private TextView lvGuideToReconnect;
    private TextView lvGuideLiveTime;





    public static LiveGuideDisconnectFragment newInstance(GameSelectAllGame.GameSelectGameModel curChooseGame) {

        Bundle args = new Bundle();
        LiveGuideDisconnectFragment fragment = new LiveGuideDisconnectFragment();
        fragment.setArguments(args);
        // The game is added to the same args object after setArguments and is read back in
        // initNoLazyData.
        args.putParcelable("game", curChooseGame);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_live_guide_to_reconnect;
    }

    @Override
    protected void initNoLazyData(View target, Bundle savedInstanceState) {
        gameData = getArguments().getParcelable("game");
        // A missing game or live time hides the live-time label. Otherwise hours are shown only
        // when they are not "00"; for example, hour "00", minute "12", second "30" shows "12:30".
        if (null != gameData && null != gameData.livetime) {
            lvGuideLiveTime.setVisibility(View.VISIBLE);
            if (!"00".equalsIgnoreCase(gameData.livetime.hour)) {
                lvGuideTimer.setText(String.format("%s:%s:%s",
                        gameData.livetime.hour,
                        gameData.livetime.minute,
                        gameData.livetime.second));
            } else {
                lvGuideTimer.setText(String.format("%s:%s",
                        gameData.livetime.minute,
                        gameData.livetime.second));
            }
        } else {
            lvGuideLiveTime.setVisibility(View.GONE);
        }
    }

    private boolean isFirstIn = true;
    @Override
    public void onStart(){
        super.onStart();
        // 从后台回到前台时返回扫码页
        if(!isFirstIn && App.getApplication().isAppFromBg()){
            toQrScanPage();
        }
        isFirstIn = false;
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    private void toQrScanPage(){
        if(attachedActivity != null){
            // Finishing before opening the scan screen leaves no live guide screen to go back to.
            // The finishing activity still serves as the Context for the start call.
            attachedActivity.finish();
            QRScanActivity.start(attachedActivity);
        }
    }

    @Override
    protected void initNoLazyViews(View target, Bundle savedInstanceState) {
        lvGuideTimer = findView(R.id.live_guide_tv_timer);
        lvGuideToReconnect = findView(R.id.live_guide_btn_reconnect);
        lvGuideLiveTime = findView(R.id.live_guide_tv_live_time_hint);

        lvGuideToReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toQrScanPage();
            }
        });
    }

    /**
     * Returns true only when a running process with this app's process name reports
     * IMPORTANCE_FOREGROUND. No ActivityManager, or an empty or null process list, gives false.
     */
    public boolean isRunningForeground (){

        boolean isRunningForeground = false;
        ActivityManager activityManager = (ActivityManager) App.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcessInfos = activityManager.getRunningAppProcesses();
            if (appProcessInfos == null || appProcessInfos.size() == 0) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfos) {
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcessInfo.processName.equals(App.getApplication().getApplicationInfo().processName)) {
                    isRunningForeground = true;
                }
            }
        }
        return isRunningForeground;


    }

}
