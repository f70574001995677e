/*
 * Screen where the user picks one game from a three-column grid after connecting. It is the
 * passive view of a presenter pair. initViews wires widgets and listeners and shows the loading
 * state. initData builds the presenter from the connect info in the Intent and asks it for data,
 * and the presenter answers through showAllGames, showEmpty, showError or updateGameItem. Grid
 * taps and the next button are forwarded to the presenter, while the disconnect button asks for
 * confirmation and then returns to the QR scan screen.
 */
package com.netease.cc.cclivehelper.ui.gameselect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.netease.cc.cclivehelper.App;
import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseActivity;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;
import com.netease.cc.cclivehelper.utils.ResUtil;
import com.netease.cc.cclivehelper.utils.Toasts;
import com.netease.cc.cclivehelper.utils.ViewUtil;
import com.netease.cc.cclivehelper.widget.ImageLoadAutoPauseScrollListener;
import com.netease.cc.cclivehelper.widget.StateLayout;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonConfirmDialogFragment;
import com.netease.cc.cclivehelper.widget.recyclerview.divider.GridSpacingItemDecoration;
import com.netease.cc.cclivehelper.widget.recyclerview.listener.OnItemClickListener;

public class GameSelectActivity
        extends BaseActivity
        implements GameSelectContract.View {

    private GameSelectPresenter presenter = null;
    private GameSelectListAdapter gameSelListAdapter = null;
    private RecyclerView gameSelAllGames = null;
    private CommonConfirmDialogFragment disConnDlg;
    private TextView btnDisconnect, btnNext;
    private StateLayout viewStateLayout = null;

    /**
     * The extra key "connectInfo" must match the key initData reads back.
     */
    public static void start(Context context, QRScanActivity.ConnectInfo connectInfo) {
        Intent starter = new Intent(context, GameSelectActivity.class);
        starter.putExtra("connectInfo", connectInfo);
        context.startActivity(starter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_select;
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        setTopTitle(ResUtil.getString(R.string.title_top_bar));
        viewStateLayout = findViewById(R.id.view_state);
        gameSelAllGames = findViewById(R.id.game_sel_rv_game_list);
        btnDisconnect = findViewById(R.id.game_sel_btn_disconnect);

        // Taps on both the error state and the empty state re-request the list; the null check
        // covers the time before initData creates the presenter.
        viewStateLayout.setErrAndEmptyClickListner(
            new StateLayout.OnErrAndEmptyClickListener() {
                @Override
                public void onErrClick() {
                    if (presenter != null) {
                        presenter.requestGameData();
                    }
                }

                @Override
                public void onEmptyClick() {
                    if (presenter != null) {
                        presenter.requestGameData();
                    }
                }
            }
        );

        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. Confirming shows a toast, finishes this
                // screen and opens the QR scanner; cancelling does nothing.
                disConnDlg = CommonConfirmDialogFragment.newInstance(
                        "确定断开连接？",
                        "取消",
                        "断开连接",
                        new CommonConfirmDialogFragment.CommonConfirmListener() {
                            @Override
                            public void onConfirmClicked() {
                                Toasts.toastShort(App.getApplication(), "连接已断开");
                                finish();
                                QRScanActivity.start(GameSelectActivity.this);
                            }

                            @Override
                            public void onCancelClicked() {}
                        }
                ).show(getSupportFragmentManager());
            }
        });

        btnNext = findViewById(R.id.game_sel_btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter only moves on if a game has already been selected.
                presenter.readyToGuidePage();
            }
        });

        // The span count of 3 must match the 3 passed to GridSpacingItemDecoration below, or the
        // spacing is calculated for the wrong number of columns.
        gameSelAllGames.setLayoutManager(new GridLayoutManager(App.getApplication(), 3));
        gameSelAllGames.setHasFixedSize(true);
        ViewUtil.disableRecyclerViewChangedBlink(gameSelAllGames);
        gameSelAllGames.addItemDecoration(
                new GridSpacingItemDecoration(3, ResUtil.getDimensionPixelSize(
                        R.dimen.game_category_item_margin),
                        false
                )
        );
        gameSelAllGames.addOnScrollListener(
                new ImageLoadAutoPauseScrollListener(gameSelAllGames.getContext())
        );

        // The adapter position goes to the presenter, which owns the selection state and the list
        // the adapter shows.
        gameSelListAdapter = new GameSelectListAdapter(R.layout.item_game_sel_game);
        gameSelListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                presenter.updateGameItemStatus(pos);
            }
        });
        gameSelAllGames.setAdapter(gameSelListAdapter);
        // Loading stays visible until the presenter reports content, an empty list or an error.
        showLoading();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // getParcelableExtra returns null if the screen was started without this extra; the
        // presenter receives whatever is there.
        QRScanActivity.ConnectInfo info =
                getIntent().getParcelableExtra("connectInfo");
        presenter = new GameSelectPresenter(info);
        presenter.onAttach(this);
        presenter.requestGameData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDetach();
    }

    @Override
    public void showLoading() {
        viewStateLayout.showLoading();
    }

    @Override
    public void showError(String msg) {
        // The message is ignored; the state layout shows its generic error view, and tapping it
        // retries.
        viewStateLayout.showError();
    }

    @Override
    public void showEmpty() {
        viewStateLayout.showEmpty();
    }

    @Override
    public void updateGameItem(int lastPos, int position) {
        // Called only after a selection, so the next button is styled as active from the first
        // pick onward and never reverts.
        btnNext.setBackgroundResource(R.drawable.btn_common_blue_pressed);
        btnNext.setTextColor(ResUtil.getColor(R.color.white));
        // lastPos is -1 before any pick. For example, picking 4 after 2 redraws both cells, while
        // a first pick redraws only the new one.
        if (lastPos >= 0 && lastPos != position)
            gameSelListAdapter.notifyItemChanged(lastPos);
        gameSelListAdapter.notifyItemChanged(position);
    }

    @Override
    public void showAllGames(@NonNull GameSelectAllGame allGames, int position) {
        gameSelListAdapter.setData(allGames.allGames);
        // -1 means the saved game was not found in the list; otherwise the grid scrolls to that
        // game.
        if (position != -1)
            gameSelAllGames.scrollToPosition(position);
        viewStateLayout.showContent();
    }
}
