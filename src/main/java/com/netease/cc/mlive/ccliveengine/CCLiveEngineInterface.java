/*
 * Public contract of the live-streaming engine: lifecycle (release, onPause, onResume, restart),
 * capture and encoding settings, starting and stopping a live stream with a LiveConfig, reading
 * stream statistics, and overlays such as watermark, privacy bitmap and render rectangles.
 * Listeners for live and publish events are registered separately. Each MSG_ constant is a
 * distinct int code whose name mirrors one of these operations or an engine event.
 */
package com.netease.cc.mlive.ccliveengine;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.LiveEventListener;
import com.netease.cc.mlive.MLiveCCPublishStreamStateListener;
import com.netease.cc.mlive.RenderRect;

import org.json.JSONObject;

/**
 * mlive sdk 接口
 */

public interface CCLiveEngineInterface {

    /**
     * Codes 101 to 150 follow the setter and action methods below; numbers such as 117, 118, 122,
     * 126, 127 and 133 are left unused, and release takes the highest, 150.
     */
    static final int MSG_INIT               = 101;
    static final int MSG_RESUME             = 102;
    static final int MSG_PAUSE              = 103;
    static final int MSG_SET_LIVE_ORIENTATION = 104;
    static final int MSG_SET_ZOOMIN_SCALE   = 105;
    static final int MSG_ENABLE_LOG         = 106;
    static final int MSG_SET_DEV_MODE       = 107;
    static final int MSG_SET_LIVE_LISTENER  = 108;
    static final int MSG_SET_PUBLISH_LISTENER = 109;
    static final int MSG_RESET_LIVE_TITLE   = 110;
    static final int MSG_SET_VIDEO_FRAME_RATE = 111;
    static final int MSG_SET_VIDEO_BIT_RATE = 112;
    static final int MSG_MUTE_AUDIO         = 113;
    static final int MSG_UPLOAD_TEST        = 114;
    static final int MSG_SET_VIDEO_QUALITY  = 115;
    static final int MSG_SET_FRONT_UPLOAD_MIRROR  = 116;
    static final int MSG_RESTART            = 119;
    static final int MSG_SET_LIVE_MODE      = 120;
    static final int MSG_SET_WATER_MARK    = 121;
    static final int MSG_SET_VIDEO_SIZE     = 123;
    static final int MSG_ENABLE_PRIVACY_MODE = 124;
    static final int MSG_SET_PRIVACY_BITMAP = 125;
    static final int MSG_SAVE_PICTURE       = 128;
    static final int MSG_SET_USER_INFO       = 129;
    static final int MSG_UPDATE_STREAM_STATE = 130;
    static final int MSG_START_STREAM       = 131;
    static final int MSG_ENABLE_CAPTURE_SCREEN = 132;
    static final int MSG_START_RTMP_BRIDGE  = 134;
    static final int MSG_STOP_RTMP_BRIDGE   = 135;
    static final int MSG_ADD_RENDER_RECT   = 136;
    static final int MSG_REMOVE_RENDER_RECT   = 137;
    static final int MSG_UPDATE_RENDER_RECT   = 138;
    static final int MSG_SEND_USER_FRAME   = 139;
    static final int MSG_RELEASE            = 150;



    /**
     * A separate band from 3000 up names engine conditions (codec or device errors, background
     * timeout, anchor restart) and live start and stop, with game type at 4002, so none of them
     * can collide with the 101 to 150 codes.
     */
    static final int MSG_MEDIACODEC_ERROR        = 3000;
    static final int MSG_BACKGROUND_TIMEOUT      = 3001;
    static final int MSG_DEVICE_ERROR            = 3002;
    static final int MSG_ANCHOR_RESTART          = 3003;
    static final int MSG_START_LIVE            = 3004;
    static final int MSG_STOP_LIVE            = 3005;
    static final int MSG_SET_GAME_TYPE        = 4002;



    /**
     * Publish-state and live-event listeners are separate objects set through their own setters,
     * whose names match MSG_SET_PUBLISH_LISTENER and MSG_SET_LIVE_LISTENER.
     */
    void setPublishStateListener(MLiveCCPublishStreamStateListener listener);

    void setMLiveCCListener(LiveEventListener mliveCCListner);

