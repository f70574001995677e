/*
 * Turns a system connectivity broadcast into an app-local broadcast that carries a simplified
 * network code, and ScreenLiveService registers for that action. The receiver reads the active
 * network and maps it to one of three codes. It sends the result through LocalBroadcastManager, so
 * only receivers in this process get it.
 */
package com.netease.cc.cclivehelper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cc.cclivehelper.constants.IntentConstants;

/**
 * Description: 手机端监听网络变化，发送广播
 */
public class PhoneNetworkChangeReceiver extends BroadcastReceiver {

    /**
     * 网络断开
     */
    private static final int TYPE_CLOSE = -1;
    /**
     * wifi连接
     */
    private static final int TYPE_WIFI = 1;
    /**
     * 其它类型的网络
     */
    private static final int TYPE_UNKNOWN = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        int type;
        // A missing active network and one that is not connected both map to TYPE_CLOSE. Any
        // connected type other than wifi, such as mobile data, becomes TYPE_UNKNOWN.
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            type = activeNetInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    type = TYPE_WIFI;
                    break;
                default:
                    type = TYPE_UNKNOWN;
                    break;
            }
            sendBroadcast(context, type);
        } else {
            sendBroadcast(context, TYPE_CLOSE);
        }
    }

    /**
     * Puts the code in the KEY_NETWORK_STATE int extra. The service's receiver does not read this
     * extra; it queries the network itself.
     */
    private void sendBroadcast(Context context, int type) {
        Intent netIntent = new Intent(IntentConstants.INTENT_ACTION_NETWORK_CHANGE);
        netIntent.putExtra(IntentConstants.KEY_NETWORK_STATE, type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(netIntent);
    }
}
