/*
 * Holds what a builder collected and turns it into an OkHttp Request. generateRequest sets url,
 * tag and headers, asks the subclass for a body, then lets the subclass finish the builder with
 * its method and url. build wraps this object in a RequestCall, which calls generateRequest each
 * time it builds a call.
 */
package com.netease.cc.common.okhttp.requests;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * What a builder collected; subclasses give the method and the body.
 */
public abstract class OkHttpRequest {
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;
    protected int id;

    protected OkHttpRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                            int id) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    protected abstract RequestBody buildRequestBody();

    protected abstract Request buildRequest(Request.Builder builder, RequestBody requestBody);

    public RequestCall build() {
        return new RequestCall(this);
    }

    /**
     * Throws when the url is missing or not http(s).
     */
    public Request generateRequest() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            // Replaces every header on the builder; when there is no headers map, none are added.
            builder.headers(Headers.of(headers));
        }
        return buildRequest(builder, buildRequestBody());
    }

    /**
     * url with params added to its query.
     */
    protected String urlWithParams() {
        // HttpUrl.get throws IllegalArgumentException for a url it cannot parse, so a bad url
        // fails while the request is being built.
        HttpUrl httpUrl = HttpUrl.get(url);
        if (params == null) {
            return httpUrl.toString();
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getHeadersText() {
        return headers == null ? "" : Headers.of(headers).toString();
    }

    public String getParamsText() {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Plain text without encoding, joined by '&' in map order, e.g. {a=1, b=2} gives
                // "a=1&b=2"; empty when there are no params.
                sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return sb.toString();
    }
}
