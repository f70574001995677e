/*
 * Abstract dialog fragment that builds its Dialog from a DialogConfig, inflates the content from
 * getLayoutId and hands the view to initViews. onCreateView and onViewCreated are final, so
 * subclasses customise only through the layout id, initViews and the config.
 */
package com.netease.cc.cclivehelper.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.utils.ScreenUtils;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * A subclass may set this before the dialog is created; otherwise onCreateDialog fills it once
     * from onDialogConfigCreate and reuses it on later creations.
     */
    protected DialogConfig defaultConfig = null;

    protected DialogConfig onDialogConfigCreate() {
        return new DialogConfig();
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected abstract int getLayoutId();

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initViews(view, savedInstanceState);
    }


    protected abstract void initViews(View view, Bundle savedInstanceState);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (defaultConfig == null) {
            defaultConfig = onDialogConfigCreate();
        }
        Dialog dialog = new Dialog(getActivity(), defaultConfig.style);
        // Window size, background and gravity are applied only when the dialog has a window; the
        // cancel settings below apply either way.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(defaultConfig.bgRes);
            dialog.getWindow().setLayout(defaultConfig.width, defaultConfig.height);

            dialog.getWindow().getAttributes().gravity = defaultConfig.gravity;
        }
        // Outside-touch cancelling is set on the dialog, while back-press cancelling goes through
        // the fragment's own setCancelable.
        dialog.setCanceledOnTouchOutside(defaultConfig.touchOutsideCancelable);
        setCancelable(defaultConfig.backPressedCanceled);

        return dialog;
    }

    public static class DialogConfig {
        /**
         * Default width is 80% of the screen width, computed each time a config is constructed;
         * for example, 0.8 × 1080 gives 864 pixels.
         */
        public int width = (int) (0.8f * ScreenUtils.getScreenWidth());
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int style = R.style.AppTheme_PopWindowDialog;
        public int gravity = Gravity.CENTER;
        public int bgRes = R.drawable.bg_white_round_dialog;
        public boolean touchOutsideCancelable = true;
        public boolean backPressedCanceled = true;

        public DialogConfig() {
        }

        /**
         * Sized constructors keep the defaults for every field they omit, such as both cancel
         * flags and, here, bgRes.
         */
        public DialogConfig(int width, int height, int style, int gravity) {
            this.width = width;
            this.height = height;
            this.style = style;
            this.gravity = gravity;

        }

        public DialogConfig(int width, int height, int style, int gravity, int bgRes) {
            this.width = width;
            this.height = height;
            this.style = style;
            this.gravity = gravity;
            this.bgRes = bgRes;
        }
    }
}
