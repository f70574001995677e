/*
 * Supplies device and app identity strings: app version, OS release, manufacturer and model, plus
 * two identifiers built from one random value that is stored in shared preferences, created on
 * first request and reused afterwards.
 */
package com.netease.cc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.netease.cc.cclivehelper.constants.SpConstants.DeviceInfoSp;

import java.util.UUID;

public class DeviceInfo {

    /**
     * Returns an empty string, never null, both when the package lookup fails and when the package
     * has no version name set.
     */
    public static String getAppVersionName(Context ctx) {
        String versionname = "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionname = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // version name stays empty
        }
        if (versionname == null) {
            versionname = "";
        }
        return versionname;
    }

    public static String getSdkVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static String getRandomUUID() {
        // A 36-character UUID string loses its four hyphens, leaving 32 hex characters, and only
        // the first 15 of those are kept.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 15);
    }

    /**
     * Gives 16 characters: a one-digit prefix before the shared stored value, which getDeviceSN
     * prefixes with a different digit.
     */
    public static String getDeviceMAC() {
        return "1" + getDeviceRandomUUID();
    }

    public static String getDeviceSN() {
        return "3" + getDeviceRandomUUID();
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    private static String getDeviceRandomUUID() {
        // Unsynchronized read for the common case; an empty value sends the call to the
        // synchronized generator, which reads again so that first callers racing in this process
        // share one stored value.
        String randomUUID = getDeviceSp().getString(DeviceInfoSp.KEY_DEVICE_UUID, "");
        if (StringUtil.isNullOrEmpty(randomUUID)) {
            randomUUID = DeviceInfo.generateDeviceRandomUUID();
        }
        return randomUUID;
    }

    @SuppressLint("ApplySharedPref")
    private static synchronized String generateDeviceRandomUUID() {
        SharedPreferences sp = getDeviceSp();
        String preRandomUUID = sp.getString(DeviceInfoSp.KEY_DEVICE_UUID, "");
        if (StringUtil.isNotNullOrEmpty(preRandomUUID)) {
            return preRandomUUID;
        } else {
            String randomUUID = getRandomUUID();
            // commit writes synchronously, so the value is persisted before it is returned.
            sp.edit().putString(DeviceInfoSp.KEY_DEVICE_UUID, randomUUID).commit();
            return randomUUID;
        }
    }

    private static SharedPreferences getDeviceSp() {
        return SharePreferenceHelper.getNormalSp(DeviceInfoSp.FILE);
    }
}
