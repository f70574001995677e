/*
 * Plain holder for a camera's preview and picture sizes, facing and sensor orientation.
 */
package com.netease.cc.mlive.camera;

public class CameraMode {
    //相机预览宽度
    public int previewWidth;
    //相机预览高度
    public int previewHeight;

    public int pictureWidth;

    public int pictureHeight;

    public boolean  isFront;

    public int  orientation;
}
