/*
 * Calls the first NetworkCallback registered on the shadow ConnectivityManager by hand and records
 * the broadcast states through PhoneNetworkChangeReceiverTest. QRScanActivityTest.setNetwork sets
 * the state each callback will read, and the main looper is advanced in set steps so the 300 ms
 * window is timed exactly.
 */
package com.netease.cc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import com.netease.cc.cclivehelper.receiver.PhoneNetworkChangeReceiverTest;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The callback that App registers turns network changes into the local broadcast, the
 * last state within 300 ms only.
 */
@RunWith(RobolectricTestRunner.class)
public class CCNetworkChangeManagerTest {

    @Test
    public void appCallbackBroadcastsTheLastStateAfter300ms() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> states = PhoneNetworkChangeReceiverTest.recordNetworkStates(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        QRScanActivityTest.setNetwork(ConnectivityManager.TYPE_WIFI, "HomeWifi");
        callback.onAvailable(network);
        // Wifi has had its 300 ms, so state 1 is broadcast.
        idle(300);
        QRScanActivityTest.setNetwork(-1, null);
        callback.onLost(network);
        // The loss is followed by mobile only 100 ms later, so the loss is never broadcast and,
        // 299 ms after mobile, the list still holds only 1.
        idle(100);
        QRScanActivityTest.setNetwork(ConnectivityManager.TYPE_MOBILE, null);
        callback.onAvailable(network);
        idle(299);
        assertEquals(List.of(1), states);
        // At 300 ms after the mobile change, 5 is broadcast; the last loss gives -1 after another
        // 300 ms.
        idle(1);
        QRScanActivityTest.setNetwork(-1, null);
        callback.onLost(network);
        idle(300);
        assertEquals(List.of(1, 5, -1), states);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
