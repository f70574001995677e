package com.netease.cc.cclivehelper.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.squareup.picasso.Picasso;

/**
 * Pauses the image loads tagged with the context while the list scrolls, and resumes them when it
 * stops.
 */
public class ImageLoadAutoPauseScrollListener extends RecyclerView.OnScrollListener {

    private final Context mContext;

    public ImageLoadAutoPauseScrollListener(Context context) {
        mContext = context;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            Picasso.with(mContext).resumeTag(mContext);
        } else {
            Picasso.with(mContext).pauseTag(mContext);
        }
    }
}
