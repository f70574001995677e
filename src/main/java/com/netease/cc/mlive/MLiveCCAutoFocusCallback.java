package com.netease.cc.mlive;

/**
 * 对焦的回调接口
 *
 * */

public interface MLiveCCAutoFocusCallback {
    /**
     * 自动对焦的回调
     *
     * @param success true 对焦成功，false 对焦失败
     */
    void onAutoFocused(boolean success);
}
