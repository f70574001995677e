/*
 * Thin wrappers over android.util.Log: the one-argument forms use the tag "CCVideo", and the
 * two-argument forms take the caller's tag. LOG_ENABLE is a true constant, so every call logs.
 * LOGF logs at info level and also sends the tagged line to CameraRecorder.log2File while file
 * logging is on.
 */
package com.netease.cc.mlive.utils;

import android.util.Log;

import com.netease.cc.mlive.stream.CameraRecorder;

public class LogUtil {
	private static final String LOG_TAG = "CCVideo";
	private static final boolean LOG_ENABLE = true;
	/**
	 * Changed only through enableLog2File, which passes the same flag to CameraRecorder.
	 */
	private static boolean LOG_2_FILE_ENABLE = false;

	public static void enableLog2File(boolean enable) {

        LOG_2_FILE_ENABLE = enable;

        // 控制 CameraRecorder 的文件日志输出
        CameraRecorder.enableLog2File(enable);
	}

    public static void LOGV(String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.v(LOG_TAG, msg);
	}

	public static void LOGD(String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.d(LOG_TAG, msg);
	}

	public static void LOGI(String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.i(LOG_TAG, msg);
	}

	public static void LOGW(String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.w(LOG_TAG, msg);
	}

	public static void LOGE(String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.e(LOG_TAG, msg);
	}

	public static void LOGF(String msg) {
        if (!LOG_ENABLE) {
			return;
		}
		Log.i(LOG_TAG, msg);

        // The file line is the tag, a space, then the message, e.g. "CCVideo started".
        if(LOG_2_FILE_ENABLE) {
            CameraRecorder.log2File(LOG_TAG + " " + msg);
        }
	}

	public static void LOGV(String TAG, String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.v(TAG, msg);
	}

	public static void LOGD(String TAG, String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.d(TAG, msg);
	}

	public static void LOGI(String TAG, String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.i(TAG, msg);
	}

	public static void LOGW(String TAG, String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.w(TAG, msg);
	}

	public static void LOGE(String TAG, String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.e(TAG, msg);
	}

	public static void LOGF(String TAG, String msg) {
        if (!LOG_ENABLE) {
			return;
		}
		Log.i(TAG, msg);

        // Same as the one-argument LOGF, but the caller's tag leads the file line.
        if(LOG_2_FILE_ENABLE) {
            CameraRecorder.log2File(TAG + " " + msg);
        }
	}
}
