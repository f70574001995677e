/*
 * A 110x110 dp loading dialog showing a hint text taken from its arguments Bundle; the back key
 * and outside touches do not dismiss it. show simply adds it. showWithDelay also calls the
 * listener on the main thread after the delay and leaves the dialog open. showWithAutoHide does
 * the same and then dismisses it. The Disposable from scheduleDirect is discarded, so the delayed
 * task still runs if hide was called earlier.
 */
package com.netease.cc.cclivehelper.widget.dialogfragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseDialogFragment;
import com.netease.cc.cclivehelper.utils.FragmentUtils;
import com.netease.cc.cclivehelper.utils.SizeUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class CommonLoadingDialogFragment extends BaseDialogFragment {

    private String loadingText;

    private TextView loadingHint;

    public CommonLoadingDialogFragment() {
    }

    public static CommonLoadingDialogFragment newInstance(String loadingText) {
        Bundle args = new Bundle();
        args.putString("hint", loadingText);
        CommonLoadingDialogFragment fragment = new CommonLoadingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Declared final so subclasses cannot replace the layout, the fixed size or the non-cancelable
     * settings.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_dialog_loading_with_hint;
    }

    @Nullable
    @Override
    protected final DialogConfig onDialogConfigCreate() {
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.width = SizeUtils.dp2px(110f);
        dialogConfig.height = SizeUtils.dp2px(110f);
        // With both flags false, the dialog closes only through hide or showWithAutoHide.
        dialogConfig.backPressedCanceled = false;
        dialogConfig.touchOutsideCancelable = false;
        dialogConfig.bgRes = R.drawable.bg_gray_round_dialog;

        return dialogConfig;
    }

    public CommonLoadingDialogFragment show(FragmentManager fragmentManager) {
        FragmentUtils.add(fragmentManager, this, 0);
        return this;
    }

    public interface OnLoadingEndListener {
        void onLoadingEnd();
    }

    public CommonLoadingDialogFragment showWithDelay(FragmentManager fragmentManager, long loadingMills, final OnLoadingEndListener listener) {
        FragmentUtils.add(fragmentManager, this, 0);

        // The Runnable is posted to the Android main thread after loadingMills milliseconds; a
        // null listener is skipped.
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadingEnd();
                }
            }
        }, loadingMills, TimeUnit.MILLISECONDS);

        return this;
    }

    public void showWithAutoHide(FragmentManager fragmentManager, long loadingMills, final OnLoadingEndListener listener) {
        FragmentUtils.add(fragmentManager, this, 0);

        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadingEnd();
                }
                // hide runs after the listener, so the listener sees the dialog still showing.
                hide();
            }
        }, loadingMills, TimeUnit.MILLISECONDS);
    }

    public void hide() {
        dismissAllowingStateLoss();
    }

    @Override
    protected final void initViews(@Nullable View rootView, @Nullable Bundle savedInstanceState) {
        loadingHint = (TextView) rootView.findViewById(R.id.dlg_loading_tv_hint);
        // "hint" matches the key written in newInstance; if the key is missing, this is null and
        // the TextView shows no text.
        loadingText = getArguments().getString("hint");
        loadingHint.setText(loadingText);
    }
}
