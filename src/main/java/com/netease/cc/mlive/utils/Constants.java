/*
 * Holds the SDK's shared constants and its dev/release switch. setDevMode flips DEV_MODE,
 * recomputes SWITCHER_CONFIG_URL through updateConstants, passes the mode to GameSdkLog and then
 * calls SwitcherConfig.getSwitcherConfig. The static initializer runs updateConstants once at
 * class load, so the URL is filled before any other code reads it.
 */
package com.netease.cc.mlive.utils;

public class Constants {
    public static String VERSION = "1.2.1";

    public static final int LIVE_ENGINE_MSG_START = 100;
    public static final int CAMERA_PREVIEW_MSG_START = 200;

    public static final int RENDER_MSG_START = 400;
    public static final int COVER_MSG_START = 700;

    /**
     * Assigning this field directly leaves SWITCHER_CONFIG_URL and GameSdkLog on the old mode;
     * only setDevMode updates them.
     */
    public static boolean DEV_MODE = false;

    //SWITCHER_CONFIG_KEYS
    public static final String SWITCHER_KEY_PROFILE_FIX = "profile_fix";

    public static final String SWITCHER_KEY_VERSION = "version";

    public static final String SWITCHER_KEY_NEW_VIDEO_LINK = "new_video_link1";

    public static final String SWITCHER_KEY_NEW_C_CAMERA_RECORDER = "new_n_camera_recorder";

    public static final String SWITCHER_KEY_ENCODER_MULTIPLE = "encoder_resolution_multiple";

    public static final String SWITCHER_KEY_FORCE_UPDATE = "force_update";

    public static final String SWITCHER_KEY_LOG_2_FILE = "log_2_file";

    public static final String SWITCHER_KEY_ENABLE_STATICS_ENCODE_TIME = "enable_stat_encode_time";

    public static final String SWITCHER_KEY_TCP_SEND_BUFFER_SIZE = "tcp_send_buffer";

    public static final String SWITCHER_KEY_CODEC_VBR_MODE = "vbr_mode";

    public static final String SWITCHER_KEY_HTTP_ASYNC = "http_async";

    public static final String SWITCHER_KEY_RESOLUTION_SELECT = "resolution_select";

    public static final String SWITCHER_KEY_RECORDER_NATIVE_RELEASE_ASYNC_KEY = "recorder_release_async";

    public static final String SWITCHER_KEY_EGLCORE_RELEASE_ORDER_KEY = "eglcore_release_order";

    public static final String SWITCHER_KEY_CODEC_PROFILE = "profile";

    public static final String SWITCHER_KEY_SCREEN_EXTRA_ABIS = "screen_extra_abis";

    public static final String SWITCHER_KEY_USE_UDP_STREAM = "enable_udp_stream";

    /**
     * This initializer is overwritten at once: the static block further down runs after it and
     * stores the release URL, since DEV_MODE starts false.
     */
    public static String SWITCHER_CONFIG_URL = "";
    public static final String SWITCHER_CONFIG_URL_DEBUG = "http://192.168.229.163:5566/api/getswitchparams?type=android";
	public static final String SWITCHER_CONFIG_URL_RELEASE = "http://config.example/api/getswitchparams?type=android";
    public static final String SWITCHER_SHARED_PREFERENCE_FILE_NAME = "com.netease.cc.mlive.switcher";
    public static void setDevMode(boolean bDev)
    {
        // Acts only on a change, so setting the current mode again rebuilds nothing and makes no
        // config call.
        if(bDev != DEV_MODE) {
            DEV_MODE = bDev;

            // The URL is rebuilt first, so getSwitcherConfig runs with SWITCHER_CONFIG_URL already
            // holding the new mode's value.
            updateConstants();

            GameSdkLog.setDevMode(bDev);
            SwitcherConfig.getSwitcherConfig();
        }
    }
    private static void updateConstants() {
        if(DEV_MODE) {
            // The debug address passes through HttpUtils.fixedIpUrl, so the mlive.fixedip.host
            // system property can redirect it; the release URL is used as it stands.
            SWITCHER_CONFIG_URL = HttpUtils.fixedIpUrl(SWITCHER_CONFIG_URL_DEBUG);
        } else {
            SWITCHER_CONFIG_URL = SWITCHER_CONFIG_URL_RELEASE;
        }
    }

    static {
        updateConstants();
    }
}
