/*
 * Checks the app's dialog fragments, FragmentUtils and BaseFragment inside a plain
 * AppCompatActivity under Robolectric. Each test shows or adds a fragment through the activity's
 * support fragment manager and idles the main looper so the transaction commits. It then reads the
 * fragment's views or the calls its listeners received. The back-press and connected-fragment
 * tests use LiveGuideConnectedFragment as a real screen, and LazyFragment counts lazy loads to pin
 * down when BaseFragment triggers them.
 */
package com.netease.cc.cclivehelper.utils;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.base.BaseFragment;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.liveguide.LiveGuideConnectedFragment;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonConfirmDialogFragment;
import com.netease.cc.cclivehelper.widget.dialogfragment.CommonLoadingDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilsTest {

    private AppCompatActivity mActivity;
    private FragmentManager mFm;

    @Before
    public void setUp() {
        // setup takes the activity through create, start and resume, so fragments can be shown at
        // once.
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mFm = mActivity.getSupportFragmentManager();
    }

    /**
     * Fragment transactions commit on the main looper, so each show or replace is followed by this
     * before its views are read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmDialogShowsItsTextsAndReportsTheButton() {
        final List<String> clicks = new ArrayList<>();
        CommonConfirmDialogFragment dialog = CommonConfirmDialogFragment.newInstance("确认结束直播吗", "取消", "结束直播",
                new CommonConfirmDialogFragment.CommonConfirmListener() {
                    @Override
                    public void onConfirmClicked() {
                        clicks.add("confirm");
                    }

                    @Override
                    public void onCancelClicked() {
                        clicks.add("cancel");
                    }
                }).show(mFm);
        idle();

        assertTrue(dialog.getDialog().isShowing());
        View root = dialog.getView();
        assertEquals("确认结束直播吗", text(root, R.id.dialog_common_center_text));
        assertEquals("取消", text(root, R.id.dialog_disc_match_tv_cancel));
        assertEquals("结束直播", text(root, R.id.dialog_disc_match_tv_confirm));
        // The dialog was built without a sub text, so that view is gone.
        assertEquals(View.GONE, root.findViewById(R.id.dialog_common_sub_text).getVisibility());

        // Only the confirm callback runs, and the dialog removes itself from the manager, where it
        // was added under its class name.
        root.findViewById(R.id.dialog_disc_match_tv_confirm).performClick();
        idle();
        assertEquals(List.of("confirm"), clicks);
        assertNull(mFm.findFragmentByTag(CommonConfirmDialogFragment.class.getName()));
    }

    @Test
    public void loadingDialogShowsItsHintUntilItHidesItself() {
        final List<String> ends = new ArrayList<>();
        CommonLoadingDialogFragment dialog = CommonLoadingDialogFragment.newInstance("断开中...");
        // The listener is told only after 500 ms of main-looper time, and the dialog is gone by
        // then.
        dialog.showWithAutoHide(mFm, 500, new CommonLoadingDialogFragment.OnLoadingEndListener() {
            @Override
            public void onLoadingEnd() {
                ends.add("end");
            }
        });
        idle();

        assertTrue(dialog.getDialog().isShowing());
        assertEquals("断开中...", text(dialog.getView(), R.id.dlg_loading_tv_hint));
        assertTrue(ends.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("end"), ends);
        assertNull(mFm.findFragmentByTag(CommonLoadingDialogFragment.class.getName()));
    }

    @Test
    public void backGoesToTheConnectedFragmentWhichAsksToConfirm() {
        // With no fragments the back press is not consumed, so the caller would handle it itself.
        assertFalse(FragmentUtils.dispatchBackPress(mFm));

        GameSelectAllGame.GameSelectGameModel game = new GameSelectAllGame.GameSelectGameModel();
        game.gamename = "游戏";
        LiveGuideConnectedFragment fragment = LiveGuideConnectedFragment.newInstance(0, game);
        FragmentUtils.replace(mFm, fragment, android.R.id.content);
        idle();

        // True: the connected fragment took the back press and, instead of leaving, shows a
        // confirm dialog in its child fragment manager.
        assertTrue(FragmentUtils.dispatchBackPress(mFm));
        idle();
        CommonConfirmDialogFragment confirm = (CommonConfirmDialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag(CommonConfirmDialogFragment.class.getName());
        assertTrue(confirm.getDialog().isShowing());
        assertEquals("确认结束直播吗", text(confirm.getView(), R.id.dialog_common_center_text));
        // The activity stays open while the question is asked.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void connectedFragmentShowsTheGameNameAndIcon() {
        GameSelectAllGame.GameSelectGameModel game = new GameSelectAllGame.GameSelectGameModel();
        game.gamename = "荒野求生";
        // An icon address; the test only needs the image view to end up with some drawable.
        game.icon = "http://live.stream.example/game/icon/1005.png";
        LiveGuideConnectedFragment fragment = LiveGuideConnectedFragment.newInstance(0, game);
        FragmentUtils.replace(mFm, fragment, android.R.id.content);
        idle();

        assertEquals("荒野求生", text(fragment.getView(), R.id.live_guide_tv_conn_game_name));
        assertNotNull(((ImageView) fragment.getView().findViewById(R.id.live_guide_iv_connected_game_icon)).getDrawable());
    }

    /** A fragment whose view is made before it is visible, as a pager's other pages are. */
    public static class LazyFragment extends BaseFragment {
        /**
         * How many times initLazyData ran.
         */
        int lazyLoads;

        @Override
        protected int getLayoutId() {
            // Any layout does; this one is reused from the live guide.
            return R.layout.fragment_live_guide_to_reconnect;
        }

        @Override
        protected void initNoLazyViews(View self, Bundle savedInstanceState) {
        }

        @Override
        protected void initNoLazyData(View self, Bundle savedInstanceState) {
        }

        @Override
        protected void initLazyData() {
            lazyLoads++;
        }
    }

    @Test
    public void lazyDataLoadsOnceWhenTheFragmentBecomesVisible() {
        LazyFragment fragment = new LazyFragment();
        // Hidden before it is added, like a pager page that is off screen.
        fragment.setUserVisibleHint(false);
        FragmentUtils.replace(mFm, fragment, android.R.id.content);
        idle();
        // Adding a hidden fragment builds its view without loading lazy data.
        assertEquals(0, fragment.lazyLoads);

        fragment.setUserVisibleHint(true);
        fragment.setUserVisibleHint(false);
        fragment.setUserVisibleHint(true);
        // Becoming visible again after being hidden does not load a second time.
        assertEquals(1, fragment.lazyLoads);
    }
}
