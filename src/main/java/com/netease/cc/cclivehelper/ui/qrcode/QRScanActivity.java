/*
 * Scans a QR code from the camera preview and, if it holds an rtmp link whose wifi parameter
 * matches the Wi-Fi network the phone is on, opens the live guide with the link's details. On
 * start it asks the screen-live service to stop, schedules a log upload, and keeps the current
 * SSID up to date from local network-change broadcasts. The camera opens once the preview surface
 * exists, either directly in onResume or from the surface callback. Decoded results reach
 * handleDecode, which checks the link and then the network; any failure shows a single-button
 * dialog whose buttons restart decoding. Results that arrive while that dialog is visible are
 * ignored.
 */
package com.netease.cc.cclivehelper.ui.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.fenletro.app.zxing.camera.CameraManager;
import com.fenletro.app.zxing.decoding.AbsQRCaptureActivity;
import com.fenletro.app.zxing.decoding.CaptureActivityHandler;
import com.fenletro.app.zxing.view.ViewfinderView;
import com.netease.cc.appdump.log.LocalLogFileUploadUtil;
import com.netease.cc.cclivehelper.App;
import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.constants.IntentConstants;
import com.netease.cc.cclivehelper.service.ScreenLiveService;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.liveguide.LiveGuideActivity;
import com.netease.cc.cclivehelper.utils.FragmentUtils;
import com.netease.cc.cclivehelper.utils.ResUtil;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonConfirmDialogFragment;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonLoadingDialogFragment;
import com.netease.cc.common.log.Log;
import com.netease.cc.common.web.SimpleWebDialogFragment;
import com.netease.cc.utils.NetworkUtil;
import com.netease.cc.utils.StringUtil;

/**
 *
 * QR scan screen
 *
 */

public class QRScanActivity extends AbsQRCaptureActivity {

    private static final String TAG = "QRScanActivity";
    /**
     * Created only after the camera driver opens, and set back to null in onPause; null means no
     * decoding is running, so getHandler and resumeQRScan must tolerate it.
     */
    private CaptureActivityHandler mCaptureHandler = null;

    private SurfaceView previewView;

    private TextView mQrScanBtn;
    private TextView tvWifiInfo;
    private ViewfinderView viewFinderView;
    /**
     * Sets hasSurface and opens the camera when the preview surface first appears.
     */
    private QRSurfaceCallback qrHolderCallback = new QRSurfaceCallback();

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to open the camera at
     * once instead of waiting for the callback.
     */
    private boolean hasSurface = false;

    /**
     * The most recently shown tips dialog; while it is visible, handleDecode drops new results.
     */
    private CommonConfirmDialogFragment mTipsDialog;
    /**
     * Unquoted SSID of the current network, or empty when not on Wi-Fi or when no WifiInfo is
     * available; compared with the QR code's wifi parameter.
     */
    private String mConnectingWifi;

