/*
 * Presenter base that holds the attached view and collects Rx subscriptions; onDetach drops the
 * view and clears every subscription added through add.
 */
package com.netease.cc.cclivehelper.base;

import android.support.annotation.NonNull;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * UI 绑定生命周期的Presenter
 */
public abstract class BaseRxPresenter<T extends BaseView> implements BasePresenter<T> {

    protected T mvpView;
    private CompositeDisposable subscriptions;

    @Override
    public void onAttach(@NonNull T mvpView) {
        this.mvpView = mvpView;
    }

    protected void add(Disposable subscription) {
        if (subscriptions == null) {
            subscriptions = new CompositeDisposable();
        }
        subscriptions.add(subscription);
    }

    @Override
    public void onDetach() {
        // mvpView is null after detach, so any later callback that touches it must check it first.
        mvpView = null;
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }
}
