package com.netease.cc.cclivehelper.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;

public class ViewUtil {

    /**
     * notifyItemChanged then redraws the item in place instead of cross-fading it.
     */
    public static void disableRecyclerViewChangedBlink(RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }
}
