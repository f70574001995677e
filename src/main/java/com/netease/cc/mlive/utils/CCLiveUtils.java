/*
 * Two diagnostic helpers: one reads a CPU or board name from system properties by reflection, and
 * one logs a float array with one pair per line.
 */
package com.netease.cc.mlive.utils;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class CCLiveUtils {

    static final String PROPERTY_RO_ARCH = "ro.arch";
    static final String PROPERTY_BOARD_PLATFORM = "ro.board.platform";
    static final String METHOD_GETSTRING = "getString";
    static final String INFO_UNKNOWN = "unknown";

    /**
     * Asks Build's private static getString for ro.arch, and for ro.board.platform when that reads
     * "unknown"; any reflection failure is printed and "" is returned.
     */
    public static String getCPUModel() {
        String cpu = "";
        Method getString = null;
        try {
            getString = Build.class.getDeclaredMethod( METHOD_GETSTRING, String.class);
            getString.setAccessible(true);
            cpu = (String)getString.invoke(null, PROPERTY_RO_ARCH);
            if(INFO_UNKNOWN.equals(cpu)) {
                cpu = (String)getString.invoke(null, PROPERTY_BOARD_PLATFORM);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpu;
    }

    public static void printArr(String tag, float[] arr) {
        String log = tag + "\n";
        // Steps by pairs, so arr needs an even length; {1, 2, 3, 4} logs "1.0 2.0" then "3.0 4.0".
        for (int i = 0; i < arr.length; i += 2) {
            log += arr[i] + " " + arr[i + 1] +  "\n";
        }
        Log.i(tag, log);
    }

}
