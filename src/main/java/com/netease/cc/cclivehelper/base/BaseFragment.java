/*
 * Abstract fragment that splits setup into work done on every view creation and data loaded
 * lazily, only once. The lazy load runs the first time the fragment is both visible and has a
 * view. Visibility arrives from setUserVisibleHint or onHiddenChanged, and onCreateView marks the
 * fragment prepared. Both paths call lazyLoad, which checks all three flags before running
 * initLazyData.
 */
package com.netease.cc.cclivehelper.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

/**
 * 所有fragment的基类
 *
 */

public abstract class BaseFragment extends Fragment {

    /** 当前的fragment是不是已经可见了 */
    private boolean hasVisible = false;

    /** 标志位，标志Fragmentd已经初始化完成 */
    private boolean isPrepared = false;
    /** 是否首次加载，初始为true，加载后为false */
    private boolean isFirstLoad = true;

    /**
     * The inflated root is kept and reused, so the same view object comes back when the fragment's
     * view is recreated.
     */
    protected View self;

    protected Activity attachedActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared again in onDetach, so it is null whenever the fragment is not attached.
        attachedActivity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attachedActivity = null;
    }

    /**
     * Visibility comes from either the user hint or show/hide; both update hasVisible and call
     * onVisible or onInvisible. onVisible loads the lazy data once the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // 对用户而言可见的回调
        if (getUserVisibleHint()) {
            hasVisible = true;
            onVisible();
        }
        else {
            hasVisible = false;
            onInvisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hasVisible = true;
            onVisible();
        }
        else {
            hasVisible = false;
            onInvisible();
        }
    }

    protected void onInvisible() {
    }

    protected void onVisible() {
        lazyLoad();
    }

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (self == null) {
            self = inflater.inflate(getLayoutId(), container, false);
        }

        // A reused root may still sit in its previous container; it is detached first, because a
        // view can have only one parent.
        if (self.getParent() != null) {
            ViewGroup parent = (ViewGroup) self.getParent();
            parent.removeView(self);
        }
        isPrepared = true;
        // Covers visibility that arrived before the view existed. For example, if
        // setUserVisibleHint(true) ran while isPrepared was false, lazyLoad did nothing then, and
        // this call now runs initLazyData.
        lazyLoad();
        initNoLazyViews(self, savedInstanceState);
        initNoLazyData(self, savedInstanceState);
        return self;
    }


    /** ** 判断是否需要懒加载 */
    protected void lazyLoad() {
        // 首次加载
        if (isPrepared && hasVisible && isFirstLoad) {
            // Cleared before initLazyData and never reset, so initLazyData runs at most once per
            // fragment instance.
            isFirstLoad = false;
            initLazyData();
        }
    }

    /**
     * 懒加载
     */
    protected void initLazyData() {

    }


    protected abstract void initNoLazyViews(View self, Bundle savedInstanceState);


    /**
     * Unchecked cast to the caller's expected type, so a mismatch fails with ClassCastException at
     * the call site; self is only set once onCreateView has run.
     */
    protected <V extends View> V findView(int viewId) {
        return (V) self.findViewById(viewId);
    }

    protected abstract void initNoLazyData(View self, Bundle savedInstanceState);

    protected void runOnUi(Runnable runnable) {
        AndroidSchedulers.mainThread().scheduleDirect(runnable);
    }

    protected void runOnUiDelay(Runnable runnable, long delayTime, TimeUnit timeUnit) {
        AndroidSchedulers.mainThread().scheduleDirect(runnable, delayTime, timeUnit);
    }
}
