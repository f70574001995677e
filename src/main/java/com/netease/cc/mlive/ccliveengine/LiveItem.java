/*
 * Mutable per-session record whose public fields start as a stopped camera live on the CC URL
 * type, with a LiveConfig built from builder defaults in the constructor and a fresh UserConfig;
 * context stays null until assigned. toString reports mode, URL type and the config.
 */
package com.netease.cc.mlive.ccliveengine;

import android.content.Context;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.utils.UserConfig;

public class LiveItem {
    public LIVE_STATE liveState = LIVE_STATE.STOP_LIVE;
    public CCLiveConstants.CAPTURE_MODE liveMode = CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE;
    public CCLiveConstants.URL_TYPE urlType = CCLiveConstants.URL_TYPE.CC;
    public Context context;
    public LiveConfig liveConfig = null;
    public UserConfig userConfig = new UserConfig();

    public void copyVideoConfig(LiveConfig liveConfig){

    }

    public LiveItem( ) {

        liveConfig = new LiveConfig.Builder().build();
    }

    public enum LIVE_STATE {
        START_LIVE,
        STOP_LIVE,
        RELEASE
    }

    @Override
    public String toString() {

        return "liveMode=" + liveMode + " urlType=" + urlType + " " + liveConfig.toString();
    }
}
