/*
 * Collects a GET request's url, headers and query params, then hands them to GetRequest, whose
 * RequestCall is what callers execute.
 */
package com.netease.cc.common.okhttp.builders;

import com.netease.cc.common.okhttp.requests.GetRequest;
import com.netease.cc.common.okhttp.requests.RequestCall;

import java.util.Map;

/**
 * GET; the params go into the url's query.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> implements HasParamsable {

    /**
     * Replaces the whole param map, including entries added earlier with addParams; later
     * addParams calls then write into the given map.
     */
    @Override
    public GetBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    public RequestCall build() {
        return new GetRequest(url, tag, params, headers, id).build();
    }
}
