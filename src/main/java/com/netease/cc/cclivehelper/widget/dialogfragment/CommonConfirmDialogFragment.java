/*
 * A confirm/cancel dialog whose texts and style travel in the arguments Bundle: newInstance writes
 * them and initViews reads them back. The listener lives only in a field. Either button calls the
 * listener, if one is set, and then dismisses the dialog. configStyle hides views and adjusts the
 * main text's margin according to the style constant, and onStart sets the window height to the
 * content's measured height.
 */
package com.netease.cc.cclivehelper.widget.dialogfragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseDialogFragment;
import com.netease.cc.cclivehelper.utils.FragmentUtils;
import com.netease.cc.cclivehelper.utils.SizeUtils;

public class CommonConfirmDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * SINGLE styles hide the cancel button and divider; MAIN_CONTENT styles hide the sub text.
     */
    public static final int STYLE_SINGLE_CONFIRM_WITH_MAIN_CONTENT = 1;
    public static final int STYLE_SINGLE_CONFIRM_WITH_SUB_CONTENT = 2;
    public static final int STYLE_DEFAULT_CONFIRM_WITH_MAIN_CONTENT = 3;
    public static final int STYLE_DEFAULT_CONFIRM_WITH_SUB_CONTENT = 4;

    private TextView subText;
    private TextView centerText;
    private TextView cancelText;
    private TextView confirmText;
    private View divider;

    private View centerTextArea;

    private CommonConfirmListener confirmListener;

    public CommonConfirmDialogFragment() {

    }

    /**
     * Returns this so creation and showing can be chained.
     */
    public CommonConfirmDialogFragment show(FragmentManager fragmentManager) {
        FragmentUtils.add(fragmentManager, this, 0);
        return this;
    }

    public void hide() {
        // The dismissal is committed even if the host's state has already been saved, instead of
        // throwing.
        dismissAllowingStateLoss();
    }

    /**
     * These Bundle keys must match the ones read in initViews.
     */
    public static CommonConfirmDialogFragment newInstance(int style, String main, String sub, String cancel, String confirm, CommonConfirmListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt("style", style);
        bundle.putString("main", main);
        bundle.putString("sub", sub);
        bundle.putString("cancel", cancel);
        bundle.putString("confirm", confirm);

        CommonConfirmDialogFragment dialog = new CommonConfirmDialogFragment();
        // The listener is not placed in the Bundle, so a fragment rebuilt from its arguments has a
        // null listener, and clicks only dismiss it.
        dialog.setConfirmListener(listener);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static CommonConfirmDialogFragment newInstance(String main, String cancel, String confirm, CommonConfirmListener listener) {
        // Two-button dialog with only the main text; the empty sub text is hidden by this style
        // anyway.
        return newInstance(STYLE_DEFAULT_CONFIRM_WITH_MAIN_CONTENT, main, "", cancel, confirm, listener);
    }

    @Override
    public void onClick(View v) {
        if (null != confirmListener) {
            // Only the confirm and cancel views register this listener, so any click that does not
            // come from the confirm id counts as a cancel.
            if (R.id.dialog_disc_match_tv_confirm == v.getId()) {
                confirmListener.onConfirmClicked();
            } else {
                confirmListener.onCancelClicked();
            }
        }
        // Dismisses even when no listener is set.
        hide();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_dialog_common_confirm;
    }

    @Nullable
    @Override
    protected DialogConfig onDialogConfigCreate() {
        return new DialogConfig();
    }

    @Override
    protected void initViews(@Nullable View rootView, @Nullable Bundle savedInstanceState) {
        // All views are looked up before configStyle runs, because it changes their visibility and
        // layout params.
        centerText = (TextView) rootView.findViewById(R.id.dialog_common_center_text);
        centerTextArea = rootView.findViewById(R.id.dialog_common_text_area);
        subText = (TextView) rootView.findViewById(R.id.dialog_common_sub_text);
        divider = rootView.findViewById(R.id.dialog_confirm_btn_divider);
        cancelText = (TextView) rootView.findViewById(R.id.dialog_disc_match_tv_cancel);
        confirmText = (TextView) rootView.findViewById(R.id.dialog_disc_match_tv_confirm);

        cancelText.setOnClickListener(CommonConfirmDialogFragment.this);
        confirmText.setOnClickListener(CommonConfirmDialogFragment.this);

        String main = getArguments().getString("main", "");
        String sub = getArguments().getString("sub", "");
        String cancel = getArguments().getString("cancel", "");
        String confirm = getArguments().getString("confirm", "");
        // Missing keys fall back to "" for texts and -1 for style; -1 matches no constant, so
        // configStyle leaves the layout unchanged.
        int style = getArguments().getInt("style", -1);

        configStyle(style);

        centerText.setText(main);
        subText.setText(sub);
        confirmText.setText(confirm);
        cancelText.setText(cancel);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != getView()
                && null != getDialog()
                && null != getDialog().getWindow()) {
            // The view and dialog window exist by onStart. The width already set on the window is
            // kept, and only the height is replaced by the content's measured height.
            int measuredHeight = SizeUtils.getMeasuredHeight(getView());

            int width = getDialog().getWindow().getAttributes().width;
            getDialog().getWindow().setLayout(width, measuredHeight);
        }
    }

    /**
     * STYLE_DEFAULT_CONFIRM_WITH_SUB_CONTENT (4) and unknown values match no branch, so both
     * buttons, the divider and the sub text stay visible.
     */
    private void configStyle(int style) {
        if (STYLE_SINGLE_CONFIRM_WITH_MAIN_CONTENT == style) {
            divider.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
            subText.setVisibility(View.GONE);

            LinearLayout.LayoutParams centerTextParam = (LinearLayout.LayoutParams) centerText.getLayoutParams();
            // The 25dp bottom margin leaves space under the main text, since the sub text that
            // would sit there is hidden.
            centerTextParam.bottomMargin = SizeUtils.dp2px(25f);

        } else if (STYLE_SINGLE_CONFIRM_WITH_SUB_CONTENT == style) {
            divider.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);

        } else if (STYLE_DEFAULT_CONFIRM_WITH_MAIN_CONTENT == style) {
            subText.setVisibility(View.GONE);

            LinearLayout.LayoutParams centerTextParam = (LinearLayout.LayoutParams) centerText.getLayoutParams();
            centerTextParam.bottomMargin = SizeUtils.dp2px(25f);
        }
    }

    public void setConfirmListener(CommonConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Exactly one method is called for each button click, and only when a listener is set.
     */
    public interface CommonConfirmListener {
        void onConfirmClicked();
        void onCancelClicked();
    }
}
