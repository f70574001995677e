package com.netease.cc.mlive.encoder;

import android.graphics.SurfaceTexture;

/**
 * Receives camera frames and encoder lifecycle calls from the render side.
 */
public interface FrameListener {
    void frameAvailable(int textureId, SurfaceTexture st);

    /*
     * @param width 视频宽
     * @param height 视频高
     * @param fps 视频帧率
     * @param vbr 视频码率
     */
    boolean startEncode(int width, int height, int fps, int vbr);
    /*
     * 码参和分辨率用默认的
     * */
    void startEncode();

    void stopEncode();

    void onSurfaceCreated();

    /**
     * Frees the encoder. Later calls should do nothing.
     */
    void release();
}
