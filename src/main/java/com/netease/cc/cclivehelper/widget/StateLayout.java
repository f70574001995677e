/*
 * Acts as a FrameLayout that treats the children inflated from XML as content and then appends
 * loading, error and empty views. show makes either the content group or exactly one state view
 * visible and hides the rest. Only children present when inflation finishes count as content,
 * because they are recorded in onFinishInflate. Taps on the error and empty hints reach the
 * listener only once one is set.
 */
package com.netease.cc.cclivehelper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the content given in the layout and shows it, or instead a loading, an error or an empty
 * view; a tap on the error or the empty view is passed to the listener (to retry).
 */
public class StateLayout extends FrameLayout {

    /**
     * Both methods are called on the main thread from the hint views' click listeners.
     */
    public interface OnErrAndEmptyClickListener {
        void onErrClick();

        void onEmptyClick();
    }

    /**
     * These are the children from XML, captured before the state views are added.
     */
    private final List<View> mContentViews = new ArrayList<>();
    private View mLoadingView;
    private TextView mErrorView;
    private TextView mEmptyView;
    private OnErrAndEmptyClickListener mListener;

    public StateLayout(Context context) {
        this(context, null);
    }

    public StateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingView = new ProgressBar(context);
        mErrorView = createHint(context, "加载失败，点击重试");
        mEmptyView = createHint(context, "暂无内容，点击重试");
        mErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onErrClick();
                }
            }
        });
        mEmptyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEmptyClick();
                }
            }
        });
    }

    private static TextView createHint(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This loop runs before the addView calls below, so the three state views are never
        // counted as content.
        for (int i = 0; i < getChildCount(); i++) {
            mContentViews.add(getChildAt(i));
        }
        // The spinner wraps its content and sits in the centre. The error and empty hints fill the
        // layout, so the whole area is tappable, with the text centred by gravity.
        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(mLoadingView, center);
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mEmptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Starts on the content, with every state view gone.
        showContent();
    }

    public void setErrAndEmptyClickListner(OnErrAndEmptyClickListener listener) {
        mListener = listener;
    }

    public void showLoading() {
        show(mLoadingView);
    }

    public void showError() {
        show(mErrorView);
    }

    public void showEmpty() {
        show(mEmptyView);
    }

    public void showContent() {
        show(null);
    }

    /**
     * null shows the content.
     */
    private void show(View stateView) {
        // GONE rather than INVISIBLE, so hidden views take no space when the layout is measured.
        for (View view : mContentViews) {
            view.setVisibility(stateView == null ? VISIBLE : GONE);
        }
        mLoadingView.setVisibility(stateView == mLoadingView ? VISIBLE : GONE);
        mErrorView.setVisibility(stateView == mErrorView ? VISIBLE : GONE);
        mEmptyView.setVisibility(stateView == mEmptyView ? VISIBLE : GONE);
    }
}
