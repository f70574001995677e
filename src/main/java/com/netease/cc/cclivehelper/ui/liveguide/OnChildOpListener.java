/*
 * Lets a live guide fragment ask its host activity to swap screens or stop the broadcast.
 */
package com.netease.cc.cclivehelper.ui.liveguide;

public interface OnChildOpListener {
    int GUIDE_STATE_CONNECTED = 0;
    int GUIDE_STATE_DISCONNECTED = 1;

    void onFragmentSwitch(int showType);

    void doScreenLiveStop();

}
