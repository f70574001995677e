/*
 * Integer codes for events on the server connection: connected, disconnected, verification failure
 * and proxy failure, numbered 2001 to 2004.
 */
package com.netease.cc.mlive;

public class AccessEvent
{
    /**
     * 表示已连接到服务器
     */
    public static final int ACCESS_EVENT_CONNECTED     = 2001;

    /**
     * 表示和服务器连接断开
     */
    public static final int ACCESS_EVENT_DISCONNECTED  = 2002;

    /**
     * 表示鉴权失败
     */
    public static final int ACCESS_EVENT_VERIFY_FAILURE = 2003;

    /**
     * 表示代理失败
     */
    public static final int ACCESS_EVENT_PROXY_FAILURE = 2004;
}
