package com.netease.cc.mlive.screenrecorder;

import com.netease.cc.mlive.render.OffScreenFBO;

/**
 * The FBO the screen picture is composed in before it goes to the encoder.
 */
public class ScreenFBO extends OffScreenFBO {

    /**
     * Binds the FBO as it is, without clearing, to read it back or draw over it.
     */
    public void BindFrameBuffer() {
        bindFBO();
    }
}
