/*
 * A reusable request record that HttpRequestMgr fills and its workers read; type picks the path,
 * and imageFile, eid and uid serve only uploads.
 */
package com.netease.cc.mlive.utils;

import java.io.File;

public class HttpRequestModel {

    public interface Callback {
        public void callback(HttpResponseData rvo);
    }

    enum HTTP_TYPE {
        GET,
        POST,
        UPLOAD_FILE
    }

    String url;
    Callback callback;
    String[] parms;
    HTTP_TYPE type = HTTP_TYPE.GET;
    File imageFile;
    int eid;
    int uid;
}
