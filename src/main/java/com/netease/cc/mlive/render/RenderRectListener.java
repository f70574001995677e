package com.netease.cc.mlive.render;

/**
 * Draws the preview render rects on the surface that is bound, from the GL thread.
 */
public interface RenderRectListener {
    void drawPreviewRenderRect();
}
