/*
 * Wraps a built OkHttpRequest for sending. Optional per-call timeouts are set first. buildCall
 * then makes an OkHttp Call on the shared client, or on a copy of it carrying those timeouts.
 * cancel stops the call that was built last.
 */
package com.netease.cc.common.okhttp.requests;

import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.callbacks.Callback;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * A built request; each execute sends it anew, with the timeouts set here (ms) over the client's.
 */
public class RequestCall {

    private final OkHttpRequest mOkHttpRequest;
    private Call mCall;
    /**
     * Zero, the default, or a negative value keeps the client's own timeout for that phase.
     */
    private long mConnTimeOut;
    private long mReadTimeOut;
    private long mWriteTimeOut;

    public RequestCall(OkHttpRequest request) {
        mOkHttpRequest = request;
    }

    public RequestCall connTimeOut(long connTimeOut) {
        mConnTimeOut = connTimeOut;
        return this;
    }

    public RequestCall readTimeOut(long readTimeOut) {
        mReadTimeOut = readTimeOut;
        return this;
    }

    public RequestCall writeTimeOut(long writeTimeOut) {
        mWriteTimeOut = writeTimeOut;
        return this;
    }

    public Call buildCall() {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        if (mConnTimeOut > 0 || mReadTimeOut > 0 || mWriteTimeOut > 0) {
            // The copy from newBuilder changes only the timeouts set here; e.g. readTimeOut(5000)
            // alone gives a 5 s read timeout with the shared client's connect and write timeouts.
            OkHttpClient.Builder builder = client.newBuilder();
            if (mConnTimeOut > 0) {
                builder.connectTimeout(mConnTimeOut, TimeUnit.MILLISECONDS);
            }
            if (mReadTimeOut > 0) {
                builder.readTimeout(mReadTimeOut, TimeUnit.MILLISECONDS);
            }
            if (mWriteTimeOut > 0) {
                builder.writeTimeout(mWriteTimeOut, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }
        // generateRequest runs anew for each call, and mCall keeps only the latest call so that
        // cancel reaches it.
        mCall = client.newCall(mOkHttpRequest.generateRequest());
        return mCall;
    }

    public void execute(Callback callback) {
        OkHttpUtils.getInstance().execute(this, callback);
    }

    public void cancel() {
        if (mCall != null) {
            // Before any buildCall there is nothing to cancel, and this does nothing.
            mCall.cancel();
        }
    }

    public OkHttpRequest getOkHttpRequest() {
        return mOkHttpRequest;
    }
}
