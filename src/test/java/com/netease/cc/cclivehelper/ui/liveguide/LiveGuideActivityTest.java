/*
 * Runs LiveGuideActivity against a real ScreenLiveService. setUp registers the SDK endpoints on
 * StubServer, opens a PushReceiver on a free port, and puts that port into the QR text. It also
 * makes bindService hand out this test's service. The activity sends commands with startService,
 * which Robolectric only records, so runServiceCommands passes them to onStartCommand. The
 * screen-capture request is answered by answerCapture. Tests cover granting and refusing capture,
 * retry, disconnect, push event codes and a Wi-Fi change. Texts are awaited without moving the
 * clock, so timer values depend only on the explicit clock moves.
 */
package com.netease.cc.cclivehelper.ui.liveguide;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.constants.IntentConstants;
import com.netease.cc.cclivehelper.service.ScreenLiveService;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;
import com.netease.cc.mlive.SdkThreads;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubs.PushReceiver;
import stubs.SdkEndpoints;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live from the guide: the activity binds ScreenLiveService, the service runs
 * the SDK, the native stand-in pushes to the PC client's receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveGuideActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private PushReceiver mReceiver;
    private String mQrText;
    /**
     * One service per test, shared by the activity's binding and by runServiceCommands.
     */
    private ScreenLiveService mService;
    private LiveGuideActivity mActivity;

    @Before
    public void setUp() throws Exception {
        SdkEndpoints.register(StubServer.start());
        // Port 0 lets the system choose a free port, which port() returns.
        mReceiver = PushReceiver.listen(0);
        // The Wi-Fi name HomeWifi is the one the mismatch dialog must later name.
        mQrText = "rtmp://127.0.0.1:" + mReceiver.port() + "?wifi=HomeWifi&bssid=b&ccid=123";
        // Built and created by the test, because Robolectric does not create a service when an
        // activity binds to it.
        mService = Robolectric.buildService(ScreenLiveService.class).create().get();
        // Makes bindService from any context of the application connect to this service's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, ScreenLiveService.class), mService.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // The service goes first, then the receiver, and only then does the test wait on
        // SdkThreads.
        mService.onDestroy();
        mReceiver.close();
        SdkThreads.awaitEnd();
    }

    private LiveGuideActivity openGuide() {
        // The activity reads these two extras; the chosen game is an empty model.
        Intent intent = new Intent(mApp, LiveGuideActivity.class)
                .putExtra("connectInfo", new QRScanActivity.ConnectInfo(mQrText))
                .putExtra("chooseGame", new GameSelectAllGame.GameSelectGameModel());
        LiveGuideActivity activity = Robolectric.buildActivity(LiveGuideActivity.class, intent).setup().get();
        // Runs work posted during setup, such as the service connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Answers the screen-capture request as the system's dialog does. */
    public static void answerCapture(Activity activity, int resultCode) {
        // The capture request is the pending startActivityForResult; a missing request fails here,
        // which shows the activity asked again after a refusal.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        Binder projection = new Binder();
        // attachInterface lets a lookup of the interface on this binder return the default,
        // do-nothing IMediaProjection.
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        // Delivers the result to onActivityResult with the projection binder in its extras.
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().putExtras(extras));
    }

    /** Delivers the actions the activity sent with startService. */
    public static void runServiceCommands(Application app, ScreenLiveService service) {
        Intent command;
        // Drains the recorded intents in the order they were sent; each gets flags 0 and start id
        // 1.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(command, 0, 1);
        }
    }

    private String text(int id) {
        View view = mActivity.findViewById(id);
        // Null when the current layout has no view with this id.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Lets the main looper run, without moving its clock, until the view shows the text. */
    private void awaitText(int id, String expected) throws InterruptedException {
        // Waits up to 10 s of real time. idle runs only tasks already due, so timers do not tick
        // while waiting.
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(text(id)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this assertion reports the text actually shown.
        assertEquals(expected, text(id));
    }

    /**
     * The order matters: the capture must be granted before the start command exists to be
     * delivered.
     */
    private void startLive() throws InterruptedException {
        mActivity = openGuide();
        answerCapture(mActivity, Activity.RESULT_OK);
        runServiceCommands(mApp, mService);
        awaitText(R.id.live_guide_tv_connected_hint, "画面连接成功！");
    }

    @Test
    public void grantedCaptureStreamsToTheReceiverAndTicks() throws Exception {
        mActivity = openGuide();
        assertEquals("画面连接中...", text(R.id.live_guide_tv_connected_hint));
        // A first refusal only toasts; the next answerCapture would fail if the activity had not
        // asked again.
        answerCapture(mActivity, Activity.RESULT_CANCELED);
        assertEquals("请授予录屏权限", ShadowToast.getTextOfLatestToast());
        answerCapture(mActivity, Activity.RESULT_OK);
        runServiceCommands(mApp, mService);

        awaitText(R.id.live_guide_tv_connected_hint, "画面连接成功！");
        long end = System.currentTimeMillis() + 5000;
        // Packets arrive on the receiver's side in real time, so the test polls for up to 5 s.
        while (mReceiver.packets().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, mReceiver.connections());
        // Exactly one connection, and the first packet it received has type 'M'.
        assertEquals('M', mReceiver.packets().get(0).type);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.live_guide_btn_disconnect).getVisibility());
        // The timer already reads 00:01 when the connected hint shows; one second on the clock
        // moves it to 00:02.
        assertEquals("00:01", text(R.id.live_guide_tv_connected_timer));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:02", text(R.id.live_guide_tv_connected_timer));
    }

    @Test
    public void aSecondRefusalOfTheCaptureLeavesTheGuide() throws Exception {
        mActivity = openGuide();
        answerCapture(mActivity, Activity.RESULT_CANCELED);
        assertFalse(mActivity.isFinishing());
        // The second refusal finishes the guide and opens QRScanActivity.
        answerCapture(mActivity, Activity.RESULT_CANCELED);
        assertTrue(mActivity.isFinishing());
        assertEquals(QRScanActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retryStreamsAgainOnANewEngine() throws Exception {
        startLive();
        // The retry goes out as a service command, which only runServiceCommands delivers.
        mActivity.onRetryScreenLive();
        runServiceCommands(mApp, mService);
        long end = System.currentTimeMillis() + 5000;
        // A second connection means the stream started again; idling lets main-looper callbacks
        // run meanwhile.
        while (mReceiver.connections() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, mReceiver.connections());
    }

    @Test
    public void confirmedDisconnectStopsTheStreamAndShowsTheLiveTime() throws Exception {
        startLive();
        // Two seconds on the clock plus the 00:01 shown at connect give the 00:03 expected later.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        mActivity.findViewById(R.id.live_guide_btn_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Confirming replaces the disconnect dialog with a loading dialog, which becomes the
        // latest dialog.
        confirm.findViewById(R.id.dialog_disc_match_tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("断开中...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_loading_tv_hint))
                .getText().toString());
        // The stop reaches the service only through runServiceCommands, after the clock has moved
        // on 500 ms; half a second does not change the 00:03 total.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        runServiceCommands(mApp, mService);

        awaitText(R.id.live_guide_tv_timer, "00:03");
        assertEquals("本次直播时长", text(R.id.live_guide_tv_live_time_hint));
        assertEquals(ScreenLiveService.STATE_DISCONNECTED, mService.getScreenLiveState());
        long end = System.currentTimeMillis() + 5000;
        // The receiver sees the connection close in real time, so the test polls for up to 5 s.
        while (mReceiver.closedConnections() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, mReceiver.closedConnections());

        // reopened while the service lives, the guide shows the ended live and its time
        mActivity = openGuide();
        // The same service is still alive, so the new guide reads the ended live and its time from
        // it.
        assertEquals("00:03", text(R.id.live_guide_tv_timer));
        mActivity.findViewById(R.id.live_guide_btn_reconnect).performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(QRScanActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiverNotListeningGivesThePushErrorAndTheStopUi() throws Exception {
        // With no receiver listening, the push connection fails as soon as the live starts.
        mReceiver.close();
        mActivity = openGuide();
        answerCapture(mActivity, Activity.RESULT_OK);
        runServiceCommands(mApp, mService);

        // The timer reads 00:00 because the live never connected.
        awaitText(R.id.live_guide_tv_timer, "00:00");
        assertEquals("推流服务器断开,请重新开播", ShadowToast.getTextOfLatestToast());
        // a stop that the user did not ask for is sent to the service by the activity
        assertEquals(ScreenLiveService.ACTION_STOP, shadowOf(mApp).getNextStartedService().getAction());
    }

    @Test
    public void pushFailuresStopTheLiveWhileOtherCodesOnlyToast() throws Exception {
        mActivity = openGuide();
        // Each stop code is paired by index with its toast text.
        int[] stopCodes = {1004, 1008, 1009, 1018};
        String[] stopToasts = {"推流服务器断开,请重新开播", "推流超时,请重新开播", "设备异常,请重新开播", "编码异常,请重新开播"};
        for (int i = 0; i < stopCodes.length; i++) {
            // Each round first puts the service back into the living state, so every stop code
            // starts from a live stream.
            mService.onLiveEvent(3001, 0, 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ScreenLiveService.STATE_LIVING, mService.getScreenLiveState());
            mService.onLiveEvent(stopCodes[i], 0, 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(stopToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(ScreenLiveService.STATE_DISCONNECTED, mService.getScreenLiveState());
            // After a stop the guide layout stays in place, since its timer view is still found.
            assertNotNull(mActivity.findViewById(R.id.live_guide_tv_timer));
        }

        // No idle is needed here, because onLiveEvent changes the state on its own and the next
        // idle shows the toast.
        mService.onLiveEvent(3001, 0, 0, null);
        int[] toastCodes = {1007, 1012, 1017};
        String[] toasts = {"发送初始数据异常", "推流卡顿", "打开麦克风失败"};
        for (int i = 0; i < toastCodes.length; i++) {
            // These codes only show a toast; the state stays LIVING.
            mService.onLiveEvent(toastCodes[i], 0, 0, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(ScreenLiveService.STATE_LIVING, mService.getScreenLiveState());
        }
    }

    @Test
    public void networkChangeToAnotherWifiShowsTheMismatchDialog() throws Exception {
        startLive();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The active network is now a connected Wi-Fi, as after a change of network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ((WifiManager) mApp.getSystemService(Application.WIFI_SERVICE)).getConnectionInfo();
        // WifiInfo reports SSIDs in double quotes, so the name is set with quotes, like the
        // platform's value.
        shadowOf(info).setSSID("\"OfficeWifi\"");
        // Sends the local network-change broadcast straight to the activity, without going through
        // PhoneNetworkChangeReceiver.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(IntentConstants.INTENT_ACTION_NETWORK_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();

        String main = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_sub_text))
                .getText().toString();
        // The dialog text must name both the QR code's Wi-Fi and the current one; main is the
        // failure message.
        assertTrue(main, main.contains("HomeWifi") && main.contains("OfficeWifi"));
    }
}
