/*
 * Collects a form POST whose fields, gathered as params, become the request body through
 * PostUrlEncodeFormRequest, not the url's query.
 */
package com.netease.cc.common.okhttp.builders;

import com.netease.cc.common.okhttp.requests.PostUrlEncodeFormRequest;
import com.netease.cc.common.okhttp.requests.RequestCall;

import java.util.Map;

/**
 * POST of an application/x-www-form-urlencoded body made from content.
 */
public class PostUrlEncodeFormBuilder extends OkHttpRequestBuilder<PostUrlEncodeFormBuilder> {

    /**
     * Replaces every field added before with addParams.
     */
    public PostUrlEncodeFormBuilder content(Map<String, String> content) {
        this.params = content;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PostUrlEncodeFormRequest(url, tag, params, headers, id).build();
    }
}
