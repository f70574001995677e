/*
 * Callback interface that takes a long-pressed item's view and its position and returns a boolean.
 */
package com.netease.cc.cclivehelper.widget.recyclerview.listener;

import android.view.View;

public interface OnItemLongClickListener {
    public boolean onItemLongClick(View view, int position);
}
