package com.netease.cc.common.okhttp.callbacks;

import org.json.JSONObject;

import okhttp3.Response;

/**
 * A body that is not a JSON object ends in onError.
 */
public abstract class OkJsonObjectCallBack extends Callback<JSONObject> {

    @Override
    public JSONObject parseNetworkResponse(Response response) throws Exception {
        return new JSONObject(response.body().string());
    }
}
