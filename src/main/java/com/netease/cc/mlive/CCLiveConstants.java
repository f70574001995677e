/*
 * Shared constants for the live-streaming code. They cover camera facing, overlay image types,
 * beauty parameter ids, cover and alignment positions, stream URL kinds, capture types and modes,
 * quality levels, orientation, user-info keys and cover image size. URL_TYPE and CAPTURE_MODE are
 * enums, while the other values are plain ints, shorts or strings. Callers compare against the
 * exact numbers, so changing a value changes its meaning everywhere it is used.
 */
package com.netease.cc.mlive;

public class CCLiveConstants
{
    /*
    * 摄像头状态
    * */
    public static final int CAMERA_FACE_BACK           = 0;                            // 后置摄像头
    public static final int CAMERA_FACE_FRONT          = 1;                            // 前置摄像头

    public static final String IMAGE_TYPE_LOGO         = "logo";                       // logo
    public static final String IMAGE_TYPE_WATER_MARK   = "water_mark";                 // 水印

    /**
     * 直播重要参数(常量)
     **/
    public static final short BEAUTY_PARAM_SMOOTH     = 1;                             // 磨皮
    public static final short BEAUTY_PARAM_WHITE      = 2;                             // 美白
    public static final short BEAUTY_PARAM_BRIGHT     = 3;                             // 亮度
    public static final short BEAUTY_PARAM_SATURATION = 4;                             // 饱和度

    /**
     * Cover side is 1 for left or 2 for right, with no 0 value.
     */
    public static final short LIVE_COVER_POS_LEFT     = 1;                             // 封面在左边。
    public static final short LIVE_COVER_POS_RIGHT    = 2;                             // 封面在右边。

    /**
     * Alignment codes run from 0 to 3, unlike the cover positions, which start at 1.
     */
    public static final short ALIGN_PARENT_LT = 0;
    public static final short ALIGN_PARENT_LB = 1;
    public static final short ALIGN_PARENT_RT = 2;
    public static final short ALIGN_PARENT_RB = 3;

    //推流路数定义
    public enum URL_TYPE
    {
        CC(1),
        PUSHURL(2);

        /**
         * Numeric code returned by getValue(): CC is 1 and PUSHURL is 2, independent of ordinal().
         */
        private int value;

        URL_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    //采集类型
    public static int CAPTURE_TYPE_NONE            = -1;               //无效采集数据
    public static int CAPTURE_TYPE_SCREEN_RECORDER = 6;                //录屏采集数据


    /**
     * 直播采集模式
     */
    public enum CAPTURE_MODE
    {
        CAMERA_LIVE,                                //采集模式为CAMERA
        SCREEN_LIVE                                 // 录屏采集模式为系统录屏
    }

    /**
     * Quality levels run from 1 to 6. Level 1 means a custom setting rather than a preset.
     */
    public static final int LIVE_QUALITY_CUSTOM = 1;                //自定义清晰度
    public static final int LIVE_QUALITY_LOW = 2;
    public static final int LIVE_QUALITY_MEDIUM = 3;                //标清
    public static final int LIVE_QUALITY_HIGH = 4;                  //高清
    public static final int LIVE_QUALITY_ULTRA = 5;                 //超清
    public static final int LIVE_QUALITY_LAN = 6;

    public static final int CCV_LIVE_ORIENTATION_PORTRAIT = 0;      // 竖屏
    public static final int CCV_LIVE_ORIENTATION_LANDSCAPE = 1;     // 横屏

    /**
     * String keys for user-info entries. USER_INFO_KEY_CCID maps to the key "tag", not to a key
     * matching its own name.
     */
    public static final String USER_INFO_KEY_LIVE_TYPE = "livetype";                        //直播类型
    public static final String USER_INFO_KEY_SID = "sid";
    public static final String USER_INFO_KEY_UID = "uid";
    public static final String USER_INFO_KEY_ROOMID = "roomid";
    public static final String USER_INFO_KEY_TITLE = "title";
    public static final String USER_INFO_KEY_TRANSFORMID = "transformerid";                 //转码ID
    public static final String USER_INFO_KEY_RECORD = "record";                             //录制状态
    public static final String USER_INFO_KEY_DEVICE_NAME = "devicename";
    public static final String USER_INFO_KEY_GAMETYPE = "gametype";
    public static final String USER_INFO_KEY_CCID = "tag";
    public static final String USER_INFO_KEY_EID = "eid";
    public static final String USER_INFO_KEY_CHANNELID = "channelid";
    public static final String USER_INFO_KEY_WIDTH = "width";                               //直播视频宽度
    public static final String USER_INFO_KEY_HEIGHT = "height";                             //直播视频高度
    public static final String USER_INFO_KEY_VBR = "vbr";
    public static final String USER_INFO_KEY_VBR_LEVEL = "vbrLevel";                        //码率等级
    public static final String USER_INFO_KEY_FPS = "fps";                                   //直播视频帧率
    public static final String USER_INFO_KEY_CAPTURE_TYPE = "capture_type";
    public static final String USER_INFO_KEY_FILTER = "filter";
    public static final String USER_INFO_KEY_CONN_MIC = "connmic";
    public static final String USER_INFO_KEY_CONTEXT = "context";
    public static final String USER_INFO_KEY_NETWORK_TYPE = "networkType";

    /**
     * Cover image dimensions are 320 by 240, a 4:3 ratio.
     */
    public static final int COVER_IMAGE_WIDTH = 320;
    public static final int COVER_IMAGE_HEIGHT = 240;

}
