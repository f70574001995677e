/*
 * Builds one User-Agent from the app's package, its version name and the device's Android release
 * and model when created, then sets it on each outgoing request.
 */
package com.netease.cc.common.okhttp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets User-Agent on every request: package/version (Android release; model).
 */
public class UserAgentHeaderInterceptor implements Interceptor {

    private final String mUserAgent;

    public UserAgentHeaderInterceptor(Context context) {
        String version = "";
        try {
            // If the package cannot be found, the version stays empty, giving e.g. "app.pkg/
            // (Android 13; Model)".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        mUserAgent = context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any User-Agent the caller set rather than adding a second one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", mUserAgent).build());
    }
}
