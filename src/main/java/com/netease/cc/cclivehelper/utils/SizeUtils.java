package com.netease.cc.cclivehelper.utils;

import android.content.res.Resources;
import android.view.View;

public class SizeUtils {

    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Measures the view for its own content: at its width once laid out, else at its layout width,
     * else at most the screen width; the height is free.
     */
    public static int getMeasuredHeight(View view) {
        int widthSpec;
        if (view.getWidth() > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
        } else if (view.getLayoutParams() != null && view.getLayoutParams().width > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY);
        } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(), View.MeasureSpec.AT_MOST);
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
}
