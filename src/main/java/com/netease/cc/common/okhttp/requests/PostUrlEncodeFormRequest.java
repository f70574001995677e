/*
 * Builds a POST whose body is the params as an application/x-www-form-urlencoded form; the url is
 * used as collected.
 */
package com.netease.cc.common.okhttp.requests;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The params are the url-encoded form body.
 */
public class PostUrlEncodeFormRequest extends OkHttpRequest {

    public PostUrlEncodeFormRequest(String url, Object tag, Map<String, String> params,
                                    Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
    }

    @Override
    protected RequestBody buildRequestBody() {
        FormBody.Builder builder = new FormBody.Builder();
        // With no params, the result is an empty form body rather than no body, so the POST still
        // carries a body.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // FormBody encodes each name and value, keeping map order.
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    @Override
    protected Request buildRequest(Request.Builder builder, RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}
