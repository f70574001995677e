/*
 * Drives NetworkUtil through three network states under Robolectric: an active Wi-Fi network, an
 * active mobile network, and no active network. Between steps only the shadowed
 * ConnectivityManager's active NetworkInfo changes. The WifiManager keeps its "home" connection
 * info the whole time. So the assertions show that getConnectingWifi follows the active network's
 * type, not just what WifiManager holds.
 */
package com.netease.cc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    @Test
    public void theSsidIsReadOnlyOnWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android's getSSID wraps a UTF-8 SSID in double quotes, which is why the check below
        // strips them before comparing.
        shadowOf(wifi).setSSID("home");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);

        setNetwork(cm, ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkUtil.isWifiConnected(context));
        assertEquals("home", StringUtil.removeDoubleQuotation(NetworkUtil.getConnectingWifi().getSSID()));

        setNetwork(cm, ConnectivityManager.TYPE_MOBILE);
        assertTrue(NetworkUtil.isNetworkAvailable(context));
        assertFalse(NetworkUtil.isWifiConnected(context));
        // WifiManager still reports "home" here, so null comes from the active network being
        // mobile.
        assertNull(NetworkUtil.getConnectingWifi());
        assertEquals(ConnectivityManager.TYPE_MOBILE, NetworkUtil.getConnectedType(context));

        // A null active NetworkInfo models no connection at all, for which -1 and an empty name
        // are expected.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isNetworkAvailable(context));
        assertEquals(-1, NetworkUtil.getConnectedType(context));
        assertEquals("", NetworkUtil.getConnectedTypeName(context));
        assertNull(NetworkUtil.getConnectingWifi());
    }

    /**
     * Makes a connected, available network of the given type (subtype 0) the active one.
     */
    private static void setNetwork(ConnectivityManager cm, int type) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
