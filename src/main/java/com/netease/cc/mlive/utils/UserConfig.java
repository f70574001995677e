/*
 * Mutable holder for a developer-mode flag and three integer ids. They start as false and 0 and
 * can be set through the setters or the public fields; isDevMode is visible only within the
 * package.
 */
package com.netease.cc.mlive.utils;

public class UserConfig {
    public boolean mDevMode;
    public int mUid;
    public int mEid;
    public int mCCid;

    public UserConfig() {
        mDevMode = false;
        mUid = 0;
        mEid = 0;
        mCCid = 0;
    }

    public void setDevMode(boolean devMode){
        mDevMode = devMode;
    }

    public void setUid(int uid) {
        mUid = uid;
    }

    public void setEid(int eid) {
        mEid = eid;
    }

    public void setCCid(int ccid) {
        mCCid = ccid;
    }

    boolean isDevMode() {
        return mDevMode == true;
    }
}