    public static void start(Context from) {
        Intent intent = new Intent(from, QRScanActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qr_scan;
    }

    /**
     * Registered in initViews and unregistered in onDestroy; each broadcast refreshes both the
     * label and mConnectingWifi.
     */
    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkState();
        }
    };

    /**
     * Both "not on Wi-Fi" and "no WifiInfo" become an empty string, which checkQRContent treats as
     * not connected.
     */
    private void updateNetworkState() {
        if (NetworkUtil.isWifiConnected(this)) {
            WifiInfo wifiInfo = NetworkUtil.getConnectingWifi();
            if (wifiInfo != null) {
                // Android can report SSIDs wrapped in double quotes, so they are removed before
                // being compared with the raw value taken from the QR code.
                updateCurrentWifi(StringUtil.removeDoubleQuotation(wifiInfo.getSSID()));
            } else {
                updateCurrentWifi("");
            }
        } else {
            updateCurrentWifi("");
        }
    }

    /**
     * Keeps the on-screen label and the field used for comparison in step.
     */
    private void updateCurrentWifi(String wifiSSID) {
        tvWifiInfo.setText(getString(R.string.text_current_wifi, wifiSSID));
        mConnectingWifi = wifiSSID;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        updateNetworkState();

        // 停止推流
        Log.d(TAG, "stopScreenLiveService", true);
        Intent intent = new Intent(this, ScreenLiveService.class);
        intent.setAction(ScreenLiveService.ACTION_STOP);
        intent.putExtra("from", "qrscan");
        // The stop request goes through startService with ACTION_STOP and a "from" extra naming
        // this screen as the sender.
        startService(intent);

        // 停流后上传本地log日志
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted on the decor view, so the upload starts on the main thread about 3000 ms
                // after initData rather than right after the stop intent.
                LocalLogFileUploadUtil.startUploadDebugLogFiles();
            }
        }, 3000);
    }

    @Override
    protected void initViews(@Nullable Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        previewView = (SurfaceView) findViewById(R.id.previewView);
        tvWifiInfo = (TextView) findViewById(R.id.tvWifiInfo);
        mQrScanBtn = (TextView)findViewById(R.id.qr_s_btn_spec);
        viewFinderView = (ViewfinderView) findViewById(R.id.viewFinderView);
        // Local broadcasts only; the receiver stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNetworkChangeReceiver,
                new IntentFilter(IntentConstants.INTENT_ACTION_NETWORK_CHANGE));
        mQrScanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.showDialog(getSupportFragmentManager(), SimpleWebDialogFragment.newInstance(AppConstants
                        .URL_DUAL_SCREEN_BROADCAST));
            }
        });
        addSwitchForDebug();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder surfaceHolder = previewView.getHolder();
        // The surface can still exist when the activity resumes, in which case surfaceCreated will
        // not fire again, so the camera is opened here.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(qrHolderCallback);
            // Needed for camera preview on old Android versions; later versions set this type
            // automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Opens the shared CameraManager on the surface, then creates the capture handler that
     * getHandler exposes. If opening throws, no handler is made and scanning stays off until the
     * next resume.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (Exception e) {
            Log.e("init error", e, true);
            // Only a RuntimeException produces a toast; other exceptions are only logged.
            if (e instanceof RuntimeException) {
                Toast.makeText(QRScanActivity.this, R.string.tips_open_camera_failed_please_auth, Toast.LENGTH_SHORT)
                        .show();
            }
            return;
        }
        // The guard keeps a single handler if this runs both from onResume and from
        // surfaceCreated.
        if (mCaptureHandler == null) {
            mCaptureHandler = new CaptureActivityHandler(QRScanActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The decode handler is stopped before the camera driver closes, so decoding ends before
        // its camera goes away.
        if (mCaptureHandler != null) {
            mCaptureHandler.quitSynchronously();
            mCaptureHandler = null;
        }
        // Runs even when the camera never opened.
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause usually has already cleared the handler; this drops pending posts, such as the
        // 5000 ms resume, if a handler is still set.
        if (mCaptureHandler != null) {
            mCaptureHandler.removeCallbacksAndMessages(null);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNetworkChangeReceiver);
    }

    @Override
    protected int getStatusBarColor() {
        return ResUtil.getColor(R.color.gray_2F2F2F);
    }

    @Override
    public Handler getHandler() {
        // Returns null while paused or after the camera failed to open.
        return mCaptureHandler;
    }

    @Override
    public ViewfinderView getViewfinderView() {
        return viewFinderView;
    }

    @Override
    public void drawViewfinder() {
        viewFinderView.drawViewfinder();
    }

    /**
     * The && means checkQRContent runs only on text that passed checkLinkValid. When either check
     * fails it has already shown a dialog, and decoding is restarted after 5000 ms anyway; results
     * that arrive while the dialog is still visible are dropped by the first guard.
     */
    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        //如果弹窗显示的时候不接受任何二维码信息
        if (isShowingDialog()) return;
        // 验证链接
        if (checkLinkValid(result) && checkQRContent(result.getText())) {
        } else {
            mCaptureHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeQRScan();
                }
            }, 5000);
        }
    }

    private boolean isShowingDialog() {
        // isVisible turns false once the dialog is dismissed, so results are accepted again.
        return mTipsDialog != null && mTipsDialog.isVisible();
    }

    /**
     * Worked example: connected to "Home" with a QR wifi value of "Home" returns true; "Office"
     * shows the mismatch dialog naming both networks. A QR code with no wifi parameter gives null,
     * which never equals the SSID, so it also shows the mismatch dialog.
     */
    private boolean checkQRContent(String result) {
        boolean isSuccess = false;
        Log.d(TAG, "QRScan result:" + result, true);
        if (!NetworkUtil.isNetworkAvailable(App.getApplication())) {
            showSingleConfirmDialog(getString(R.string.text_network_disable), getString(R.string
                    .text_check_mobile_network));
        } else if (NetworkUtil.isWifiConnected(App.getApplication()) && !StringUtil.isEmpty(mConnectingWifi)) {
            // Reached only on Wi-Fi with a known SSID; mobile data alone falls through to the
            // not-connected dialog.
            final ConnectInfo connectInfo = new ConnectInfo(result);
            if (!mConnectingWifi.equals(connectInfo.wifiSSid)) {
                showSingleConfirmDialog(getString(R.string.text_wifi_not_the_same), buildDifferentWifiMsg
                        (connectInfo.wifiSSid));
            } else {
                // True is returned at once, before the 500 ms loading dialog ends.
                isSuccess = true;
                // 导流吧
                CommonLoadingDialogFragment.newInstance("连接中...")
                        .showWithAutoHide(getSupportFragmentManager(), 500L, new CommonLoadingDialogFragment.OnLoadingEndListener() {
                            @Override
                            public void onLoadingEnd() {
                                // After the loading dialog auto-hides, this screen finishes and
                                // the guide opens with the parsed ConnectInfo and a newly created
                                // GameSelectGameModel.
                                QRScanActivity.this.finish();
                                GameSelectAllGame.GameSelectGameModel chooseGame = new
                                        GameSelectAllGame.GameSelectGameModel();
                                LiveGuideActivity.start(QRScanActivity.this, connectInfo, chooseGame);
                            }
                        });
            }
        } else {
            showSingleConfirmDialog(getString(R.string.text_wifi_not_connect), getString(R.string.text_check_wifi_connect));
        }
        return isSuccess;
    }

    private String buildDifferentWifiMsg(String ccWifiSSID) {
        // Format arguments are the SSID from the QR code first and the current SSID second.
        return getString(R.string.text_reset_wifi_info, ccWifiSSID, mConnectingWifi);
    }

    /**
     * Both buttons do the same thing: restart decoding.
     */
    private CommonConfirmDialogFragment.CommonConfirmListener mListener = new CommonConfirmDialogFragment
            .CommonConfirmListener() {
        @Override
        public void onConfirmClicked() {
            resumeQRScan();
        }

        @Override
        public void onCancelClicked() {
            resumeQRScan();
        }
    };

    /**
     * Example: title "" with message M selects the MAIN_CONTENT style, and M moves into the title
     * slot while the message becomes "". A non-empty title selects the SUB_CONTENT style and keeps
     * both strings.
     */
    private void showSingleConfirmDialog(String title, String msg) {
        // 1: 无标题单按钮弹窗, 2: 带标题单按钮弹窗
        final int type = (StringUtil.isNullOrEmpty(title)
                ? CommonConfirmDialogFragment.STYLE_SINGLE_CONFIRM_WITH_MAIN_CONTENT
                : CommonConfirmDialogFragment.STYLE_SINGLE_CONFIRM_WITH_SUB_CONTENT);
        if (type == CommonConfirmDialogFragment.STYLE_SINGLE_CONFIRM_WITH_MAIN_CONTENT && StringUtil.isNotNullOrEmpty(msg)) {
            title = msg;
            msg = "";
        }
        // The cancel text is empty and only the confirm label is set; replacing mTipsDialog means
        // only the newest dialog gates handleDecode.
        mTipsDialog = CommonConfirmDialogFragment.newInstance(type, title, msg, "", getString(R.string.text_i_know),
                mListener);
        mTipsDialog.show(getSupportFragmentManager());
    }

    private void resumeQRScan() {
        // Does nothing while paused, because the handler is null then.
        if (mCaptureHandler != null) {
            mCaptureHandler.restartPreviewAndDecode();
        }
    }

    private void addSwitchForDebug() {
    }

    // 校验二维码内容是否为rtmp连接
    private boolean checkLinkValid(Result result) {
        boolean isValid = true;
        if (result == null || StringUtil.isNullOrEmpty(result.getText())) {
            isValid = false;
            showSingleConfirmDialog("", getString(R.string.text_scan_code_failed));
        } else {
            String qrContent = result.getText();
            try {
                // 只处理rtmp
                if (qrContent.startsWith("rtmp://")) {
                    Uri uri = Uri.parse(qrContent);
                    // Uri.getPort returns -1 when the link has no port, so the address then ends
                    // in ":-1".
                    String rtmpAddress = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
                    String wifiSSid = uri.getQueryParameter("wifi");
                    String bssid = uri.getQueryParameter("bssid");
                    String ccid = uri.getQueryParameter("ccid");
                    Log.d(TAG, String.format("%s, %s, %s, %s", rtmpAddress, wifiSSid, bssid, ccid), true);
                    return isValid;
                }
            } catch (Exception e) {
                Log.e(TAG, "uri error", e, true);
            }
            // Reached for text that is not rtmp, or when parsing threw.
            isValid = false;
            showSingleConfirmDialog("", getString(R.string.text_scan_code_failed));
        }
        return isValid;
    }

    /**
     * A non-static inner class, so it can update hasSurface and call initCamera on the activity.
     */
    class QRSurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!hasSurface) {
                hasSurface = true;
                initCamera(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Does not close the camera; onPause does that.
            hasSurface = false;
        }
    }

    /**
     * Parcelable, so the parsed link can be carried in Intent extras or Bundles.
     */
    public static class ConnectInfo implements Parcelable {

        public String rtmpAddress;
        public String wifiSSid;
        public String bssid;
        public String ccid;

        /**
         * rtmp://203.0.113.1:801?wifi=ssid&bssid=xxxx&ccid=xxxx
         */
        public ConnectInfo(String rtmpInfo) {
            Uri uri = Uri.parse(rtmpInfo);
            // Built the same way as in checkLinkValid; any missing query parameter leaves its
            // field null.
            rtmpAddress = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
            wifiSSid = uri.getQueryParameter("wifi");
            bssid = uri.getQueryParameter("bssid");
            ccid = uri.getQueryParameter("ccid");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields must be written in the same order that the Parcel constructor reads them, or
            // they arrive swapped.
            dest.writeString(this.rtmpAddress);
            dest.writeString(this.wifiSSid);
            dest.writeString(this.bssid);
            dest.writeString(this.ccid);
        }

        protected ConnectInfo(Parcel in) {
            this.rtmpAddress = in.readString();
            this.wifiSSid = in.readString();
            this.bssid = in.readString();
            this.ccid = in.readString();
        }

        /**
         * Parcel reading looks up this static CREATOR field to rebuild ConnectInfo instances and
         * arrays.
         */
        public static final Parcelable.Creator<ConnectInfo> CREATOR = new Parcelable.Creator<ConnectInfo>() {
            @Override
            public ConnectInfo createFromParcel(Parcel source) {
                return new ConnectInfo(source);
            }

            @Override
            public ConnectInfo[] newArray(int size) {
                return new ConnectInfo[size];
            }
        };
    }
}
