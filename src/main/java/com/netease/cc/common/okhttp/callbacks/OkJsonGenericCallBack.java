/*
 * Abstract generic callback that always gives GenericsCallback a new JsonGenericSerializator.
 */
package com.netease.cc.common.okhttp.callbacks;

public abstract class OkJsonGenericCallBack<T> extends GenericsCallback<T> {

    public OkJsonGenericCallBack() {
        super(new JsonGenericSerializator());
    }
}
