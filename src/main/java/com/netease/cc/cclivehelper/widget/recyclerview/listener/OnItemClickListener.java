/*
 * Callback interface that takes a clicked item's view and its position.
 */
package com.netease.cc.cclivehelper.widget.recyclerview.listener;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View view,int position);
}
