package com.netease.cc.mlive.ccliveengine;

import android.content.Context;

/**
 * Process-wide setup of the SDK. init is the first step of every engine's init: it loads the
 * native streaming library before the first native call. Engines may overlap, so each init is
 * paired with one uninit and the last uninit clears the codec path.
 */
public class CCMLGlobal {
    private static final String STREAM_LIB = "mlivestream";

    private static int sInitCount = 0;
    private static boolean sLibLoaded = false;
    private static String sCodecLibPath = "";

    public static synchronized void init(Context context) {
        if (!sLibLoaded) {
            System.loadLibrary(STREAM_LIB);
            sLibLoaded = true;
        }
        sInitCount++;
        // The codecs sit beside the streaming library: in the app's native library folder, or off
        // a device (no such folder) where the library itself was looked up.
        String dir = context.getApplicationInfo().nativeLibraryDir;
        sCodecLibPath = dir != null ? dir : System.getProperty("java.library.path", "");
    }

    public static synchronized void uninit() {
        if (sInitCount > 0 && --sInitCount == 0) {
            sCodecLibPath = "";
        }
    }

    /**
     * Empty before init and after the last uninit; CameraRecorder refuses to start then.
     */
    public static synchronized String getCodecLibPath() {
        return sCodecLibPath;
    }
}
