/*
 * Turns a raw response string into an instance of the requested class.
 */
package com.netease.cc.common.okhttp.callbacks;

public interface IGenericsSerializator {
	<T> T transform(String response, Class<T> classOfT);
}
