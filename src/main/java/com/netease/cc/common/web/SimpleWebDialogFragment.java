/*
 * Dialog that shows a web page in a WebView with a loading spinner and is anchored to the bottom
 * of the screen. newInstance stores the URL in the arguments. initViews reads it back, configures
 * the WebView and starts loading. The inner client hides the spinner when a page finishes or
 * fails. onActivityCreated sizes the window, and onDetach destroys the WebView.
 */
package com.netease.cc.common.web;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseDialogFragment;
import com.netease.cc.cclivehelper.utils.ScreenUtils;
import com.netease.cc.cclivehelper.utils.Toasts;

public class SimpleWebDialogFragment extends BaseDialogFragment {

    private static final String TAG = "SimpleWebDialogFragment";

    /**
     * Arguments key that newInstance writes and initViews reads back.
     */
    private static final String KEY_URL = "URL";


    private WebView mWebView;


    private ProgressBar mLoadingBar;

    /**
     * Use this factory: a fragment made with the plain constructor has no arguments, so initViews
     * would fail on getArguments().
     */
    public static SimpleWebDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        SimpleWebDialogFragment fragment = new SimpleWebDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_simple_web_dialog;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        String url = getArguments().getString(KEY_URL);
        mLoadingBar = (ProgressBar) root.findViewById(R.id.pb_loading);

        mWebView = (WebView) root.findViewById(R.id.webview);
        initWebView(mWebView, url);

        // loadUrl is asynchronous, so the spinner is shown here and hidden later by onPageFinished
        // or onReceivedError.
        mLoadingBar.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView, String url) {
        // Zoom controls, wide viewport and overview mode let wide pages fit the dialog and still
        // be zoomed.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SimpleWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(url);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the WebView once the fragment leaves its activity.
        mWebView.destroy();
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window's size and gravity are set later in onActivityCreated, because the dialog
        // window does not exist yet.
        return new Dialog(getContext(), R.style.BrowserPortraitBgDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Height is 0.618 of the screen: a 1920 px screen gives (int)(1920 × 0.618) = 1186 px.
        int target = (int) (ScreenUtils.getScreenHeight() * 0.618f);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, target);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    private class SimpleWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished:" + url);
            // Nothing makes the spinner visible again, so later navigations load without it.
            mLoadingBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // description is the WebView's error text, shown as a short toast.
            Toasts.toastShort(description);
            mLoadingBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading:" + url);
            // Loading in this same WebView and returning true keeps followed links inside the
            // dialog.
            view.loadUrl(url);
            return true;
        }
    }
}
