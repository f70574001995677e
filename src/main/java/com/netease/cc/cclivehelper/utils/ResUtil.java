/*
 * Static shortcuts that resolve drawables, strings, colours and dimensions against the application
 * context from App.getApplication(), so callers need no Context of their own. The string colour
 * overload parses a literal and uses no resources.
 */
package com.netease.cc.cclivehelper.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.netease.cc.cclivehelper.App;

public class ResUtil {

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(App.getApplication(), resId);
    }

    public static CharSequence getString(int resId) {
        return App.getApplication().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(App.getApplication(), resId);
    }

    public static int getColor(String colorHexValue) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot parse.
        return Color.parseColor(colorHexValue);
    }

    public static int getDimensionPixelSize(int resId) {
        return App.getApplication().getResources().getDimensionPixelSize(resId);
    }

    public static Resources getRes() {
        return App.getApplication().getResources();
    }
}
