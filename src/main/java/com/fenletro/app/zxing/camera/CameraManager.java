package com.fenletro.app.zxing.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the scan screen: opens it onto the preview surface, starts and stops the
 * preview and hands single preview frames (NV21) to a handler.
 */
public final class CameraManager {

    private static CameraManager sCameraManager;

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mPreviewing;

    public static synchronized CameraManager get() {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager();
        }
        return sCameraManager;
    }

    private CameraManager() {
    }

    /**
     * Camera.open throws a RuntimeException when the camera is refused; no back camera is taken
     * the same way.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new RuntimeException("no back camera");
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // The scan screen is portrait only.
            mCamera.setDisplayOrientation(90);
        }
        mCamera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * The next preview frame goes to handler as message what, arg1/arg2 its width and height, obj
     * the NV21 data.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null && mPreviewing) {
            final Camera.Size size = mPreviewSize;
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }
}
