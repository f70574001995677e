package com.netease.cc.mlive;

/**
 * 开始直播结束后publish流状态通知
 *
 * */
public interface MLiveCCPublishStreamStateListener {
    /**
     * @param key
     * key 1 直播手机出现卡顿,
     * key 2 通知直播流即将掉线,
     * key 3 表示直播流已经断开
     * @param isAlive 代表直播流的状态
     */
    void onPublishStreamState(int key, boolean isAlive);
}
