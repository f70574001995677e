/*
 * Callbacks CameraRecorder invokes for stream creation, stream errors, restarts and CDN
 * disconnects.
 */
package com.netease.cc.mlive.stream;

public interface CameraRecorderCallback {
    void onLiveCreated(int fps, int vbr, int width, int height);

    void onMedaDataError();

    void onVideoFrameTimeout();

    void onAnchorRestart();

    void onCdnDisconnected();
}
