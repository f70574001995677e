/*
 * Keeps one shared instance holding the OkHttpClient, a main-thread Handler and the error watch
 * dogs. Builders come from static factories. execute builds the call, enqueues it on OkHttp and
 * routes the outcome through sendFailResult or sendSuccessResult. Parsing runs on OkHttp's
 * callback thread, while both senders post to the main thread. On failure, each watch dog gets the
 * request's id, url, headers and params before the callback gets the exception. The status code
 * passed along is 0 when there was no response.
 */
package com.netease.cc.common.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.netease.cc.common.okhttp.builders.GetBuilder;
import com.netease.cc.common.okhttp.builders.PostUrlEncodeFormBuilder;
import com.netease.cc.common.okhttp.builders.PutMultipartFileBuilder;
import com.netease.cc.common.okhttp.callbacks.Callback;
import com.netease.cc.common.okhttp.requests.OkHttpRequest;
import com.netease.cc.common.okhttp.requests.RequestCall;
import com.netease.cc.common.okhttp.utils.IOkHttpErrorWatchDog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Entry point of the request library: the shared client, the builders, and the delivery of every
 * outcome on the main thread. Each failed request is also told to the error watch dogs.
 */
public class OkHttpUtils {

    /**
     * volatile, so getInstance's unlocked read sees a fully built instance.
     */
    private static volatile OkHttpUtils sInstance;

    private final OkHttpClient mOkHttpClient;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets watch dogs be added from any thread while the main thread iterates the
     * list in sendFailResult.
     */
    private final List<IOkHttpErrorWatchDog> mErrorWatchDogs = new CopyOnWriteArrayList<>();

    private OkHttpUtils(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
    }

    /**
     * A new instance on every call, so a new client starts with no watch dogs.
     */
    public static synchronized OkHttpUtils initClient(OkHttpClient okHttpClient) {
        sInstance = new OkHttpUtils(okHttpClient);
        return sInstance;
    }

    /**
     * If no client was set beforehand, a default OkHttpClient is created on first use.
     */
    public static OkHttpUtils getInstance() {
        if (sInstance == null) {
            initClient(new OkHttpClient());
        }
        return sInstance;
    }

    /**
     * Each call returns a fresh builder; nothing is shared between requests.
     */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostUrlEncodeFormBuilder postUrlEncodeForm() {
        return new PostUrlEncodeFormBuilder();
    }

    public static PutMultipartFileBuilder putMultipartFileBuilder() {
        return new PutMultipartFileBuilder();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public void addHttpErrorWatchDog(IOkHttpErrorWatchDog watchDog) {
        mErrorWatchDogs.add(watchDog);
    }

    /**
     * Answers outside 2xx, unparsable bodies and requests that can't be built all end in onError;
     * a canceled call reaches no callback.
     */
    public void execute(final RequestCall requestCall, final Callback callback) {
        Call call;
        try {
            // Any exception from building the call is reported through onError with status 0
            // rather than thrown to the caller.
            call = requestCall.buildCall();
        } catch (Exception e) {
            sendFailResult(requestCall, e, 0, callback);
            return;
        }
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A canceled call ends silently: neither the watch dogs nor the callback hear of
                // it.
                if (!call.isCanceled()) {
                    sendFailResult(requestCall, e, 0, callback);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        return;
                    }
                    // isSuccessful covers codes 200 to 299. For example, a 404 reaches onError
                    // with statusCode 404 and the code in the message.
                    if (!response.isSuccessful()) {
                        sendFailResult(requestCall, new IOException("request failed, response code: "
                                + response.code()), response.code(), callback);
                        return;
                    }
                    // parseNetworkResponse runs here on OkHttp's thread; only the delivery of its
                    // result moves to the main thread. A throw becomes onError carrying the
                    // response code, for example 200.
                    sendSuccessResult(callback.parseNetworkResponse(response), response.code(), callback);
                } catch (Exception e) {
                    sendFailResult(requestCall, e, response.code(), callback);
                } finally {
                    // The body is closed once parsing returns, so a parser must read everything it
                    // needs before returning.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private void sendFailResult(final RequestCall requestCall, final Exception e, final int statusCode,
                                final Callback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The request details are read on the main thread at delivery time, once per
                // failure.
                OkHttpRequest request = requestCall.getOkHttpRequest();
                for (IOkHttpErrorWatchDog watchDog : mErrorWatchDogs) {
                    watchDog.onError(request.getId(), request.getUrl(), request.getHeadersText(),
                            request.getParamsText(), e);
                }
                // The watch dogs are told even when no callback was given.
                if (callback != null) {
                    callback.onError(e, statusCode);
                }
            }
        });
    }

    /**
     * Unchecked because Callback is used as a raw type, so result is passed as a plain Object.
     */
    @SuppressWarnings("unchecked")
    private void sendSuccessResult(final Object result, final int statusCode, final Callback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(result, statusCode);
                }
            }
        });
    }
}
