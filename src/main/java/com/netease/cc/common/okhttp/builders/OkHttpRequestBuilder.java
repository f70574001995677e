/*
 * Holds the fields every request type shares and fills them through chained setters. Each
 * subclass's build turns these fields into a request of its own HTTP method.
 */
package com.netease.cc.common.okhttp.builders;

import com.netease.cc.common.okhttp.requests.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of the request builders; every setter returns the concrete builder for chaining.
 */
@SuppressWarnings("unchecked")
public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected int id;

    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public T addHeader(String key, String val) {
        if (headers == null) {
            // LinkedHashMap keeps headers in the order they were added; adding the same name again
            // overwrites its earlier value, so only one value per name is sent.
            headers = new LinkedHashMap<>();
        }
        headers.put(key, val);
        return (T) this;
    }

    public T addParams(String key, String val) {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return (T) this;
    }

    public T addParams(String key, int val) {
        // The int is stored as decimal text, e.g. 42 becomes "42".
        return addParams(key, String.valueOf(val));
    }

    public abstract RequestCall build();
}
