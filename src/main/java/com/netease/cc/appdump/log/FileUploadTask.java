/*
 * Uploads one local file with a multipart PUT and reports the result through an
 * UploadFileCallback. startUploadLogFiles resets state, checks that the file exists and posts
 * uploadLogFiles to the UI thread. uploadLogFiles sends the file to url[0] and, on HTTP 200,
 * passes url[1] to onUploadSuccess. mStatus tracks progress, and the two RequestCall fields hold
 * the calls that cancelTask stops.
 */
package com.netease.cc.appdump.log;

import com.netease.cc.common.log.Log;
import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.callbacks.OkStringCallBack;
import com.netease.cc.common.okhttp.requests.RequestCall;
import com.netease.cc.common.thread.UiThreadUtil;
import com.netease.cc.utils.FileUtil;

import java.io.File;

import okhttp3.MediaType;

public class FileUploadTask {

    /**
     * Task states. isTaskRunning counts every value other than the four end or idle states as
     * running, which here means STATUS_TASK_START and STATUS_UPLOAD_FILE.
     */
    private static final int STATUS_NOT_START = 0;
    private static final int STATUS_TASK_START = 1;
    private static final int STATUS_UPLOAD_FILE = 4;
    private static final int STATUS_FINISHED = 5;
    private static final int STATUS_FAILED = 6;
    private static final int STATUS_CANCELED = 7;

    /**
     * Error codes passed to onUploadFail. They match the list on UploadFileCallback, and
     * getErrorNameByType turns them into report names.
     */
    private static final int ERROR_SIZE_TOO_BIG = 1;
    private static final int ERROR_NO_CCTOKEN = 2;
    private static final int ERROR_GET_FILE_TOKEN = 3;
    private static final int ERROR_UPLOAD_FILE = 4;
    private static final int ERROR_OTHER = 5;

    private static final String TAG = "FileUploadTask";

    private int mStatus = STATUS_NOT_START;
    private RequestCall mUploadFileCall;

    private RequestCall mRequestFileTokenCall;

    private String mFilePath;

    /**
     * Any code outside 1 to 4, such as 5 or 0, falls through to "other".
     */
    public static String getErrorNameByType(int type) {
        String error;
        if (type == ERROR_SIZE_TOO_BIG) {
            error = "sizeexceed";
        } else if (type == ERROR_NO_CCTOKEN) {
            error = "cctoken";
        } else if (type == ERROR_GET_FILE_TOKEN) {
            error = "getUploadFileToken";
        } else if (type == ERROR_UPLOAD_FILE) {
            error = "uploadfile";
        } else {
            error = "other";
        }
        return error;
    }

    /**
     * Finished and already canceled tasks are left alone, but a failed task still moves to
     * canceled. Pending calls are canceled and dropped before the status changes.
     */
    public void cancelTask() {
        if (mStatus == STATUS_CANCELED || mStatus == STATUS_FINISHED) {
            return;
        }
        if (mRequestFileTokenCall != null) {
            mRequestFileTokenCall.cancel();
            mRequestFileTokenCall = null;
        }
        if (mUploadFileCall != null) {
            mUploadFileCall.cancel();
            mUploadFileCall = null;
        }
        setStatus(STATUS_CANCELED);
    }

    public boolean isTaskRunning() {
        return !(mStatus == STATUS_CANCELED || mStatus == STATUS_FINISHED
                || mStatus == STATUS_FAILED || mStatus == STATUS_NOT_START);
    }

    private void setStatus(int newStatus) {
        Log.d(TAG, String.format("FileUploadTask setStatus curStatus = %s newStatus = %s", mStatus, newStatus), false);
        mStatus = newStatus;
    }

    public static void cancel(FileUploadTask task) {
        if (task != null && task.isTaskRunning()) {
            task.cancelTask();
        }
    }

    public void startUploadLogFiles(String filePath, final String[] url, final FileUploadUtil.UploadFileCallback callback) {

        // Clears the call references from any earlier run, because the same task object can be
        // started again.
        mRequestFileTokenCall = null;
        mUploadFileCall = null;

        setStatus(STATUS_NOT_START);

        // A missing file fails at once with ERROR_OTHER and leaves the status at STATUS_NOT_START,
        // so isTaskRunning stays false.
        if (!FileUtil.fileIsExists(filePath)) {
            callback.onUploadFail(ERROR_OTHER);
            return;
        }

        mFilePath = filePath;

        setStatus(STATUS_TASK_START);

        setStatus(STATUS_UPLOAD_FILE);

        // The request is built and sent on the UI thread. An exception thrown while doing so is
        // caught here and is not passed to the callback.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadLogFiles(url, callback);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void uploadLogFiles(final String[] url, final FileUploadUtil.UploadFileCallback callback) {
        final File file = new File(mFilePath);
        if (!file.exists()) {
            callback.onUploadFail(ERROR_OTHER);
            return;
        }

        mUploadFileCall = OkHttpUtils.putMultipartFileBuilder()
                .url(url[0])
                .file(file)
                .mediaType(MediaType.parse("multipart/form-data"))
                .addHeader("Content-Type", "multipart/form-data")
                .addHeader("x-amz-acl", "public-read")
                .build()
                .connTimeOut(90000L)
                .readTimeOut(90000L)
                .writeTimeOut(90000L);

        mUploadFileCall.execute(new OkStringCallBack() {
            @Override
            public void onError(Exception e, int statusCode) {
                Log.e(TAG, "onError statusCode:" + statusCode + ", err:"
                        + ((e.getCause() != null) ? e.getCause().toString() : "null"), false);
                setStatus(STATUS_FAILED);
                callback.onUploadFail(ERROR_UPLOAD_FILE);
            }

            @Override
            public void onResponse(String response, int statusCode) {
                Log.d(TAG, "onResponse statusCode:" + statusCode + ", resp:" + response);
                // Only an exact 200 counts as success. Any other status, for example 204, is
                // reported as ERROR_UPLOAD_FILE.
                if (statusCode == 200) {
                    setStatus(STATUS_FINISHED);
                    // The caller receives url[1] as the file's address, not the URL the file was
                    // uploaded to.
                    callback.onUploadSuccess(url[1]);
                } else {
                    setStatus(STATUS_FAILED);
                    callback.onUploadFail(ERROR_UPLOAD_FILE);
                }
            }
        });


    }

}
