/*
 * Builds an instance of the requested class from a JSON body, using one Gson per serializator.
 */
package com.netease.cc.common.okhttp.callbacks;

import com.google.gson.Gson;

public class JsonGenericSerializator implements IGenericsSerializator {

    private final Gson mGson = new Gson();

    @Override
    public <T> T transform(String response, Class<T> classOfT) {
        return mGson.fromJson(response, classOfT);
    }
}
