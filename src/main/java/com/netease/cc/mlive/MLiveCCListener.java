package com.netease.cc.mlive;

/**
 * The speed-test callbacks have the same signatures as in LiveEventListener, so one implementation
 * can forward to the other unchanged.
 */
public interface MLiveCCListener {
    /***
     * @param errorCode 1(登录失败)、2(票据已过期)、84(连接服务器失败,可能被中断)、7(约定房间号不匹配)、8(主播没有按时收播)
     * @param enum SOCKERROR{
     NOSIGN	:	1		// 无票据，登录失败,
     TSOUT 	:	2		// 票据过期
     LOSTCONN:	84		// 连接服务器失败
     ERRROOMID:	7		// 约定房间号不匹配
     NOANCHOR:	8		// 主播没有按时收播 }
     */

    void onAccessEvent(int errorCode, String token);

    /**
     * Takes an id and a String, unlike LiveEventListener.onLiveEvent, which passes a room id, two
     * ints and an extras object.
     */
    void onLiveEvent(int eventId, String msg);

    /**
     * 网络测速的回调结果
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

    /**
     * liveMsg 回调主要用于 消息发送播放器状态
     */
    void onLiveMsg(int msg, int start, int errorCode, Object extras);
}
