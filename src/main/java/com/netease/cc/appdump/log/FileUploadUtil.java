/*
 * Rejects a null callback, creates a fresh FileUploadTask and starts it, then returns the task so
 * the caller can cancel it. The url array has to hold the upload target at index 0 and the address
 * to report at index 1.
 */
package com.netease.cc.appdump.log;

public class FileUploadUtil {

    public static FileUploadTask startUploadLogFiles(String[] url, String filePath, UploadFileCallback callback) {

        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }

        FileUploadTask uploadTask = new FileUploadTask();
        uploadTask.startUploadLogFiles(filePath, url, callback);
        return uploadTask;
    }

    public interface UploadFileCallback {
        // errorType: 1: 文件太大 2: 没有CC的token 3: 获取上传文件token 4: 上传文件失败  5: 其他错误
        void onUploadFail(int errorType);

        void onUploadSuccess(String url);
    }
}
