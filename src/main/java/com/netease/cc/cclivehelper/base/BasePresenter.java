/*
 * Contract for presenters bound to a view: onAttach receives the view and onDetach releases it.
 */
package com.netease.cc.cclivehelper.base;

/**
 * 基类Presenter
 */
public interface BasePresenter<T extends BaseView> {

    void onAttach(T mvpView);

    void onDetach();
}
