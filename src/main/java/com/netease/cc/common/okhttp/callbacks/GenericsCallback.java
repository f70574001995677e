/*
 * Parses a response body into the subclass's type argument through the given serializator, so a
 * subclass only handles onError and onResponse.
 */
package com.netease.cc.common.okhttp.callbacks;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import okhttp3.Response;

/**
 * T is read from the subclass's type argument, e.g. new OkJsonGenericCallBack&lt;Foo&gt;() {...}.
 */
public abstract class GenericsCallback<T> extends Callback<T> {

    private IGenericsSerializator mGenericsSerializator;

    public GenericsCallback(IGenericsSerializator serializator) {
        mGenericsSerializator = serializator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response) throws IOException {
        // Only the direct superclass is read, so the class must extend GenericsCallback itself
        // with a concrete type; otherwise the cast to ParameterizedType fails.
        Class<T> entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        return mGenericsSerializator.transform(response.body().string(), entityClass);
    }
}
