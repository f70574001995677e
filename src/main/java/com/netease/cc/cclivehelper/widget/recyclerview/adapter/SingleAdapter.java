/*
 * Inflates mLayoutId for each new holder and gives it one click listener at creation. Binding
 * passes the item at the position to the subclass's bind. A null list counts as zero items, and
 * setData swaps the list and redraws every item.
 */
package com.netease.cc.cclivehelper.widget.recyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cc.cclivehelper.widget.recyclerview.BaseViewHolder;
import com.netease.cc.cclivehelper.widget.recyclerview.listener.OnItemClickListener;

import java.util.List;

/**
 * An adapter whose items all use one layout; subclasses fill an item in bind.
 */
public abstract class SingleAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Held by reference, not copied; changes made through the caller's list show only after a
     * notify call.
     */
    private List<T> mData;
    private final int mLayoutId;
    private OnItemClickListener mOnItemClickListener;

    public SingleAdapter(List<T> data, int layoutId) {
        mData = data;
        mLayoutId = layoutId;
    }

    protected abstract void bind(BaseViewHolder holder, T data);

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself; the parent only
        // supplies layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        final BaseViewHolder holder = new BaseViewHolder(view);
        // The listener is set once per holder here rather than on every bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays right after items move.
                int position = holder.getAdapterPosition();
                // NO_POSITION arrives when the item has been removed or a layout is still pending;
                // such a click is ignored.
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // mData is non-null here, since getItemCount would otherwise report zero items and no bind
        // would happen.
        bind(holder, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
