/*
 * Integer codes for live-streaming events and messages, grouped by number. Codes just above 1000
 * cover stream and publish events, 2001 to 2004 cover capture, focus and preview callbacks, and
 * 3001 to 3004 cover start, stop and 4G-acceleration messages. Two small codes, 220 and 221, cover
 * display and encoder parameter errors.
 */
package com.netease.cc.mlive;

public class LiveEvent {
    /**
     * Base value for the 1000 band; every event constant from 1001 to 1018 sits above it.
     */
    public static final int CC_EVENT_TYPE_MLIVE = 1000;

    //Event Type
    public static final int LIVE_EVENT_STREAM_CREATED   = 1001; //流创建成功
    public static final int LIVE_EVENT_CDN_CONNECTED    = 1002; //CDN连接成功
    public static final int LIVE_EVENT_METADATA_SENT    = 1003; //MetaData发送成功
    public static final int LIVE_EVENT_CDN_DISCONNECTED = 1004; //CDN断开连接

    /**
     * Failure codes 1005 to 1008 follow the four success and disconnect codes in the same band.
     */
    public static final int LIVE_EVENT_STREAM_CREATED_ERROR = 1005;
    public static final int LIVE_EVENT_MEDIACODEC_ERROR     = 1006;
    public static final int LIVE_EVENT_METADATE_ERROR       = 1007;
    public static final int LIVE_EVENT_VIDEO_FRAME_TIMEOUT  = 1008;

    public static final int LIVE_EVENT_DEVICE_ERROR = 1009; //相机设备错误，可能意味着被其他 app 占用

    //.............VM发布事件................//
    public static final int LIVE_EVENT_ANCHOR_RESTART                = 1010; //播放器播放出错，可以提示主播重启
    public static final int LIVE_EVENT_PUBLISH_OK                    = 1011; //直播发布成功
    public static final int LIVE_EVENT_PUBLISH_CONGESTION            = 1012; //发布拥塞，上行网络太差，可以提示主播插网线检测网络
    public static final int LIVE_EVENT_PUBLISH_CHANGE_GAMETYPE       = 1013; //游戏改变
    public static final int LIVE_EVENT_NOTIFY_RECORD_ID              = 1014; //通知录制id
    public static final int LIVE_EVENT_START_LIVE_ERROR              = 1015; //开启直播异常
    public static final int LIVE_EVENT_INNER_STOP_STREAM             = 1016; //内部停止推流
    public static final int LIVE_EVENT_AUDIO_OPEN_FAIL               = 1017; //录音设备打开失败
    public static final int LIVE_EVENT_START_ENCODE_ERROR            = 1018; //开始编码失败

    //.............VM录制事件................//
    public static final int LIVE_EVENT_REQUEST_PLAYER_CAPTURE        = 2001; //播发器截图接口回调
    public static final int LIVE_EVENT_AUTO_FOCUS_CALLBACK           = 2002; //自动对焦回调
    public static final int LIVE_EVENT_CAPTURE_FINISHED              = 2003; //截图完成接口回调
    public static final int LIVE_EVENT_PREVIEW_SIZE_CHANGE           = 2004; //本地预览画面尺寸改变回调

    /**
     * These two lie outside the 1000, 2000 and 3000 bands, so a test on a band range does not
     * match them.
     */
    public static final int SCREEN_DISPLAY_ERROR                     = 220; //视频窗口设置错误
    public static final int ENCODER_PARAM_ERROR                      = 221; //视频编码参数错误

    //.............VM消息................//
    public static final int LIVE_MSG_START_STREAM                    = 3001; //开始直播消息
    public static final int LIVE_MSG_STOP_STREAM                     = 3002; //结束直播消息
    public static final int LIVE_MSG_START_4G_ACCELERATE             = 3003; //4g 加速开始
    public static final int LIVE_MSG_STOP_4G_ACCELERATE              = 3004; //4g 加速结束
}
