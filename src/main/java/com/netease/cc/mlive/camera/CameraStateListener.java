/*
 * Callbacks CameraMgr fires after opening or releasing a camera and after auto focus.
 */
package com.netease.cc.mlive.camera;

public interface CameraStateListener {
    public boolean onCameraOpened(boolean isSuccess);
    public boolean onCameraRelease(boolean isSuccess);
    public void onAutoFocusCallback(boolean isSuccess);
}
