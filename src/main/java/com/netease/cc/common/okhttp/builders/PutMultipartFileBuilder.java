/*
 * Builder that adds a file and its media type to the request fields kept by OkHttpRequestBuilder.
 * build() passes everything, including the request id, to a new PutMultipartFileRequest and
 * returns the RequestCall that request builds.
 */
package com.netease.cc.common.okhttp.builders;

import com.netease.cc.common.okhttp.requests.PutMultipartFileRequest;
import com.netease.cc.common.okhttp.requests.RequestCall;

import java.io.File;

import okhttp3.MediaType;

public class PutMultipartFileBuilder extends OkHttpRequestBuilder<PutMultipartFileBuilder> {

    File file;

    MediaType mediaType;

    /**
     * Setters return this so they can be chained before build().
     */
    public PutMultipartFileBuilder file(File file) {
        this.file = file;
        return this;
    }

    public PutMultipartFileBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        return new PutMultipartFileRequest(url, tag, params, headers, file, mediaType, id).build();
    }

}
