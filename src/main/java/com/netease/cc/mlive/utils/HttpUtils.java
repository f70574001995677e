/*
 * Static front end over HttpRequestMgr: useAsync chooses whether httpGet, httpPost and uploadImage
 * queue work for the manager's threads or run it on the calling thread. A call does nothing while
 * HttpRequestMgr is not started, and encoderUtf8 form-encodes values for query strings.
 */
package com.netease.cc.mlive.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class HttpUtils {
    public static final String VIDEO_STAT_HOST_RELEASE = "http://stats.example/query";
    public static final String VIDEO_STAT_HOST_DEV = "http://192.168.229.163:18899";

    /**
     * Points a URL with a fixed IP address (the dev and config addresses the SDK names) at the
     * host[:port] of the system property mlive.fixedip.host, when it is set.
     */
    public static String fixedIpUrl(String url) {
        String host = System.getProperty("mlive.fixedip.host");
        return host == null ? url : url.replaceFirst("^http://[0-9.]+(:[0-9]+)?", "http://" + host);
    }

    private static boolean useAsync  = false;

    public static void useAsync(boolean asyncHttp) {
        useAsync = asyncHttp;
    }

    /**
     * Returns a response only in synchronous mode with a started manager, and null otherwise.
     */
    public static HttpResponseData httpGet(String url) {
        HttpResponseData responseData = null;

        if (useAsync) {
            httpGet(url, null);
        } else {
            if (HttpRequestMgr.getInstance() != null) {
                responseData = HttpRequestMgr.getInstance().doHttpGet(url);
            }
        }

        return responseData;
    }

    public static HttpResponseData httpGet(String url, HttpRequestModel.Callback callback) {
        if (HttpRequestMgr.getInstance() != null) {
            return HttpRequestMgr.getInstance().httpGet(url, callback);
        }

        return null;
    }

    /**
     * Always returns null: the synchronous response is discarded, and the queued request has no
     * callback.
     */
    public static HttpResponseData httpPost(String url, String[] parms) {
        if (useAsync) {
            if (HttpRequestMgr.getInstance() != null) {
                HttpRequestMgr.getInstance().httpPost(url, parms, null);
            }
        } else {
            if (HttpRequestMgr.getInstance() != null) {
                HttpRequestMgr.getInstance().doHttpPost(url, parms);
            }
        }

        return null;
    }

    /**
     * Form-encodes with URLEncoder, so a space becomes "+" and "a&b" becomes "a%26b"; returns ""
     * if the charset is rejected.
     */
    public static String encoderUtf8(String Url) {
        String encodeValue = "";
        try {
            encodeValue = URLEncoder.encode(Url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodeValue;
    }

    public static void uploadImage(String url, File imgFile, int eid, int uid) {
        if (useAsync) {
            if (HttpRequestMgr.getInstance() != null) {
                HttpRequestMgr.getInstance().uploadImage(url, imgFile, eid, uid);
            }
        } else {
            if (HttpRequestMgr.getInstance() != null) {
                HttpRequestMgr.getInstance().doUploadImage(url,imgFile, eid, uid);
            }
        }
    }
}
