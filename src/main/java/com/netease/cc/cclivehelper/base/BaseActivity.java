/*
 * Abstract activity that fixes the creation order for subclasses: inflate getLayoutId, look up the
 * optional top bar, run initData, then either tint the status bar or make it translucent. A
 * subclass can skip that whole sequence by returning true from hookBeforeSetContentView. Rx
 * disposables registered through add are gathered in one composite and cleared in onDestroy, and
 * helpers post work to the main thread.
 */
package com.netease.cc.cclivehelper.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.widget.StatusBarUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * UI 基类Activity
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Created lazily by add; stays null if nothing is ever added, which onDestroy checks for.
     */
    protected CompositeDisposable subscriptions;
    @Nullable
    protected TextView topTitle;
    @Nullable
    protected ImageView topBackBtn;

    @Nullable
    protected View.OnClickListener onTopBackClickListenr;

    protected void add(Disposable subscription) {
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
        }
        subscriptions.add(subscription);
    }

    /**
     * Returning true makes onCreate skip layout inflation, view and data setup, and status-bar
     * styling, leaving all of them to the subclass.
     */
    protected boolean hookBeforeSetContentView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!hookBeforeSetContentView()){
            setContentView(getLayoutId());
            initViews(savedInstanceState);
            initData(savedInstanceState);

            // Zero, the default, means "no colour", so the status bar is made translucent instead
            // of tinted.
            if (getStatusBarColor() != 0) {
                StatusBarUtil.setColor(this, getStatusBarColor());
            }else {
                StatusBarUtil.setTranslucent(this);
            }
        }
    }

    protected int getStatusBarColor() {
        return 0;
    }

    protected void setTopBackBtnVisibility(boolean isVisibility) {
        if (topBackBtn != null) {
            topBackBtn.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        }
    }

    protected void setTopTitle(CharSequence title) {
        if (topTitle != null) {
            topTitle.setText(title);
        }
    }

    protected void setTopBackListener(View.OnClickListener onClickListener) {
        this.onTopBackClickListenr = onClickListener;
    }

    /**
     * Both views are looked up by id and may be absent from the layout; they then stay null, and
     * setTopTitle and setTopBackBtnVisibility do nothing.
     */
    protected void initViews(Bundle savedInstanceState) {
        topTitle = (TextView) findViewById(R.id.top_bar_tv_title);
        topBackBtn = (ImageView) findViewById(R.id.topbar_iv_back);
        if (topBackBtn != null) {
            topBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The default back action runs first, then the extra listener from
                    // setTopBackListener, which receives the back button view.
                    onBackPressed();
                    if (onTopBackClickListenr != null) {
                        onTopBackClickListenr.onClick(topBackBtn);
                    }
                }
            });
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstanceState);

    /**
     * Queues the runnable on the main thread rather than running it inline; the returned
     * Disposable is dropped, so onDestroy does not cancel it.
     */
    protected void runOnUi(Runnable runnable) {
        AndroidSchedulers.mainThread().scheduleDirect(runnable);
    }

    protected void runOnUiDelay(Runnable runnable, long delayTime, TimeUnit timeUnit) {
        AndroidSchedulers.mainThread().scheduleDirect(runnable, delayTime, timeUnit);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes every added subscription but leaves the composite usable, unlike dispose.
        if (null != subscriptions) {
            subscriptions.clear();
        }
    }
}
