/*
 * Holds IFRAME_INTERVAL, a mutable static int shared process-wide, starting at 10.
 */
package com.netease.cc.mlive.config;

public class EncoderConfig {
    public static int IFRAME_INTERVAL = 10;
}
