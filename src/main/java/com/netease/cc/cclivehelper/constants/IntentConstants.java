/*
 * Shared action and extra key for the local network-change broadcast sent by the receiver and
 * heard by the live service.
 */
package com.netease.cc.cclivehelper.constants;

public class IntentConstants {

    /**
     * 网络变化
     */
    public static final String INTENT_ACTION_NETWORK_CHANGE = "com.netease.cc.entlivehelper.networkchange";
    /**
     * 网络状态
     */
    public static final String KEY_NETWORK_STATE = "NETWORK_STATE";
}
