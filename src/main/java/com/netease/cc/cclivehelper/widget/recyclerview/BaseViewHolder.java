/*
 * Caches an item's child views by id in a SparseArray on the first lookup.
 */
package com.netease.cc.cclivehelper.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * Finds the item's views once and keeps them for the next bind.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        // A missing id stores null, which get returns as a miss, so that id is searched again on
        // every call.
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        // The cast is unchecked: if T does not match the real view type, ClassCastException is
        // thrown at the caller's assignment.
        return (T) view;
    }
}
