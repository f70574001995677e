package com.netease.cc.common.okhttp.utils;

/**
 * Receives request failures; header and params arrive as flat strings, not maps.
 */
public interface IOkHttpErrorWatchDog {

    /**
     * api请求接口的错误回调
     *
     * @param id     每个请求的id
     * @param url    请求的url
     * @param header 请求头
     * @param params 请求带的参数
     * @param e      错误的原因
     */
    void onError(int id, String url, String header, String params, Exception e);
}
