package com.netease.cc.mlive;

/**
 * Mirrors LiveEvent values, so a value changed in one file must change in the other. 1016, 3003
 * and 3004 are not declared here.
 */
public interface LiveEventListener {
    //Event Type
    int LIVE_EVENT = 1000;
    int LIVE_EVENT_STREAM_CREATED   = 1001; //流创建成功
    int LIVE_EVENT_CDN_CONNECTED    = 1002; //CDN连接成功
    int LIVE_EVENT_METADATA_SENT    = 1003; //MetaData发送成功
    int LIVE_EVENT_CDN_DISCONNECTED = 1004; //CDN断开连接

    int LIVE_EVENT_STREAM_CREATED_ERROR = 1005;
    int LIVE_EVENT_MEDIACODEC_ERROR     = 1006;
    int LIVE_EVENT_METADATE_ERROR       = 1007;
    int LIVE_EVENT_VIDEO_FRAME_TIMEOUT  = 1008;

    int LIVE_EVENT_DEVICE_ERROR = 1009; //相机设备错误，可能意味着被其他 app 占用

    //.............VM发布事件................//
    int LIVE_EVENT_ANCHOR_RESTART                = 1010; //播放器播放出错，可以提示主播重启
    int LIVE_EVENT_PUBLISH_OK                    = 1011; //直播发布成功
    int LIVE_EVENT_PUBLISH_CONGESTION            = 1012; //发布拥塞，上行网络太差，可以提示主播插网线检测网络
    int LIVE_EVENT_PUBLISH_CHANGE_GAMETYPE       = 1013; //游戏改变
    int LIVE_EVENT_NOTIFY_RECORD_ID              = 1014; //通知录制id
    int LIVE_EVENT_START_LIVE_ERROR              = 1015; //开启直播异常
    int LIVE_EVENT_AUDIO_OPEN_FAIL               = 1017; //录音设备打开失败
    int LIVE_EVENT_START_ENCODE_ERROR            = 1018; //开始编码失败

    /**
     * Outside the 1001 to 1018 block, so a range check on that block will not catch these.
     */
    int SCREEN_DISPLAY_ERROR                     = 220; //视频窗口设置错误
    int ENCODER_PARAM_ERROR                      = 221; //视频编码参数错误

    //.............直播录制事件反馈................//
    int LIVE_EVENT_REQUEST_PLAYER_CAPTURE        = 2001; //播发器截图接口回调
    int LIVE_EVENT_AUTO_FOCUS_CALLBACK           = 2002; //自动对焦回调
    int LIVE_EVENT_CAPTURE_FINISHED              = 2003; //截图完成接口回调
    int LIVE_EVENT_PREVIEW_SIZE_CHANGE           = 2004; //本地预览画面尺寸改变回调

    //.............VM消息................//
    int LIVE_MSG                                 = 3000;
    int LIVE_EVENT_START_STREAM                  = 3001; //开始直播消息
    int LIVE_EVENT_STOP_STREAM                   = 3002; //结束直播消息


    /**
     * The first argument is named roomId here but errorCode in MLiveCCListener.onAccessEvent.
     */
    void onAccessEvent(int roomId, String token);

    /**
     * This has the same four-argument shape that MLiveCCListener gives onLiveMsg, not its
     * onLiveEvent.
     */
    void onLiveEvent(int roomId, int start, int errorCode, Object extras);

    /**网络测速的进度
     * @param progress 上传进度 0-100
     * @param speed 测速上传速度 bps
     * */
    void onUploadSpeedTestProgress(int progress, int speed);

    /**网络测速结果
     *
     * @param errorCode 测速错误码 遵循错误码说明：
     *                  0:正常
     *                  9:网络断开
     *                  10:网络连接错误，可能是VPN引起的
     *                  11:获取测速ip失败
     *                  12:创建socket失败
     *                  13:socket connect 失败
     *                  14:发包失败
     *                  15:收包失败
     *                  100:主动停止
     * @param upSpeed 测速上传速度 bps
     * @param rtt 测试往返时间 单位:ms
     * @param lossRate 丢包率 0-100
     * @param jitter 测试抖动 单位:ms
     * @param runtime 测试结果中 本次测速所用时间 单位:ms
     * @param completed 测试是否完成
     * @param uploadCode 上传状态码  见 UploadStatusCode
     * */
    void onUploadSpeedTested(int errorCode, int upSpeed, int rtt, int lossRate, int jitter, int runtime, boolean completed, int uploadCode);
}
