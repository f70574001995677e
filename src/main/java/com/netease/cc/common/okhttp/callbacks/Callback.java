package com.netease.cc.common.okhttp.callbacks;

import okhttp3.Response;

/**
 * parseNetworkResponse runs on the request's thread; onError and onResponse arrive on the main
 * thread with the HTTP status code (0 when no answer came).
 */
public abstract class Callback<T> {

    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Exception e, int statusCode);

    public abstract void onResponse(T response, int statusCode);
}
