/*
 * Message codes go in Message.what, with the argument in arg1 or obj, and each maps to one of
 * these methods through a handleMessage implementation such as CameraPreviewMgr's.
 */
package com.netease.cc.mlive.camera;

public interface CameraPreviewMgrInterface {
    //事件定义
    //开关闪光灯事件
    public static final int MSG_ENABLE_FLASH_LIGHT = 201;
    //设置相机前后事件
    public static final int MSG_SET_CAMERA_FACE = 202;
    //自动对焦事件
    public static final int MSG_AUTO_FOCUS = 203;
    //细粒度的设置美颜参数
    public static final int MSG_SET_BEAUTY_PARAM = 204;
    //设置美颜为默认参数
    public static final int MSG_SET_BEAUTY_DEFAULT = 206;
    //开关当前摄像头的预览
    public static final int MSG_SWITCH_CAMERA_PREVIEW = 207;

    //是否启用闪光灯
    boolean enableFlashLight(boolean isEnable);

    //设置摄像头前后
    void setCameraFacing(int cameraFacing);

    //自动聚焦
    void autoFocus();

    //设置细粒度的美颜参数
    void setBeautyParam(int type, float value);

    //设置美颜为默认
    public void setBeautyDefaultParam();

    //开关当前预览
    public void switchCameraPreview(boolean switchOn);
}
