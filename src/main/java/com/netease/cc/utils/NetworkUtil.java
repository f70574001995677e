package com.netease.cc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * The application context of the last call that passed one; getConnectingWifi has no context
     * of its own. Its callers ask isWifiConnected first.
     */
    private static Context sAppContext;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return getConnectedType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * ConnectivityManager.TYPE_* of the connected network, -1 when none.
     */
    public static int getConnectedType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /**
     * e.g. "WIFI" or "MOBILE"; "" when not connected.
     */
    public static String getConnectedTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getTypeName() : "";
    }

    /**
     * The Wi-Fi the phone is on, null when not on Wi-Fi.
     */
    public static WifiInfo getConnectingWifi() {
        Context context = sAppContext;
        if (!isWifiConnected(context)) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }
}
