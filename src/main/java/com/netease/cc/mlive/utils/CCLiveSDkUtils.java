package com.netease.cc.mlive.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.ccliveengine.LiveItem;

/**
 * Screen and stream sizes for startLive: the real screen becomes the input size, and the stream
 * size is derived from the quality's preset size.
 */
public class CCLiveSDkUtils {
    private static final String TAG = "CCLiveSDkUtils";

    /**
     * Stream sides are kept to multiples of this, as hardware encoders want.
     */
    private static final int VIDEO_SIZE_ALIGN = 16;

    /**
     * Sets the config's input size and dpi from the real screen, including system bars. The sides
     * follow the live orientation, not the phone's current one: landscape (1) puts the long side
     * in the width, portrait (0) in the height.
     */
    public static void getRealScreenInfo(Context context, LiveItem liveItem) {
        if (context == null || liveItem == null || liveItem.liveConfig == null) {
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        boolean landscape = liveItem.liveConfig.getOrientation() == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE;
        liveItem.liveConfig.setInputSize(landscape ? longSide : shortSide, landscape ? shortSide : longSide, dm.densityDpi);
        LogUtil.LOGI(TAG, "real screen " + dm.widthPixels + "x" + dm.heightPixels + " dpi " + dm.densityDpi);
    }

    /**
     * Derives the stream size. The quality's preset size is kept, unless the config asks to match
     * the screen: then the stream keeps the preset's long side and takes the input's ratio and
     * orientation, both sides aligned. Without a preset size the input size is used.
     */
    public static void adjustVideoResolution(LiveItem liveItem) {
        if (liveItem == null || liveItem.liveConfig == null) {
            return;
        }
        LiveConfig config = liveItem.liveConfig;
        int inW = config.getInputWidth();
        int inH = config.getInputHeight();
        int videoW = config.getVideoWidth();
        int videoH = config.getVideoHeight();

        if (videoW <= 0 || videoH <= 0) {
            videoW = inW;
            videoH = inH;
        } else if (config.isMatchVideoSizeWithScreen() && inW > 0 && inH > 0) {
            int longSide = Math.max(videoW, videoH);
            int shortSide = align((int) ((long) longSide * Math.min(inW, inH) / Math.max(inW, inH)));
            longSide = align(longSide);
            videoW = inW >= inH ? longSide : shortSide;
            videoH = inW >= inH ? shortSide : longSide;
        }
        config.setVideoSize(videoW, videoH);
        LogUtil.LOGI(TAG, "adjust video resolution " + videoW + "x" + videoH);
    }

    private static int align(int size) {
        int aligned = size / VIDEO_SIZE_ALIGN * VIDEO_SIZE_ALIGN;
        return aligned > 0 ? aligned : size;
    }
}
