/*
 * Overlay and mirroring settings an encoder accepts: logo and watermark bitmaps with size and
 * position, plus front-camera upload mirroring.
 */
package com.netease.cc.mlive.encoder;

import android.graphics.Bitmap;

public interface EncoderInterface {
    void setDrawLogo(Bitmap bitmap, int width, int height, int HPosition);

    void setWaterMark(Bitmap bitmap, int width, int height, int HPosition);

    void setFrontUploadMirror(boolean enable, int cameraFace);

}
