/*
 * View contract that a presenter calls to show loading, empty or error states and to obtain a
 * Context.
 */
package com.netease.cc.cclivehelper.base;

import android.content.Context;

/**
 * 基类View
 */

public interface BaseView {


    void showLoading();

    void showEmpty();

    void showError(String msg);

    Context getActivityContext();
}
