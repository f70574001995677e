/*
 * Checks that PhoneNetworkChangeReceiver turns connectivity broadcasts into local network-change
 * broadcasts that carry a network state. The test calls onReceive by hand after setting the active
 * NetworkInfo through the ConnectivityManager shadow. recordNetworkStates collects the states in
 * arrival order; local broadcasts reach it only when the main looper runs.
 */
package com.netease.cc.cclivehelper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cc.cclivehelper.constants.IntentConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneNetworkChangeReceiverTest {

    @Test
    public void connectivityChangeBecomesLocalNetworkState() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before any broadcast, so no state is missed.
        List<Integer> states = recordNetworkStates(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Built directly and called by hand, so it needs no manifest or runtime registration.
        PhoneNetworkChangeReceiver receiver = new PhoneNetworkChangeReceiver();

        setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Local broadcasts are delivered from the main looper, so idling here hands the first
        // state to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The disconnected Wi-Fi and the null network are sent without idling in between; both
        // deliveries happen at the next idle.
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(Looper.getMainLooper()).idle();
        // Traced through the four broadcasts, Wi-Fi gives 1, mobile gives 5, and both a
        // disconnected network and no network give -1.
        assertEquals(List.of(1, 5, -1, -1), states);
    }

    /** The network states that the local network-change broadcast carries, as they arrive. */
    public static List<Integer> recordNetworkStates(Context context) {
        // Fills later, on the main looper, as broadcasts are delivered, not when this method
        // returns.
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without the extra would record 0, which the assertion above would
                // catch.
                states.add(intent.getIntExtra(IntentConstants.KEY_NETWORK_STATE, 0));
            }
        }, new IntentFilter(IntentConstants.INTENT_ACTION_NETWORK_CHANGE));
        return states;
    }

    private static void setNetwork(ConnectivityManager cm, int type, boolean connected) {
        // The detailed state and the state are kept consistent: both connected or both
        // disconnected. The subtype is 0 and the network is marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }
}
