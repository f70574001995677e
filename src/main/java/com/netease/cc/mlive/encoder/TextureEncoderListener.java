/*
 * Callbacks an encoder uses to hand out encoded frames and report errors, init and latency, and to
 * query user info, mode flags, send backlog, mirroring and audio start time.
 */
package com.netease.cc.mlive.encoder;

import com.netease.cc.mlive.utils.UserConfig;

public interface TextureEncoderListener {
    void onFrameNew(byte[] data, int length, long timestamps);
    void onDeviceError(int errCode);
    void onEncoderInit();

    UserConfig getUserInfo();
    boolean useVbrMode();
    boolean useProfile();
    long getWaitSend();
    void updateEncodeLatency(long encodeTimeAvg, long encodeTimeMax);
    boolean isFrontCameraUploadMirror();
    long getAudioStartTime();
}
