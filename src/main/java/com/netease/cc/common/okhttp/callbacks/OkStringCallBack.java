/*
 * Hands the whole response body on as a string, so subclasses supply only onError and onResponse.
 */
package com.netease.cc.common.okhttp.callbacks;

import java.io.IOException;

import okhttp3.Response;

public abstract class OkStringCallBack extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws IOException {
        return response.body().string();
    }
}
