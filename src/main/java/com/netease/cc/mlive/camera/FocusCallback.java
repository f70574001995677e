/*
 * Single callback reporting whether an auto-focus attempt succeeded.
 */
package com.netease.cc.mlive.camera;

/**
 * 返回对焦结果
 */

public interface FocusCallback {
	public void onAutoFocused(boolean isSuccess);
}
