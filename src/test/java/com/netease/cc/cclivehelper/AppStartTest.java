/*
 * Checks under Robolectric that the application built from the manifest is the one App returns,
 * that five URL constants in AppConstants hold their default values, and that the launcher intent
 * opens QRScanActivity, which does not finish right after setup.
 */
package com.netease.cc.cclivehelper;

import android.app.Application;
import android.content.Intent;

import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * Android creates App from the manifest and opens the launcher screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentOpensTheQrScanScreenWithTheProductionCgis() {
        Application app = RuntimeEnvironment.getApplication();
        // assertSame needs the very same object, not an equal one.
        assertSame(app, App.getApplication());
        // Comparing whole lists reports all five values at once on a mismatch; each position pairs
        // an expected URL with one constant.
        assertEquals(Arrays.asList("http://monitor.stream.example/error/report",
                "http://live.stream.example/game/gametypesetting",
                "https://stream.example/act/m/daily/dual_screen_broadcast/",
                "http://api.stream.example/v1/s3store/info",
                "http://monitor.stream.example/debug/report"),
                Arrays.asList(AppConstants.cgi_report, AppConstants.URL_GAME_SELECT_GAMES,
                        AppConstants.URL_DUAL_SCREEN_BROADCAST, AppConstants.URL_GET_LOGS_UPLOAD_INFO,
                        AppConstants.URL_REPORT_LOG_UPLOAD_BIND_INFO));

        // Resolved from the manifest's MAIN/LAUNCHER entry; with no launcher it would be null and
        // the next line would throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(QRScanActivity.class.getName(), launch.getComponent().getClassName());
        QRScanActivity activity = Robolectric.buildActivity(QRScanActivity.class, launch).setup().get();
        // A launcher that closed itself during create, start or resume would be finishing here.
        assertFalse(activity.isFinishing());
    }
}
