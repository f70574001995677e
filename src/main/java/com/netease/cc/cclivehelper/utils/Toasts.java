/*
 * Shows short toasts and does nothing when the context is null; the overload without a context
 * uses the application context instead.
 */
package com.netease.cc.cclivehelper.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.netease.cc.cclivehelper.App;

public class Toasts {
    private Toasts() {
    }

    public static void toastShort(@Nullable Context context, CharSequence msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void toastShort(CharSequence msg) {
        toastShort(App.getApplication(), msg);
    }
}
