/*
 * Packs the app's log folder into one zip and uploads it. A start method asks the server for an
 * upload and download URL pair. On success, UploadLogsTask runs on a one-thread pool: it zips the
 * log directory, shrinks the zip under 10 MB by deleting the largest entries, and hands it to
 * FileUploadUtil. After a successful upload, the zip and the local logs are deleted and the
 * download URL is bound to the device, tagged crash or debug from AppConfig's crash flag. A
 * failure at any step is reported through ReportUtil and clears the in-progress flag.
 */
package com.netease.cc.appdump.log;

import com.netease.cc.cclivehelper.App;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.constants.Constants;
import com.netease.cc.common.log.Log;
import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.callbacks.OkJsonObjectCallBack;
import com.netease.cc.common.thread.CustomThreadFactory;
import com.netease.cc.config.AppConfig;
import com.netease.cc.utils.DeviceInfo;
import com.netease.cc.utils.FileUtil;
import com.netease.cc.utils.ReportUtil;
import com.netease.cc.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LocalLogFileUploadUtil {

    public static final String TAG = "LogFileUpload";
    // 上传debug 日志目标文件
    private static final String ZIP_LOG_FILE_PATH = Constants.DIRECTORY + "/log.zip";
    // 上传日志文件最大为10M
    private static final long MAX_UPLOAD_FILE_SIZE = 10 * 1024 * 1024;
    private static final String ERROR_BIND_FILE_ERROR = "bind_file_error";
    private static final String ERROR_GET_UPLOAD_AUTHORITY = "get_upload_authority";
    private static final String ERROR_HAS_NO_UPLOAD_AUTHORITY = "has_no_upload_authority";
    private static final String ERROR_INNER_EXCEPTION = "inner_exception";
    /**
     * Set by a start method, before the upload info is asked for, and cleared on each outcome of
     * that request and of its UploadLogsTask. Both start methods skip when it is set.
     */
    private static volatile boolean mIsUpLoadDebugFileStart = false;

    /**
     * One worker with an unbounded queue, so upload tasks run one after another. AbortPolicy can
     * only reject a task once the pool is shut down.
     */
    private static ExecutorService singleThreadPool = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new CustomThreadFactory(LocalLogFileUploadUtil.class.getSimpleName()),
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * The crash flag is read before the upload starts because a successful upload clears it. The
     * last crash time is reported right after the request is sent, without waiting for its result.
     */
    public static void startUploadDebugLogFiles() {
        if (!mIsUpLoadDebugFileStart) {
            mIsUpLoadDebugFileStart = true;
            // 判断是否有crash log
            boolean hasCrashLog = AppConfig.hasCrashLogFlag();
            doUploadLogFiles();
            // 如果有crash 统计日志的时间
            if (hasCrashLog) {
                Log.d(TAG, "LocalLogFileUploadUtil has crash log and upload", false);
                checkAndReportLastCrashTime();
            }
        }
    }

    private static void doUploadLogFiles() {
        Log.d(TAG, "start doUploadLogFiles");
        OkHttpUtils.get().url(AppConstants.URL_GET_LOGS_UPLOAD_INFO)
                .addParams("product", "cc_live_helper")
                .addParams("service", "client_log")
                .addParams("expire", 21600) // 6h
                .build()
                .readTimeOut(60000L)
                .connTimeOut(60000L)
                .writeTimeOut(60000L)
                .execute(new OkJsonObjectCallBack() {
                    @Override
                    public void onError(Exception e, int statusCode) {
                        Log.d(TAG, "getUploadOrDownloadUrl error:" + statusCode);
                        mIsUpLoadDebugFileStart = false;
                        ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), ERROR_HAS_NO_UPLOAD_AUTHORITY, 0);
                    }

                    @Override
                    public void onResponse(JSONObject response, int statusCode) {
                        // Success needs the code "ok" in any letter case and both URLs non-empty.
                        // Every other branch clears the flag and reports missing upload authority.
                        String code = response.optString("code");
                        Log.d(TAG, "getUploadOrDownloadUrl onResponse:" + code);
                        if ("ok".equalsIgnoreCase(code)) {
                            JSONObject data = response.optJSONObject("data");
                            String uploadUrl = data.optString("upload_url");
                            String downloadUrl = data.optString("download_url");
                            Log.d(TAG, String.format(Locale.getDefault(), "getUploadOrDownloadUrl success: uploadurl:%s, downurl:%s",
                                    uploadUrl, downloadUrl));
                            if (StringUtil.isNotNullOrEmpty(uploadUrl) && StringUtil.isNotNullOrEmpty(downloadUrl)) {
                                Log.d(TAG, "execute upload logs working");
                                // The order matters: FileUploadTask PUTs to index 0 and reports
                                // index 1 as the stored file's address.
                                singleThreadPool.execute(new UploadLogsTask(new String[]{uploadUrl, downloadUrl}));
                            } else {
                                mIsUpLoadDebugFileStart = false;
                                ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), ERROR_HAS_NO_UPLOAD_AUTHORITY, 0);
                            }
                        } else {
                            mIsUpLoadDebugFileStart = false;
                            ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), ERROR_HAS_NO_UPLOAD_AUTHORITY, 0);
                        }
                    }
                });
    }

    /**
     * Sends the stored crash time once and then blanks it, so a later call with no new crash sends
     * nothing.
     */
    private static void checkAndReportLastCrashTime() {
        String lastCrashTime = AppConfig.getCrashTime();
        if (StringUtil.isNotNullOrEmpty(lastCrashTime)) {
            ReportUtil.sendClientCrash2(App.getApplication(), lastCrashTime);
            AppConfig.setCrashTime("");
        }
    }

    /**
     * Works like startUploadDebugLogFiles but does not report the crash time.
     */
    public static void startUploadLogForDebugBuild() {
        if (!mIsUpLoadDebugFileStart) {
            mIsUpLoadDebugFileStart = true;
            doUploadLogFiles();
        }
    }

    /**
     * Recursive with checkZipFileSizeAndHandleFileSizeTooBig. Each oversized pass deletes one log
     * entry and zips again, and the recursion ends when the zip is under the limit, missing, or
     * nothing could be deleted.
     */
    private static void zipLogFolder() throws Exception {
        //1. 首先删除掉已经存在的zip文件
        FileUtil.deleteFile(ZIP_LOG_FILE_PATH);

        //2. 压缩log文件夹的所有文件到zip文件中
        FileUtil.zipFolder(Constants.LOG_DIRECTORY, ZIP_LOG_FILE_PATH);

        //3. 检查生成的zip文件是否已经大于10M，如果大于10M，删除所有log文件中最大的那个文件，再次压缩文件夹
        checkZipFileSizeAndHandleFileSizeTooBig();
    }

    private static void checkZipFileSizeAndHandleFileSizeTooBig() throws Exception {
        File zipFile = new File(ZIP_LOG_FILE_PATH);
        if (zipFile.exists()) {
            long fileSize = zipFile.length();
            Log.d(TAG, String.format("checkZipFileSizeAndHandleFileSizeTooBig fileSize = %s ", fileSize), false);
            // Example: a 12 MB zip reports "size exceeded" with its size, deletes the largest log
            // entry and zips again. If that entry cannot be deleted, the oversized zip is kept and
            // still uploaded.
            if (fileSize >= MAX_UPLOAD_FILE_SIZE) {
                ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), "size exceeded", fileSize);
                //删除最大的文件，重新压缩
                boolean isDeleteSucceed = deleteMaxFileInDir();
                if (isDeleteSucceed) {
                    zipLogFolder();
                }
            }
        }
    }

    /**
     * Picks the largest entry by File.length and keeps the earliest one on a tie. The result only
     * reflects whether the final delete worked, which for a directory needs deleteContents to have
     * emptied it first.
     */
    private static boolean deleteMaxFileInDir() throws IOException {
        boolean isSucceed = false;
        File dirFile = new File(Constants.LOG_DIRECTORY);
        if (dirFile.exists()) {
            File[] files = dirFile.listFiles();
            if (files != null && files.length != 0) {
                File maxFile = files[0];
                for (int i = 1; i < files.length; i++) {
                    if (files[i].length() > maxFile.length()) {
                        maxFile = files[i];
                    }
                }

                FileUtil.deleteContents(maxFile);
                isSucceed = maxFile.delete();
            }
        }
        return isSucceed;
    }

    private static void handleUploadLogFileSuccessCallback(String uploadUrl) {
        Log.d(TAG, "handleUploadLogFileSuccessCallback uploadUrl = " + uploadUrl, false);
        // The flag is read before it is cleared, so the bind request can still tag this upload as
        // crash or debug.
        boolean isFromCrash = AppConfig.hasCrashLogFlag();
        AppConfig.setCrashLogFlag(false);
        FileUtil.deleteFile(ZIP_LOG_FILE_PATH);
        // 删除本地日志文件
        deleteLocalLogFiles();
        sendUploadFileSuccessInfo(uploadUrl, isFromCrash);
    }

    private static void deleteLocalLogFiles() {
        File logFile = new File(Constants.LOG_DIRECTORY);
        if (logFile.exists()) {
            File[] logFiles = logFile.listFiles();
            if (logFiles != null) {
                for (File log : logFiles) {
                    try {
                        // Plain files are deleted, while directories are passed to
                        // FileUtil.deleteContents instead. An IOException on one entry skips that
                        // entry, and the loop goes on.
                        if (log.isFile()) {
                            log.delete();
                        } else {
                            FileUtil.deleteContents(log);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Binds the uploaded file's address to this device's serial number, app version and model,
     * with an empty uid. A failure here is only reported, because the local files are already gone
     * by then.
     */
    private static void sendUploadFileSuccessInfo(String uploadUrl, final boolean isHasCrash) {
        OkHttpUtils.get().url(AppConstants.URL_REPORT_LOG_UPLOAD_BIND_INFO)
                .addParams("uid", "")
                .addParams("sn", DeviceInfo.getDeviceSN())
                .addParams("os_type", "android")
                .addParams("app_version", DeviceInfo.getAppVersionName(App.getApplication()))
                .addParams("dev_type", DeviceInfo.getModelName())
                .addParams("url", uploadUrl)
                .addParams("type", isHasCrash ? "crash" : "debug")
                .build()
                .execute(new OkJsonObjectCallBack() {
                    @Override
                    public void onError(Exception e, int statusCode) {
                        Log.e(TAG, "sendUploadFileSuccessInfo fail ", e, true);
                        ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), ERROR_BIND_FILE_ERROR, 0);
                    }

                    @Override
                    public void onResponse(JSONObject response, int statusCode) {
                        Log.d("TAG", "sendUploadFileSuccessInfo success ", true);
                    }
                });
    }

    /**
     * Runs on singleThreadPool after the server has returned URLs. urls holds the upload URL and
     * then the download URL.
     */
    static class UploadLogsTask implements Runnable {

        private String[] urls;

        UploadLogsTask(String[] uploadUrl) {
            urls = uploadUrl;
        }

        @Override
        public void run() {
            mIsUpLoadDebugFileStart = true;
            // 将日志压缩成zip
            try {
                zipLogFolder();
                // The upload is posted and this call returns right away, so the flag stays set
                // until one of the callbacks below, or the catch, clears it.
                FileUploadUtil.startUploadLogFiles(urls, ZIP_LOG_FILE_PATH, new FileUploadUtil.UploadFileCallback() {
                    @Override
                    public void onUploadFail(int errorType) {
                        Log.d(TAG, "execute upload logs error:" + errorType, false);
                        mIsUpLoadDebugFileStart = false;
                        ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), FileUploadTask.getErrorNameByType(errorType), 0);
                    }

                    @Override
                    public void onUploadSuccess(String uploadUrl) {
                        Log.d(TAG, "execute upload logs work success:" + uploadUrl);
                        // 回调处理成功后的业务
                        handleUploadLogFileSuccessCallback(uploadUrl);
                        mIsUpLoadDebugFileStart = false;
                    }
                });
            } catch (Exception e) {
                // Zip failures, including any from the shrink pass, end up here and are reported
                // as a zip error.
                mIsUpLoadDebugFileStart = false;
                Log.e(TAG, "UploadDebugFileTask error", e, true);
                ReportUtil.sendUploadDebugLogFailInfo(App.getApplication(), "ERROR_ZIP_LOG_FILE", 0);
            }

        }
    }
}
