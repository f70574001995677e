package com.netease.cc.cclivehelper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletro.app.zxing.camera.CameraManager;
import com.netease.cc.cclivehelper.service.ScreenLiveService;
import com.netease.cc.cclivehelper.ui.liveguide.LiveGuideActivityTest;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivityTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import stubs.PushReceiver;
import stubs.SdkEndpoints;
import stubs.StubServer;

/**
 * The start (not a test): runs the app as Android would, under Robolectric. App comes from the
 * manifest, then the launcher activity from its MAIN/LAUNCHER intent, with the stand-in servers of
 * stubs/ running. It lets the main looper run a few seconds, prints the texts on screen and saves
 * a screenshot to target/start.png. Optional arguments: a QR text fed to the camera, and the SSID
 * of the Wi-Fi the phone is on (else it is on a mobile network, as Robolectric starts).
 */
public class Start {

    public static void main(String[] args) {
        if (args.length > 0 && args[0].length() > 0) {
            System.setProperty("start.qr", args[0]);
        }
        if (args.length > 1 && args[1].length() > 0) {
            System.setProperty("start.wifi", args[1]);
        }
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = QRScanActivityTest.ShadowScanCamera.class)
    public static class Run {
        private static ScreenLiveService sService;

        @Test
        public void start() throws Exception {
            SdkEndpoints.register(StubServer.start());
            String wifi = System.getProperty("start.wifi");
            if (wifi != null) {
                QRScanActivityTest.setNetwork(ConnectivityManager.TYPE_WIFI, wifi);
            }
            Application context = RuntimeEnvironment.getApplication();
            // Android would start and bind the service: here the start plays that part.
            sService = Robolectric.buildService(ScreenLiveService.class).create().get();
            shadowOf(context).setComponentNameAndServiceForBindService(
                    new ComponentName(context, ScreenLiveService.class), sService.onBind(null));
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            System.out.println("application: " + context.getClass().getName());
            System.out.println("launcher: " + launch.getComponent().getClassName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            run(35);
            String qr = System.getProperty("start.qr");
            if (qr != null) {
                activity = scan(activity, qr);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen: " + activity.getClass().getSimpleName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // Dialogs have windows of their own: print them and draw them centred on top.
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    View dialog = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                    System.out.println("dialog: " + fragment.getClass().getSimpleName());
                    printTexts(dialog);
                    canvas.drawColor(0x99000000);
                    canvas.save();
                    canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
                    dialog.draw(canvas);
                    canvas.restore();
                }
            }
            File png = new File("target/start.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: " + png.getAbsolutePath());
        }

        /**
         * Opens the camera on the preview surface, feeds it a frame holding the QR code, lets the
         * decoder and the main looper run, and follows the screen that the scan starts.
         */
        private static Activity scan(Activity activity, String qr) throws Exception {
            SurfaceView preview = (SurfaceView) activity.findViewById(R.id.previewView);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            Camera camera = ReflectionHelpers.getField(CameraManager.get(), "mCamera");
            int port = Uri.parse(qr).getPort();
            if (port > 0) {
                PushReceiver.listen(port);
            }
            ((QRScanActivityTest.ShadowScanCamera) Shadow.extract(camera)).deliverFrame(QRScanActivityTest.frame(qr));
            run(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            Class<? extends Activity> nextClass =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity nextActivity = Robolectric.buildActivity(nextClass, next).setup().get();
            if (shadowOf(nextActivity).peekNextStartedActivityForResult() != null) {
                // The system's screen-capture dialog, answered as a user who allows it.
                LiveGuideActivityTest.answerCapture(nextActivity, Activity.RESULT_OK);
            }
            run(50);
            return nextActivity;
        }

        /** Lets the app run for tenths of a second, delivering what it sends to the service. */
        private static void run(int tenths) throws InterruptedException {
            for (int i = 0; i < tenths; i++) {
                LiveGuideActivityTest.runServiceCommands(RuntimeEnvironment.getApplication(), sService);
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
