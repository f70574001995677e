/*
 * Builds a live-stream cover image on a timer and uploads it. The public methods post messages to
 * a private handler thread. Every later step runs there through mCallback, so the capture flags
 * and bitmaps of a round change on that one thread; the steps are scheduling, capture timeout,
 * black-frame retry, merging, writing the JPEG and uploading. A round starts with
 * MSG_CREATE_COVER, which raises reqLiveCapture and, in merge mode, asks the listener for a player
 * frame. onLiveCaptured and onPlayerCaptureCompleted send the frames back, and tryUploadCover
 * uploads once the needed frames have arrived or the timeout forces it. release stops the thread
 * and frees the bitmaps.
 */
package com.netease.cc.mlive.cover;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.LiveEvent;
import com.netease.cc.mlive.ccliveengine.InnerCCEngineListener;
import com.netease.cc.mlive.render.utils.ImageHelper;
import com.netease.cc.mlive.utils.HttpUtils;
import com.netease.cc.mlive.utils.LogUtil;
import com.netease.cc.mlive.utils.UserConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoverHelper implements CoverInterface, Handler.Callback {
    private static final String TAG = "CoverHelper";

    private static final String UPLOAD_COVER_URL_RELEASE = "http://cover-upload.example/updatecover";
    private static final String UPLOAD_COVER_URL_DEV = "http://203.0.113.10:5566/updatecover";

    private static final String COVER_FILE_NAME = "live_cover";
    /**
     * Delays in milliseconds: a new cover every 300000 ms (5 min) while streaming, a recheck after
     * 60000 ms (1 min) when not streaming, and a retry after 30000 ms (30 s) when the captured
     * frame looked black.
     */
    private static final int UPDATE_COVER_INTERVAL = 300000;
    private static final int UPDATE_COVER_INTERVAL_WAIT = 60000;
    private static final int UPDATE_COVER_BLACK_RETRY = 30000;

    /**
     * Codes 1000 to 1004 go to the internal handler built in the constructor, while the 701 to 705
     * codes of CoverInterface are mapped by handleMessage.
     */
    public static final int MSG_CREATE_COVER = 1000;
    private static final int MSG_UPLOAD_LIVE_COVER = 1001;
    private static final int MSG_COVER_CAPTURE_TIMEOUT = 1002;
    public static final int MSG_PLAYER_CAPTURE_COMPLETED_INNER = 1003;
    public static final int MSG_LIVE_CAPTURE_COMPLETED = 1004;

    /**
     * Round state: the two flags record which frames have arrived since the last upload.
     * isCoverUploaded blocks a second upload in the same round until the next MSG_CREATE_COVER
     * clears it.
     */
    private boolean isLiveCoverCaptured = false;
    private boolean isPlayerCoverCaptured = false;
    private Bitmap playerCaptureBitmap = null;
    private Bitmap liveCaptureBitmap = null;
    /**
     * Holds the side-by-side image built by mergeBitmap until recycleBitmaps frees it after the
     * upload.
     */
    private Bitmap mergeBitmap = null;
    private boolean isCoverUploaded = false;

    private HandlerThread updateCoverThread = null;
    private Handler mHandler = null;

    private boolean isMergeCover = false;
    /**
     * Compared only against LIVE_COVER_POS_LEFT, so any other value puts the live frame on the
     * right half.
     */
    private short liveCoverPos = 0;
    /**
     * Raised when a round starts and cleared by onLiveCaptured; the two isReqLiveCapture methods
     * report it per capture mode.
     */
    private boolean reqLiveCapture = false;

    private int coverWidth = CCLiveConstants.COVER_IMAGE_WIDTH;
    private int coverHeight = CCLiveConstants.COVER_IMAGE_HEIGHT;
    /**
     * Set by startWork; while false, MSG_CREATE_COVER starts no round.
     */
    private boolean isWork = false;

    private InnerCCEngineListener mInnerCCListener = null;

    public CoverHelper(InnerCCEngineListener listener)
    {
        this.mInnerCCListener = listener;

        updateCoverThread = new HandlerThread("CoverHelperThread");
        updateCoverThread.start();

        // The handler uses mCallback, not this object's handleMessage, so the internal 1000-range
        // codes are handled on the new thread.
        mHandler = new Handler(updateCoverThread.getLooper(), mCallback);
    }

    public boolean isReqLiveCaptureCamera() {
        // True only while a round's live-frame request is pending and the listener reports camera
        // mode.
        return reqLiveCapture && mInnerCCListener != null && mInnerCCListener.getLiveMode() == CCLiveConstants.CAPTURE_MODE.CAMERA_LIVE;
    }

    public boolean isReqLiveCaptureScreen() {
        return reqLiveCapture && mInnerCCListener != null && mInnerCCListener.getLiveMode() == CCLiveConstants.CAPTURE_MODE.SCREEN_LIVE;
    }

    public boolean canUploadCover() {
        return isWork;
    }

    @Override
    public void enableUploadCover(boolean enable, int width, int height) {
        startWork(enable, width, height);
    }

    /**
     * Runs on the caller's thread. It clears the pending request and hands a bitmap made from the
     * frame to the handler thread, which checks, resizes and recycles it there; a null frame is
     * passed on as null.
     */
    public void onLiveCaptured(Bitmap bitmap) {
        reqLiveCapture = false;
        Bitmap liveBmp = null;
        if( bitmap != null){
            liveBmp = Bitmap.createBitmap(bitmap);
        }

        if( mHandler != null) {
            mHandler.obtainMessage(MSG_LIVE_CAPTURE_COMPLETED, liveBmp).sendToTarget();
        }
    }

    public void startWork(boolean bStart, int width, int height) {
        // Only a change of state does anything, so enabling again with another size is ignored
        // until the feature has been disabled. Enabling schedules no round by itself; a later
        // reqUpdateLiveCover or restartUpdateCoverInterval starts the cycle.
        if(bStart != isWork) {
            isWork = bStart;
            if(bStart){
                //设置直播封面的长与宽
                coverWidth = width;
                coverHeight = height;
            } else {
                if( mHandler != null){
                    // Dropping the pending MSG_CREATE_COVER ends the periodic cycle.
                    mHandler.removeMessages(MSG_CREATE_COVER);
                }
            }
        }
    }

    @Override
    public void enableMergeCover(boolean bMerge , short liveCoverPos){
        isMergeCover = bMerge;
        this.liveCoverPos = liveCoverPos;
    }

    @Override
    public void restartUpdateCoverInterval(){
        if( mHandler != null){
            // Removing first leaves a single pending round, due now, so the five-minute cycle is
            // counted from this call.
            mHandler.removeMessages(MSG_CREATE_COVER);
            mHandler.obtainMessage(MSG_CREATE_COVER).sendToTarget();;
        }
    }

    @Override
    public void reqUpdateLiveCover() {

        if( mHandler != null){
            // No pending round is removed here; a duplicate collapses later, because a streaming
            // round removes MSG_CREATE_COVER before scheduling the next one.
            mHandler.obtainMessage(MSG_CREATE_COVER).sendToTarget();
        }
    }

    @Override
    public void onPlayerCaptureCompleted(Bitmap bitmap) {
        if(mHandler != null) {
            // Posted to the handler thread so the player frame is stored there with the rest of
            // the round state.
            mHandler.obtainMessage(MSG_PLAYER_CAPTURE_COMPLETED_INNER, bitmap).sendToTarget();
        }
    }

    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CREATE_COVER:
                    LogUtil.LOGI("[Cover] MSG_CREATE_COVER " + isWork);
                    if(!isWork){
                        return false;
                    }

                    if(!isWork){
                        return false;
                    } else if(mInnerCCListener != null && mInnerCCListener.isStream()){
                        // A new round: reopen the upload and ask for a live frame.
                        isCoverUploaded = false;
                        reqLiveCapture = true;

                        if (isMergeCover && mInnerCCListener != null) {
                            //请求播放器截图
                            mInnerCCListener.onEvent(LiveEvent.LIVE_EVENT_REQUEST_PLAYER_CAPTURE, null);
                            // If no upload has happened 5000 ms after the player frame was
                            // requested, MSG_COVER_CAPTURE_TIMEOUT forces one with whatever frames
                            // are present.
                            mHandler.sendEmptyMessageDelayed(MSG_COVER_CAPTURE_TIMEOUT, 5000);  //安排MSG_COVER_CAPTURE_TIMEOUT消息
                        }

                        if(isWork) {
                            // Removing before rescheduling keeps a single pending round, for
                            // example after reqUpdateLiveCover added a second one.
                            mHandler.removeMessages(MSG_CREATE_COVER);
                            mHandler.sendEmptyMessageDelayed(MSG_CREATE_COVER, UPDATE_COVER_INTERVAL); //安排下一次截图
                        }
                    } else {
                        // Not streaming: check again in one minute without starting a round.
                        mHandler.sendEmptyMessageDelayed(MSG_CREATE_COVER, UPDATE_COVER_INTERVAL_WAIT);
                    }

                    break;
                case MSG_UPLOAD_LIVE_COVER:{
                    // Takes the bitmap as given, with no black check or resizing.
                    liveCaptureBitmap = (Bitmap) msg.obj;
                    isLiveCoverCaptured = true;
                    tryUploadCover(false);
                }
                break;
                case MSG_COVER_CAPTURE_TIMEOUT: {
                    if(!isCoverUploaded) {
                        LogUtil.LOGE(TAG, "ERROR MSG_COVER_CAPTURE_TIMEOUT");
                        // Forced upload: in merge mode checkAndSendMergeCover proceeds even when
                        // one frame is missing.
                        tryUploadCover(true);
                    }
                }
                break;
                case MSG_PLAYER_CAPTURE_COMPLETED_INNER:
                {
                    playerCaptureBitmap =  (Bitmap) msg.obj;
                    isPlayerCoverCaptured = true;
                    tryUploadCover(false);
                }
                break;
                case MSG_LIVE_CAPTURE_COMPLETED:
                    {
                        LogUtil.LOGI("[Cover] MSG_LIVE_CAPTURE_COMPLETED");
                        Bitmap bitmap = (Bitmap) msg.obj;
                        // A black frame starts a new round 30 s later instead of being uploaded.
                        if(!blackBmpCheck(bitmap)){
                            // Resized through ImageHelper to the size given to startWork.
                            liveCaptureBitmap = ImageHelper.createCaptureBitmap(bitmap, coverWidth, coverHeight);
                            isLiveCoverCaptured = true;

                            tryUploadCover(false);
                        } else {
                            LogUtil.LOGI("[Cover] MSG_LIVE_CAPTURE_COMPLETED Black Retry");
                            mHandler.sendEmptyMessageDelayed(MSG_CREATE_COVER, UPDATE_COVER_BLACK_RETRY);
                        }
                        // The incoming bitmap is recycled on both branches; only the resized
                        // liveCaptureBitmap is kept.
                        if(bitmap != null && !bitmap.isRecycled()){
                            bitmap.recycle();
                        }
                    }
                    break;
            }
            return false;
        }
    };

    @Override
    public boolean handleMessage( Message msg) {
        switch (msg.what){
            case MSG_ENABLE_UPLOAD_COVER:
                startWork(((boolean)msg.obj), msg.arg1, msg.arg2);
                break;
            case MSG_ENABLE_MERGE_COVER:
                enableMergeCover((boolean)msg.obj, (short)msg.arg1);
                break;
            case MSG_PLAYER_CAPTURE_COMPLETED:
                onPlayerCaptureCompleted((Bitmap)msg.obj);
                break;
            case MSG_RESTART_UPLOAD_COVER_INTERVAL:
                restartUpdateCoverInterval();
                break;
            case MSG_UPDATE_COVER:
                reqUpdateLiveCover();
                break;
        }
        return false;
    }

    private boolean blackBmpCheck(Bitmap bitmap){
        boolean isBlack = false;

        if(bitmap != null && !bitmap.isRecycled()){
            // For example, a 1280x720 frame is tested at pixels (0,0) and (640,360); a null or
            // recycled bitmap counts as not black.
            int midx = bitmap.getWidth()/2;
            int midY = bitmap.getHeight()/2;
            //左上角与中心像素均为不透明纯黑时视为黑屏
            if(Color.BLACK == bitmap.getPixel(0, 0) && Color.BLACK == bitmap.getPixel(midx, midY)){
                isBlack = true;
            }
        }
        return isBlack;
    }

    private void tryUploadCover(boolean forceUpload) {
        // After an upload, frames arriving late in the same round are ignored.
        if (!isCoverUploaded) {
            if (isMergeCover) {
                checkAndSendMergeCover(forceUpload);
            } else {
                if (isLiveCoverCaptured) {
                    if (liveCaptureBitmap != null) {
                        uploadCover(liveCaptureBitmap);
                    }
                }
            }
        }
    }

    private void uploadCover(Bitmap bitmap){
        Log.i(TAG, "upload Cover ");
        if(mInnerCCListener != null && mInnerCCListener.getUserConfig() != null) {
            File file = writeImg2File(bitmap, COVER_FILE_NAME);

            if (file != null && file.exists()) {
                UserConfig config = mInnerCCListener.getUserConfig();

                String url = (config != null && config.mDevMode) ? HttpUtils.fixedIpUrl(UPLOAD_COVER_URL_DEV) : UPLOAD_COVER_URL_RELEASE;
                HttpUtils.uploadImage(url, file, config.mEid, config.mUid);
            }
            // The round is closed even when the file could not be written (then nothing is
            // uploaded); when the config is missing nothing is reset, so a later capture or the
            // timeout can still upload.
            isLiveCoverCaptured = false;
            isPlayerCoverCaptured = false;
            isCoverUploaded = true;
            recycleBitmaps();
        }
        else{
            Log.e(TAG, "upload Cover error config null");
        }
    }

    private boolean checkAndSendMergeCover(boolean bForce) {
        Log.e(TAG, "checkAndSendMergeCover isPlayerCoverCaptured:" + isPlayerCoverCaptured +
                " isLiveCoverCaptured:"+ isLiveCoverCaptured);
        if (bForce || (isPlayerCoverCaptured && isLiveCoverCaptured)) {
            // When liveCoverPos equals LIVE_COVER_POS_LEFT the live frame goes on the left half
            // and the player frame on the right; for any other value they swap.
            Bitmap left =  (liveCoverPos == CCLiveConstants.LIVE_COVER_POS_LEFT) ? liveCaptureBitmap : playerCaptureBitmap;

            Bitmap right = (liveCoverPos == CCLiveConstants.LIVE_COVER_POS_LEFT) ? playerCaptureBitmap : liveCaptureBitmap;

            // The merge uses the fixed CCLiveConstants cover size, not the width and height given
            // to startWork.
            if (mergeBitmap(left, right, CCLiveConstants.COVER_IMAGE_WIDTH, CCLiveConstants.COVER_IMAGE_HEIGHT)) {
                uploadCover(mergeBitmap);
            } else if (liveCaptureBitmap != null) {
                // Fallback: the live frame alone when either half is missing or merging fails.
                // Without one the round stays open, so a live frame arriving later is uploaded.
                uploadCover(liveCaptureBitmap);
            }
            // This also frees the frames when nothing was uploaded. recycleBitmaps nulls each
            // field, so calling it again after uploadCover does nothing.
            recycleBitmaps();
        }

        // Always returns false; tryUploadCover ignores the result.
        return false;
    }

    private boolean mergeBitmap(Bitmap image1, Bitmap image2, int width, int height){

        Bitmap bitmap1_crop = null;
        Bitmap bitmap2_crop = null;
        try {
            if (width == 0 || height == 0)
                return false;
            if (image1 == null || image2 == null)
                return false;

            // The output takes image1's pixel config. Each source is cropped and scaled to half
            // the width and the full height, so a 640x360 target gets two 320x360 halves drawn at
            // x=0 and x=320.
            mergeBitmap = Bitmap.createBitmap(width, height, image1.getConfig());
            int sub_width = width / 2;
            int sub_height = height;

            bitmap1_crop = getScaledBitmap(image1, sub_width, sub_height);
            bitmap2_crop = getScaledBitmap(image2, sub_width, sub_height);

            if (bitmap1_crop == null || bitmap2_crop == null) {
                LogUtil.LOGE("bitmap1_crop:" + (bitmap1_crop != null) + "bitmap2_crop:" + (bitmap2_crop != null));
                return false;
            }
            Canvas canvas = new Canvas(mergeBitmap);

            if (null != bitmap1_crop) {
                canvas.drawBitmap(bitmap1_crop, 0, 0, null);
            }

            if (null != bitmap2_crop) {
                canvas.drawBitmap(bitmap2_crop, width / 2, 0, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.LOGE("[error] merge bitmap exception:" + e.toString());
            return false;
        } finally {
            // The scaled halves are already drawn into mergeBitmap or no longer needed, so they
            // are freed on every path.
            if (bitmap1_crop != null) {
                bitmap1_crop.recycle();
            }
            if (bitmap2_crop != null) {
                bitmap2_crop.recycle();
            }
        }

        return true;
    }

    /**
     * 将不需要的bitmap在这里清理
     */
    private void recycleBitmaps()
    {
        if(mergeBitmap != null && !mergeBitmap.isRecycled()){
            mergeBitmap.recycle();
            mergeBitmap = null;
        }
        if(liveCaptureBitmap != null && !liveCaptureBitmap.isRecycled()){
            liveCaptureBitmap.recycle();
            liveCaptureBitmap = null;
        }
        if(playerCaptureBitmap != null && !playerCaptureBitmap.isRecycled()){
            playerCaptureBitmap.recycle();
            playerCaptureBitmap = null;
        }
    }

    private Bitmap getScaledBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        try {
            if (bitmap == null)
                return null;
            int picwidth = bitmap.getWidth();
            int picheight = bitmap.getHeight();
            if (picwidth == 0 || picheight == 0) {
                LogUtil.LOGE("[Error] pic param error width:" + picwidth + " height:" + picheight);
                return null;
            }
            Matrix matrix = new Matrix();
            int cutPicWidth;
            int cutPicHeight;

            // Centre-crops the source to the target's height/width ratio. Example: a 1280x720
            // source into a 320x360 target gives targetRatio 1.125 against picRatio 0.5625, so it
            // keeps all 720 rows and cuts a width of 720/1.125 = 640. A 720x1280 source keeps all
            // 720 columns and cuts a height of 720*1.125 = 810.
            float targetRatio = (float) targetHeight / targetWidth;
            float picRatio = (float) picheight / picwidth;
            if (targetRatio > picRatio) {
                cutPicHeight = picheight;
                cutPicWidth = (int) (cutPicHeight / targetRatio);
            } else {
                cutPicWidth = picwidth;
                cutPicHeight = (int) (cutPicWidth * targetRatio);
            }

            // The cut part fills the target, so the scale comes from the cut height.
            float scale = (float) targetHeight / cutPicHeight;
            matrix.postScale(scale, scale);
            // Offsets centre the cut: 1280x720 cut to 640x720 starts at (320,0); 720x1280 cut to
            // 720x810 starts at (0,235).
            int posX = (picwidth - cutPicWidth) / 2;
            int posY = (picheight - cutPicHeight) / 2;
            LogUtil.LOGI(TAG, "[Magic] picwidth:" + picwidth + " picheight:" + picheight + " targetWidth:" + targetWidth
                    + " targetHeight:" + targetHeight + " cutPicWidth:" + cutPicWidth + " cutPicHeight:" + cutPicHeight + " posX:" + posX
                    + " posY:" + posY + " scale:" + scale);

            // Crops and scales in one call: 640x720 scaled by 360/720 = 0.5 gives 320x360.
            return Bitmap.createBitmap(bitmap, posX, posY, cutPicWidth, cutPicHeight, matrix, false);
        } catch (Exception e) {
            // Any failure returns null, so mergeBitmap fails and the caller falls back to the live
            // frame.
            LogUtil.LOGE("[Error] getScaledBitmap " + e.toString());
        }
        return null;
    }

    private String fileRootDir = "";
    private File writeImg2File(Bitmap bitmap, String fileName) {
        File f = getFile(fileName);
        if(f == null){
            return  null;
        }

        // Any file left by an earlier round is removed first.
        if(f.exists())
            f.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // JPEG at quality 100; when it can't be written no File is returned, so nothing is
            // uploaded.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return f;
    }

    private File getFile(String fileName){

        String filePath = getFilePath(fileName);

        if(filePath.isEmpty()){
            return null;
        }

        return new File(filePath);
    }

    private String getFilePath(String fileName){

        // The root directory is fetched from the listener and cached once it is non-empty, giving
        // a path such as rootDir + "/live_cover"; an empty answer is asked for again on the next
        // call.
        if(fileRootDir.isEmpty() && mInnerCCListener != null){
            fileRootDir = mInnerCCListener.getFileRootDir();
        }

        String filePath = fileRootDir + "/" + fileName;

        return filePath;
    }

    public void release() {
        if( updateCoverThread != null) {
            // quitSafely lets messages that are already due finish and drops delayed ones, such as
            // the next round or a pending timeout.
            updateCoverThread.quitSafely();
            updateCoverThread = null;
        }
        // With the handler gone, the public methods post nothing after release.
        mHandler = null;
        mInnerCCListener = null;
        mCallback = null;

        if(playerCaptureBitmap != null){
            if(!playerCaptureBitmap.isRecycled()) {
                playerCaptureBitmap.recycle();
            }
            playerCaptureBitmap = null;
        }

        recycleBitmaps();
    }
}