    /**
     * 释放资源，摄像机，编码器等等
     */
    void release();

    /**
     * pause
     */
    void onPause();

    /**
     * resume
     */
    void onResume();

    /**
     * 开启Log
     * @param enableLog
     */
    void enableLog(boolean enableLog);

    /**
     * 是否开启诊断模式
     * @param isDev
     */
    void setDevMode(boolean isDev);

    /**
     * 设置手机方向
     * @param orientation
     */
    void setLiveOrientation(int orientation);

    /**
     * 前置摄像机上行时，是否镜像。。
     * @param mirror
     */
    void setFrontUploadMirror(boolean mirror);

    /**
     * 静音
     * @param mute
     */
    void muteAudio(boolean mute);

    /**
     * 重置视频分辨率
     * @param width
     * @param height
     */
    void setVideoSize(int width, int height);


    /**
     * Both take plain ints; the interface fixes no unit or range for them.
     */
    void setVideoBitRate(int bitRate);
    void setVideoFrameRate(int frameRate);


    /**
     * 产生测试流
     * @param type
     */
    void uploadTest(int type);


    /**
     * set live mode
     * @param mode
     */
    void setLiveMode(CCLiveConstants.CAPTURE_MODE mode);

    /**
     * reset live title
     * @param liveTitle
     */
    void resetLiveTitle(String liveTitle);

    /**
     * 获取配置参数
     */
    void queryPresetParams( );


    /**
     * 设置质量
     * @param quality
     */
    void setVideoQuality(int quality);

    /**
     * 重新启动
     */
    int restart();

    /**
     * 获取当前上报统计的FPs
     */
    int getStreamFps();

    /**
     * 获取当前上报的码率
     */
    int getStreamVbr();

    /**
     * 获取推流实时上传速度
     * @return
     */
    int getUploadSpeed();

    /**
     * 获取推流实时网络延时(RTT)
     * @return
     */
    int getUploadLatency();

    /**
     * 获取压缩的分辨率
     * @param Resolution
     */
    void getStreamResolution(Rect Resolution);

    /**
     * 获取直播是否处于连接状态
     * @return
     */
    boolean isLiveStreaming();

    /**
     * 开始直播
     */
    void startLive(LiveConfig liveConfig);

    /**
     * 结束直播
     */
    void stopLive();

    /**
     * 恢复skin默认参数
     */
    float[] getSkinDefaultParameter();
    /**
     * 获取当前摄像头支持的分辨率
     * @param rect
     */
    void getPreviewImageSize(Rect rect);

    /**
     * 重置游戏
     * @param gameType
     */
    void resetGameType(int gameType);

    /**
     * 立马截图
     */
    void savePicture();

    /**
     * 设置透明水印
     * @param watermark
     * @param offsetx
     * @param offsety
     * @param alpha
     * @param comment
     * @param isPart
     */
    void setWaterMark(Bitmap watermark, int offsetx, int offsety, short alpha, String comment, boolean isPart);


    /**
     * 设置变焦，传入参数为0-1  0->不变焦 1->最大变焦
     */
    void setZoomInScale(float zoomInScale);

    /**
     * 设置用户信息
     * @param userInfo JSONObject对象
     */
    void setUserInfo(JSONObject userInfo);


    /**
     * Privacy mode is switched by a boolean while its image comes through a separate call, with
     * codes 124 and 125.
     */
    void enablePrivacyMode(boolean isEnablePrivacy);
    void setPrivacyBitmap(Bitmap privacyBitmap);


    /**
     * Screen capture is toggled by a flag, code 132.
     */
    void enableCaptureScreen(boolean isEabaleCaptureScreen);

    /**
     * Bridge start and stop take no arguments; codes 134 and 135.
     */
    void startRtmpBridge();
    void stopRtmpBridge();

    /**
     * Render rectangles are added, removed and updated as RenderRect objects; an update carries an
     * int flag whose meaning the interface does not define.
     */
    void addRenderRect(RenderRect renderRect);
    void removeRenderRect(RenderRect renderRect);
    void updateRenderRect(RenderRect renderRect, int updateFlag);

    /**
     * User frames are passed as a String, code 139.
     */
    void sendUserFrame(String frame);


}
