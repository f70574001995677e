/*
 * Drives QRScanActivity under Robolectric by feeding it synthetic camera frames and checking what
 * it does with each decoded code. ShadowScanCamera replaces the platform camera. It records the
 * camera the activity opens and holds the one-shot preview callback the activity arms, so scan can
 * hand over exactly one frame per arming and report whether the scanner was waiting. frame draws a
 * real zxing QR code into that frame, setNetwork rewrites what the connectivity and wifi services
 * report, and find, assertDialog and confirmDialog read and dismiss the fragments the activity
 * shows. Each test starts from setUp, with a wifi network named HomeWifi and a preview surface
 * reported as created.
 */
package com.netease.cc.cclivehelper.ui.qrcode;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.constants.IntentConstants;
import com.netease.cc.cclivehelper.service.ScreenLiveService;
import com.netease.cc.cclivehelper.ui.liveguide.LiveGuideActivity;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonConfirmDialogFragment;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonLoadingDialogFragment;
import com.netease.cc.common.okhttp.OkHttpUtilsTest;
import com.netease.cc.common.web.SimpleWebDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Camera frames holding a QR code are decoded with zxing and the code is checked against
 * the network the phone is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QRScanActivityTest.ShadowScanCamera.class)
public class QRScanActivityTest {

    /**
     * The code the passing case scans: an rtmp address whose query carries the wifi name, bssid
     * and ccid the activity parses out, with wifi equal to the SSID setUp reports.
     */
    private static final String CODE = "rtmp://127.0.0.1:19350?wifi=HomeWifi&bssid=aa:bb:cc&ccid=42";

