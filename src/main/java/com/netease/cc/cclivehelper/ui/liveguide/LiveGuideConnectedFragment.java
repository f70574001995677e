/*
 * Shows the game being broadcast while the stream connects and runs. It starts with a connecting
 * hint and a timer, then shows a success hint and a disconnect button once the host calls
 * onScreenLiveStart. The host forwards timer ticks through onTimerUpdate. The disconnect button
 * and the back key both open a confirm dialog, and its confirm asks the host, through
 * OnChildOpListener, to stop the broadcast.
 */
package com.netease.cc.cclivehelper.ui.liveguide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseFragment;
import com.netease.cc.cclivehelper.service.ScreenLiveService;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.utils.FragmentUtils;
import com.netease.cc.cclivehelper.utils.ImageLoadUtil;
import com.netease.cc.cclivehelper.utils.TimeUtils;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonConfirmDialogFragment;
import com.netease.cc.utils.StringUtil;

import java.util.Locale;

public class LiveGuideConnectedFragment extends BaseFragment implements FragmentUtils.OnBackClickListener{

    private ImageView gameIconView = null;
    private TextView gameNameView = null;
    private TextView gameConnectHint = null;
    private TextView gameBtnDisconnect = null;
    private TextView gameLiveTimer = null;

    private GameSelectAllGame.GameSelectGameModel gameData = null;


    /**
     * Service state at creation time. STATE_LIVING means the broadcast was already running when
     * the screen opened.
     */
    private int state;
    public static LiveGuideConnectedFragment newInstance(int state,GameSelectAllGame.GameSelectGameModel curChooseGame) {

        Bundle args = new Bundle();
        args.putInt("state",state);
        args.putParcelable("game", curChooseGame);
        LiveGuideConnectedFragment fragment = new LiveGuideConnectedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_live_guide_to_connected;
    }

    @Override
    protected void initNoLazyViews(View target, Bundle savedInstanceState) {
        gameIconView = findView(R.id.live_guide_iv_connected_game_icon);
        gameNameView = findView(R.id.live_guide_tv_conn_game_name);
        gameConnectHint = findView(R.id.live_guide_tv_connected_hint);
        gameBtnDisconnect = findView(R.id.live_guide_btn_disconnect);
        gameLiveTimer = findView(R.id.live_guide_tv_connected_timer);
        // Stays hidden until onScreenLiveStart, so no disconnect is offered before the stream
        // reports that it started.
        gameBtnDisconnect.setVisibility(View.GONE);

        gameBtnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisconnectConfirmDialog();
            }
        });
    }

    private void showDisconnectConfirmDialog() {
        CommonConfirmDialogFragment.newInstance("确认结束直播吗", "取消", "结束直播",

                new CommonConfirmDialogFragment.CommonConfirmListener() {

                    @Override
                    public void onConfirmClicked() {
                        // The host must implement OnChildOpListener. A fragment that is no longer
                        // attached ignores the confirm.
                        if (attachedActivity != null){
                            ((OnChildOpListener) attachedActivity).doScreenLiveStop();
                        }
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                }).show(getChildFragmentManager());
    }

    @Override
    protected void initNoLazyData(View target, Bundle savedInstanceState) {
        // gameData is used without a null check, so the game argument must be set by newInstance.
        gameData = getArguments().getParcelable("game");
        state = getArguments().getInt("state",0);
        gameLiveTimer.setText("00:00");
        gameConnectHint.setText("画面连接中...");
        gameNameView.setText(gameData.gamename);
        gameNameView.setVisibility(StringUtil.isNullOrTrimEmpty(gameData.gamename) ?
                View.GONE :
                View.VISIBLE);
        gameIconView.setVisibility(StringUtil.isNullOrTrimEmpty(gameData.icon) ?
                View.GONE :
                View.VISIBLE);
        if (!StringUtil.isNullOrTrimEmpty(gameData.icon)) {
            ImageLoadUtil.displayCircleImage(getContext(), gameData.icon, gameIconView);
        }

        // 服务已在直播中时直接显示直播状态
        if(state == ScreenLiveService.STATE_LIVING){
            onScreenLiveStart();
            // The activity copied livetime from the service before building this fragment, so the
            // timer resumes from the elapsed time instead of 00:00.
            onTimerUpdate(gameData.livetime);
        }

    }

    public void onScreenLiveStart() {
        // The views are null before initNoLazyViews runs, so an early call from the host changes
        // nothing.
        if (gameConnectHint != null && gameBtnDisconnect != null) {
            gameConnectHint.setText("画面连接成功！");
            gameBtnDisconnect.setVisibility(View.VISIBLE);
        }
    }

    public void onTimerUpdate(TimeUtils.TimeFormatResult liveTime) {
        if (gameLiveTimer != null) {
            // Example: hour "00", minute "05", second "09" shows "05:09", while hour "01" shows
            // "01:05:09". liveTime must not be null.
            if ("00".equalsIgnoreCase(liveTime.hour)) {
                gameLiveTimer.setText(String.format(Locale.getDefault(), "%s:%s", liveTime.minute, liveTime.second));
            } else {
                gameLiveTimer.setText(String.format(
                        Locale.getDefault(), "%s:%s:%s", liveTime.hour, liveTime.minute, liveTime.second));
            }
        }
    }



    @Override
    public boolean onBackClick() {
        // Returning true reports the back press as handled, so the activity does not close; the
        // user leaves through the confirm dialog.
        showDisconnectConfirmDialog();
        return true;
    }
}
