/*
 * OkHttp interceptor that makes every request skip the cache. A request already marked no-cache
 * goes on unchanged. Any other request is rebuilt with CacheControl.FORCE_NETWORK before it
 * proceeds. The chain's response is returned as is.
 */
package com.netease.cc.common.okhttp.utils;

import com.netease.cc.common.log.Log;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CacheControlHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
      Request originRequest = chain.request();
        // Reads the request's Cache-Control. The value is false when no no-cache directive is
        // present, which sends the request to the rewrite branch.
        boolean isNoCache = originRequest.cacheControl().noCache();
        Log.i("CacheControl", "CacheControl  isNoCache: " + isNoCache, false);
        Response originResponse = null;
        if (isNoCache) {
          originResponse = chain.proceed(originRequest);
        } else {
          //强制不缓存，即直接从服务器拉数据
          Request request2Net = originRequest.newBuilder()
              .cacheControl(CacheControl.FORCE_NETWORK)
              .build();
          originResponse = chain.proceed(request2Net);
        }
        return originResponse;
    }
}