    private ActivityController<QRScanActivity> mController;
    private QRScanActivity mActivity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // The shadow's fields are static, so each test resets them: the camera opens, and no
        // camera is recorded until the activity opens one.
        ShadowScanCamera.sRefuse = false;
        ShadowScanCamera.sOpened = null;
        // A wifi SSID of HomeWifi matches CODE's wifi parameter, so CODE passes the network checks
        // unless a test changes the network.
        setNetwork(ConnectivityManager.TYPE_WIFI, "HomeWifi");
        mController = Robolectric.buildActivity(QRScanActivity.class).setup();
        mActivity = mController.get();
        SurfaceView preview = (SurfaceView) mActivity.findViewById(R.id.previewView);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's fake holder does not report a surface by itself, so each registered
        // callback is told by hand that the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void tearDown() {
        // The camera manager lives as long as the process: close its camera as the screen would.
        mController.pause().stop().destroy();
    }

    @Test
    public void sameWifiCodeConnectsThenOpensTheLiveGuide() throws Exception {
        // True means the activity had armed the one-shot callback and the frame was decoded; the
        // code matches the network, so a loading dialog with the connecting hint appears.
        assertTrue(scan(CODE));
        assertEquals("连接中...", find(CommonLoadingDialogFragment.class).getArguments().getString("hint"));

        // After half a second of main-looper time the activity has finished and started the guide
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertTrue(mActivity.isFinishing());
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LiveGuideActivity.class.getName(), next.getComponent().getClassName());
        QRScanActivity.ConnectInfo info = next.getParcelableExtra("connectInfo");
        // CODE splits into the address before the query and its three parameters: wifi gives
        // HomeWifi, bssid gives aa:bb:cc, ccid gives 42.
        assertEquals(Arrays.asList("rtmp://127.0.0.1:19350", "HomeWifi", "aa:bb:cc", "42"),
                Arrays.asList(info.rtmpAddress, info.wifiSSid, info.bssid, info.ccid));
    }

    @Test
    public void failedChecksShowTheirDialogAndScanningResumes() throws Exception {
        // Not an rtmp code, so its wifi parameter does not matter and the scan-failed dialog shows
        // with an empty sub text.
        assertTrue(scan("https://example.com/?wifi=HomeWifi"));
        assertDialog(R.string.text_scan_code_failed, "");
        // False: while the dialog shows, no preview callback is armed, so the frame is not taken.
        assertFalse(scan(CODE));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // Re-armed after 5 s, but a code that arrives while the dialog shows is dropped.
        assertTrue(scan(CODE));
        // The dropped code added no loading dialog: the failure dialog is still the only fragment.
        assertEquals(1, mActivity.getSupportFragmentManager().getFragments().size());
        // The dropped frame did not re-arm the callback, so nothing is taken until the dialog is
        // confirmed.
        assertFalse(scan(CODE));
        // Confirming dismisses the dialog and re-arms scanning, as the next scan returning true
        // shows.
        confirmDialog();

        assertTrue(scan("rtmp://127.0.0.1:19350?wifi=OfficeWifi"));
        // The sub text names the scanned SSID first and the current one second: OfficeWifi, then
        // HomeWifi.
        assertDialog(R.string.text_wifi_not_the_same,
                mActivity.getString(R.string.text_reset_wifi_info, "OfficeWifi", "HomeWifi"));
        confirmDialog();

        // The network is now mobile, but the wifi info from setUp is left as is because a null
        // ssid skips it, so this dialog follows the network type and not the SSID.
        setNetwork(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(scan(CODE));
        assertDialog(R.string.text_wifi_not_connect, mActivity.getString(R.string.text_check_wifi_connect));
        confirmDialog();

        // A negative type leaves no active network at all.
        setNetwork(-1, null);
        assertTrue(scan(CODE));
        assertDialog(R.string.text_network_disable, mActivity.getString(R.string.text_check_mobile_network));
    }

    @Test
    public void blankFramesAskForMoreAndTheCameraFollowsTheScreen() throws Exception {
        // A frame without a code shows nothing but re-arms the callback, so a second blank frame
        // is taken too.
        assertTrue(scan(null));
        assertTrue(mActivity.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(scan(null));

        // Pausing drops the scan handler and releases the camera.
        mController.pause();
        assertNull(mActivity.getHandler());
        assertTrue(shadowOf(ShadowScanCamera.sOpened).isReleased());
        // After resuming, scanning works again and a code still leads to the loading dialog.
        mController.resume();
        assertTrue(scan(CODE));
        assertEquals("连接中...", find(CommonLoadingDialogFragment.class).getArguments().getString("hint"));

        mController.pause();
        // With sRefuse set, open throws the way a device does when camera access is refused; the
        // activity is left without a handler and shows a toast asking for the permission.
        ShadowScanCamera.sRefuse = true;
        mController.resume();
        assertNull(mActivity.getHandler());
        assertEquals(mActivity.getString(R.string.tips_open_camera_failed_please_auth),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingStopsTheLiveFollowsTheNetworkAndUploadsLogsAfter3s() throws Exception {
        // The wifi label is filled with the SSID as soon as the screen opens.
        assertEquals(mActivity.getString(R.string.text_current_wifi, "HomeWifi"), wifiText());
        setNetwork(ConnectivityManager.TYPE_MOBILE, null);
        // The network-change broadcast makes the activity re-read the network; on a mobile network
        // the label shows an empty name.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(
                new Intent(IntentConstants.INTENT_ACTION_NETWORK_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.text_current_wifi, ""), wifiText());

        // Opening the screen has already sent ScreenLiveService a stop request marked as coming
        // from qrscan.
        Intent stop = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals(Arrays.asList(ScreenLiveService.class.getName(), ScreenLiveService.ACTION_STOP, "qrscan"),
                Arrays.asList(stop.getComponent().getClassName(), stop.getAction(), stop.getStringExtra("from")));

        // The recorded requests are cleared, so only a request made after 3 s of main-looper time
        // can end the wait.
        StubServer server = StubServer.start();
        server.clear();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The request may arrive only after the looper has been idled, so the test polls the
        // server's requests instead of checking once.
        OkHttpUtilsTest.waitFor(() -> {
            for (StubServer.Request r : server.requests()) {
                if (r.path.equals("/v1/s3store/info")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void specButtonOpensTheDualScreenPageInTheBottomWebDialog() {
        // The spec button opens a web dialog fragment anchored at the bottom that loads the dual
        // screen broadcast address.
        mActivity.findViewById(R.id.qr_s_btn_spec).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleWebDialogFragment dialog = find(SimpleWebDialogFragment.class);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(Gravity.BOTTOM, dialog.getDialog().getWindow().getAttributes().gravity);
        WebView web = (WebView) dialog.getView().findViewById(R.id.webview);
        assertEquals(AppConstants.URL_DUAL_SCREEN_BROADCAST, shadowOf(web).getLastLoadedUrl());
    }

    private String wifiText() {
        return ((TextView) mActivity.findViewById(R.id.tvWifiInfo)).getText().toString();
    }

    /** Feeds a preview frame holding text (none when null); false if the scanner asked for none. */
    private boolean scan(String text) throws Exception {
        // The shadow of the camera opened last, which holds the callback the activity armed.
        ShadowScanCamera camera = Shadow.extract(ShadowScanCamera.sOpened);
        if (!camera.deliverFrame(frame(text))) {
            return false;
        }
        // The activity's handler keeps its decode thread in a private field. Running that thread's
        // queued work decodes the frame, and only then does idling the main looper run whatever
        // the decode posted there.
        HandlerThread decoder = ReflectionHelpers.getField(mActivity.getHandler(), "mDecodeThread");
        shadowOf(decoder.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** A 640x480 NV21 preview frame, the camera's default size, with the code in its middle. */
    public static byte[] frame(String text) throws WriterException {
        // NV21 at 640x480: 640*480 = 307200 luma bytes followed by half as many chroma bytes,
        // 460800 in all.
        int width = 640;
        int height = 480;
        byte[] data = new byte[width * height * 3 / 2];
        // Light grey luma for the background, and 128 in the chroma bytes for no colour.
        Arrays.fill(data, 0, width * height, (byte) 220);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        if (text != null) {
            // Placing a 400x400 code at x 120 and y 40 centres it: (640-400)/2 = 120 and
            // (480-400)/2 = 40. It ends at 520 and 440, inside the frame.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (matrix.get(x, y)) {
                        // Dark modules get luma 20, a strong contrast against the background's
                        // 220.
                        data[(y + 40) * width + x + 120] = 20;
                    }
                }
            }
        }
        return data;
    }

    public static void setNetwork(int type, String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other type becomes a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // A null ssid leaves the wifi connection info as it was.
        if (ssid != null) {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID(ssid);
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        }
    }

    /**
     * Returns the first fragment of that type in the activity's fragment manager, and fails the
     * test when there is none.
     */
    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Compares the main and sub arguments the activity gave the confirm dialog.
     */
    private void assertDialog(int main, String sub) {
        CommonConfirmDialogFragment dialog = find(CommonConfirmDialogFragment.class);
        assertEquals(Arrays.asList(mActivity.getString(main), sub),
                Arrays.asList(dialog.getArguments().getString("main"), dialog.getArguments().getString("sub")));
    }

    private void confirmDialog() {
        // Idling after the click lets the dismissal, and whatever the activity does on confirm,
        // run before the next step.
        find(CommonConfirmDialogFragment.class).getView().findViewById(R.id.dialog_disc_match_tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera as the device has it: a one-shot preview callback, and a refusal when asked. */
    @Implements(Camera.class)
    public static class ShadowScanCamera extends ShadowCamera {
        /**
         * Makes open throw, as the platform does when the camera service refuses.
         */
        static boolean sRefuse;
        /**
         * The camera from the latest successful open; scan delivers frames through it.
         */
        static Camera sOpened;
        private Camera.PreviewCallback mOneShot;

        @Implementation
        protected static Camera open() {
            if (sRefuse) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Opens camera 0 through the stock shadow.
            sOpened = ShadowCamera.open(0);
            return sOpened;
        }

        @Override
        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            // Stored instead of called: a frame reaches the activity only through deliverFrame.
            mOneShot = callback;
        }

        public boolean deliverFrame(byte[] data) {
            // The callback is taken and cleared before the call, so each arming takes one frame;
            // if the activity re-arms inside onPreviewFrame, the new callback is kept.
            Camera.PreviewCallback callback = mOneShot;
            mOneShot = null;
            if (callback != null) {
                callback.onPreviewFrame(data, sOpened);
            }
            // False when nothing was armed, in which case the frame is dropped.
            return callback != null;
        }
    }
}
