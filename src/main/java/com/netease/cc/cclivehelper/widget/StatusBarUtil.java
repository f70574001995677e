/*
 * Styles an activity's status bar by changing flags on its window.
 */
package com.netease.cc.cclivehelper.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The translucent flag is cleared first, since the colour is not painted while it is set;
        // DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window draw the bar behind setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * A see-through status bar; the layout keeps clear of it.
     */
    public static void setTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Call after setContentView. Before that, content has no child, so only the flag is set
        // and the layout may slide under the bar.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            root.setFitsSystemWindows(true);
        }
    }
}
