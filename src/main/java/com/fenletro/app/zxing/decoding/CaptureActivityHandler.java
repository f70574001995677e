/*
 * Runs QR scanning as a loop between the main thread and a dedicated decode thread, driven by
 * three states. The constructor starts the decode thread and the camera preview, then asks for the
 * first frame. Each frame goes to mDecodeHandler, which decodes it and posts a success or failure
 * back to this main-thread handler. A failure requests another frame at once. A success hands the
 * result to the activity and pauses until restartPreviewAndDecode. quitSynchronously switches to
 * DONE, after which handleMessage ignores anything still arriving.
 */
package com.fenletro.app.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenletro.app.zxing.camera.CameraManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Runs the scan loop on the main thread: a preview frame is decoded on a worker thread; a code goes
 * to activity.handleDecode, anything else asks for the next frame. After a decode the loop waits for
 * restartPreviewAndDecode.
 */
public final class CaptureActivityHandler extends Handler {

    /**
     * MSG_DECODE travels to the decode handler; the other two codes come back to this handler on
     * the main looper.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;
    private static final String KEY_BARCODE_BITMAP = "barcode_bitmap";

    /**
     * PREVIEW means a frame request is outstanding. SUCCESS means the loop is paused after a
     * decode, and it is also the starting state. DONE means quitting.
     */
    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final AbsQRCaptureActivity mActivity;
    private final HandlerThread mDecodeThread;
    private final Handler mDecodeHandler;
    private State mState;

    public CaptureActivityHandler(AbsQRCaptureActivity activity) {
        super(Looper.getMainLooper());
        mActivity = activity;
        mDecodeThread = new HandlerThread("QRDecodeThread");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper()) {
            // The reader is created inside the decode thread's handler, so only that thread ever
            // uses it.
            private final QRCodeReader mReader = new QRCodeReader();

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_DECODE) {
                    decode(mReader, (byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and
        // request the first frame.
        mState = State.SUCCESS;
        // The preview must already be running, because requestPreviewFrame does nothing unless the
        // camera is previewing.
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    /**
     * Runs on the decode thread.
     */
    private void decode(QRCodeReader reader, byte[] data, int width, int height) {
        // The crop is the whole frame (offsets 0,0 with full width and height) and is not
        // mirrored; the NV21 bytes start with the luminance plane this source reads.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
                false);
        Result result = null;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException ignored) {
        } finally {
            // Reset runs in finally, so the reader is clean for the next frame whether decoding
            // succeeded or threw.
            reader.reset();
        }
        if (result == null) {
            obtainMessage(MSG_DECODE_FAILED).sendToTarget();
            return;
        }
        // The thumbnail is a reduced greyscale copy of the frame, taken from the same luminance
        // source.
        int[] pixels = source.renderThumbnail();
        int w = source.getThumbnailWidth();
        int h = source.getThumbnailHeight();
        // obtainMessage on this handler targets the main looper, so sending from the decode thread
        // hands the result over to the main thread.
        Message message = obtainMessage(MSG_DECODE_SUCCEEDED, result);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888));
        message.setData(bundle);
        message.sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // After quitSynchronously, results still in flight from the decode thread are dropped
        // here.
        if (mState == State.DONE) {
            return;
        }
        switch (msg.what) {
            case MSG_DECODE_SUCCEEDED:
                // SUCCESS pauses the loop: no new frame is requested until restartPreviewAndDecode
                // is called.
                mState = State.SUCCESS;
                Bitmap barcode = msg.getData().getParcelable(KEY_BARCODE_BITMAP);
                mActivity.handleDecode((Result) msg.obj, barcode);
                break;
            case MSG_DECODE_FAILED:
                // A failed frame immediately requests the next one, so scanning continues while
                // the state stays PREVIEW.
                CameraManager.get().requestPreviewFrame(mDecodeHandler, MSG_DECODE);
                break;
            default:
                break;
        }
    }

    /**
     * Acts only in SUCCESS, so a call made while a frame is already pending does not issue a
     * second request.
     */
    public void restartPreviewAndDecode() {
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeHandler, MSG_DECODE);
            mActivity.drawViewfinder();
        }
    }

    /**
     * The order matters. DONE is set first so handleMessage stops reacting, then the preview stops
     * and the looper quits. The join waits at most 500 ms, so a decode still running may post
     * later; DONE makes that message harmless. Finally, results already queued are removed.
     */
    public void quitSynchronously() {
        mState = State.DONE;
        CameraManager.get().stopPreview();
        mDecodeThread.quit();
        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException ignored) {
        }
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }
}
