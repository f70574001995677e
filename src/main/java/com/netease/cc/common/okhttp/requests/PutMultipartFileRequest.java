/*
 * Builds a PUT that streams one file as the body, typed by the given media type, with the
 * collected params appended to the url's query.
 */
package com.netease.cc.common.okhttp.requests;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * PUT with the file's bytes as the body (as an object store takes it); params go into the query.
 */
public class PutMultipartFileRequest extends OkHttpRequest {

    private File file;
    private MediaType mediaType;

    public PutMultipartFileRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                                   File file, MediaType mediaType, int id) {
        super(url, tag, params, headers, id);
        this.file = file;
        this.mediaType = mediaType;
    }

    @Override
    protected RequestBody buildRequestBody() {
        if (file == null) {
            // Thrown when generateRequest runs, which happens when RequestCall builds its call,
            // not when the builder's build runs.
            throw new IllegalArgumentException("the file to put can not be null");
        }
        return RequestBody.create(mediaType, file);
    }

    @Override
    protected Request buildRequest(Request.Builder builder, RequestBody requestBody) {
        // Replaces the url set in generateRequest with one that includes the params.
        return builder.url(urlWithParams()).put(requestBody).build();
    }
}
