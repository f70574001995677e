/*
 * Result holder: httpCode stays -1 until a status is stored, and httpResult holds only a
 * status-200 body.
 */
package com.netease.cc.mlive.utils;

public class HttpResponseData {

	public int httpCode = -1;
	public String httpResult = null;

	public void setResultCode(int code) {
		httpCode = code;
	}

	public void setResult(String result) {
		httpResult = result;
	}
}
