package com.netease.cc.mlive.utils;

import android.content.Context;

import com.netease.cc.mlive.LiveConfig;
import com.netease.cc.mlive.ccliveengine.LiveItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;

/**
 * The sizes CCLiveEngineImp.startLive puts into its LiveConfig in screen mode, on a 1080x2400
 * (360x800 dp, 480 dpi) portrait phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-port-xxhdpi")
public class CCLiveSDkUtilsTest {

    /** input w, h, dpi, then video w, h, as startLive derives them */
    private static int[] startLiveSizes(LiveConfig.Builder builder) {
        Context context = RuntimeEnvironment.getApplication();
        LiveItem item = new LiveItem();
        item.context = context;
        item.liveConfig.copy(builder.build());
        CCLiveSDkUtils.getRealScreenInfo(item.context, item);
        CCLiveSDkUtils.adjustVideoResolution(item);
        LiveConfig c = item.liveConfig;
        return new int[]{c.getInputWidth(), c.getInputHeight(), c.getScreenDpi(), c.getVideoWidth(), c.getVideoHeight()};
    }

    @Test
    public void screenLiveConfigTakesScreenAndKeepsQualityLongSide() {
        // the helper app's config: quality 6 (1280x720), landscape, matched to the screen
        assertArrayEquals(new int[]{2400, 1080, 480, 1280, 576}, startLiveSizes(new LiveConfig.Builder()
                .withLiveQuality(6).withOrientation(1).matchVideoRatioWithScreen(true)));
    }

    @Test
    public void orientationMatchAndPresetRules() {
        // portrait live: the screen's long side goes to the height
        assertArrayEquals(new int[]{1080, 2400, 480, 576, 1280}, startLiveSizes(new LiveConfig.Builder()
                .withLiveQuality(6).withOrientation(0)));
        // not matched: the quality's preset stays
        assertArrayEquals(new int[]{2400, 1080, 480, 1280, 720}, startLiveSizes(new LiveConfig.Builder()
                .withLiveQuality(6).withOrientation(1).matchVideoRatioWithScreen(false)));
        // custom quality without a video size: the stream takes the screen size
        assertArrayEquals(new int[]{2400, 1080, 480, 2400, 1080}, startLiveSizes(new LiveConfig.Builder()
                .withLiveQuality(1).withOrientation(1)));
    }
}
