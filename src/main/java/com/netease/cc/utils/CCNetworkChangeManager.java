/*
 * Turns platform connectivity callbacks into app-local broadcasts that carry a network state code.
 * registerNetworkBroadcast creates an instance that registers a NetworkCallback on Lollipop and
 * later. On each available or lost event, checkNetworkChange reads the active network and
 * sendNetworkChangeBroadcast schedules a LocalBroadcastManager broadcast 300 ms later on the
 * instance's handler. Each new event cancels the pending one, so a burst of changes delivers only
 * the last state.
 */
package com.netease.cc.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cc.cclivehelper.App;
import com.netease.cc.cclivehelper.constants.IntentConstants;
import com.netease.cc.common.log.Log;

public class CCNetworkChangeManager {

    private static final String TAG = "CCNetworkChangeManager";

    /**
     * Handler() binds to the Looper of the thread that builds this object, so registration must
     * happen on a thread with a Looper; the delayed broadcasts run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds the broadcast still waiting to run, so a newer event can cancel it.
     */
    private Runnable mNetworkRunnable  = null;

    public CCNetworkChangeManager(){

    }

    public static void registerNetworkBroadcast(Context context){

        // The new instance is kept alive only through the callback registered in
        // registerInternalNetworkBroadcast.
        new CCNetworkChangeManager().registerInternalNetworkBroadcast(context);
    }

    private void registerInternalNetworkBroadcast(Context context){
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            // Below Lollipop nothing is registered, and no broadcasts are sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {


                    // A default NetworkRequest is used, and each callback re-reads
                    // getActiveNetworkInfo instead of inspecting the Network argument. Any
                    // exception from requestNetwork is logged, and registration is then abandoned.
                    manager.requestNetwork(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {

                            checkNetworkChange(manager);
                            Log.d(TAG, "onAvailable:" + NetworkUtil.getConnectedType(App.getApplication()), true);
                        }

                        @Override
                        public void onLost(Network network) {

                            checkNetworkChange(manager);
                            Log.d(TAG, "onLost:" + NetworkUtil.getConnectedType(App.getApplication()), true);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "request network error:", e, true);
                }
            }
        }
    }

    /**
     * Codes: 1 for a connected Wi-Fi network, 5 for any other connected type such as mobile data,
     * and -1 when there is no connected active network.
     */
    private void checkNetworkChange(ConnectivityManager manager){
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            int currentType = info.getType();
            if(currentType == ConnectivityManager.TYPE_WIFI){
                sendNetworkChangeBroadcast(1);
            } else{
                sendNetworkChangeBroadcast(5);
            }
        } else {
            sendNetworkChangeBroadcast(-1);
        }
    }


    /**
     * Debounces events. Example: onLost posts -1, and if onAvailable arrives 100 ms later it
     * removes that runnable and posts 1, so listeners receive only 1, 300 ms after the second
     * event.
     */
    private void sendNetworkChangeBroadcast(final int type){
        if(mNetworkRunnable != null){
            mHandler.removeCallbacks(mNetworkRunnable);
        }
        mNetworkRunnable= new Runnable() {
            @Override
            public void run() {
                Intent localIntent = new Intent(IntentConstants.INTENT_ACTION_NETWORK_CHANGE);
                localIntent.putExtra(IntentConstants.KEY_NETWORK_STATE, type);
                LocalBroadcastManager.getInstance(App.getApplication()).sendBroadcast(localIntent);
            }
        };

        mHandler.postDelayed(mNetworkRunnable, 300);
    }
}
