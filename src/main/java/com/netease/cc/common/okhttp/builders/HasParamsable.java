/*
 * Contract for request builders that accept parameters one key-value pair at a time or as a whole
 * map, each call returning an OkHttpRequestBuilder.
 */
package com.netease.cc.common.okhttp.builders;

import java.util.Map;

public interface HasParamsable {
    //添加单个键值对参数
    OkHttpRequestBuilder addParams(String key, String val);

    //添加Map参数
    OkHttpRequestBuilder params(Map<String, String> params);
}
