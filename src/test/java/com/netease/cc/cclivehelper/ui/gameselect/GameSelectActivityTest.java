/*
 * Checks GameSelectActivity as another screen would open it: through its static start helper, with
 * a ConnectInfo parsed from a QR-style text. The activity's StateLayout shows one child at a time,
 * and shown finds it, so the tests wait for the list, the error view or the empty view. The first
 * test checks the served games, the saved game's check mark and the loaded covers. The second test
 * changes the static games URL before each tap to move through error, empty, error again and
 * finally the list.
 */
package com.netease.cc.cclivehelper.ui.gameselect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;
import com.netease.cc.cclivehelper.widget.StateLayout;
import com.netease.cc.utils.SharePreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

import static com.netease.cc.common.okhttp.OkHttpUtilsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game list from the stand-in in the grid, the saved game checked; errors retry on a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSelectActivityTest {

    private GameSelectActivity start() {
        // A plain host activity is needed because start launches from an existing activity.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        GameSelectActivity.start(from, new QRScanActivity.ConnectInfo("rtmp://127.0.0.1:19350?wifi=home&ccid=7"));
        // The intent that start fired is taken from the shadow, so the activity is built with the
        // extras that start put in.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(GameSelectActivity.class, intent).setup().get();
    }

    /** The shown view of the state layout: the list, or the loading, error or empty view. */
    private static View shown(GameSelectActivity activity) {
        StateLayout state = activity.findViewById(R.id.view_state);
        // Returns the first visible child, or null when none is visible.
        for (int i = 0; i < state.getChildCount(); i++) {
            if (state.getChildAt(i).getVisibility() == View.VISIBLE) {
                return state.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsTheServersGamesWithTheSavedGameChecked() throws Exception {
        StubServer.start();
        // Index 4 is expected to be the only checked item, so it is the item that carries this
        // saved id.
        SharePreferenceHelper.saveUserPrefGame(1005);
        GameSelectActivity activity = start();
        final RecyclerView list = activity.findViewById(R.id.game_sel_rv_game_list);
        waitFor(() -> shown(activity) == list);

        assertEquals(7, list.getAdapter().getItemCount());
        // Measuring and laying out creates the view holders; without it,
        // findViewHolderForAdapterPosition returns null. The test relies on all seven items
        // fitting in 1080 by 1920.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < 7; i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            ImageView filter = item.findViewById(R.id.game_category_item_filter);
            // getCreatedFromResId names the resource behind each drawable: checked at index 4,
            // unchecked elsewhere.
            assertEquals(i == 4 ? R.drawable.btn_blue_checked : R.drawable.btn_blue_unchecked,
                    shadowOf(filter.getDrawable()).getCreatedFromResId());
        }
        assertEquals("荒野求生", ((TextView) list.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.game_item_name)).getText().toString());
        // each cover comes from the server in place of the placeholder colour; Picasso's dispatcher
        // hands its results on after a delay, so the clock moves on while waiting
        for (int i = 0; i < 7; i++) {
            ImageView cover = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.game_category_item_cover);
            // Up to 100 tries of 20 ms, so about 2 s of real time per cover. Each try also moves
            // the main looper clock 100 ms.
            for (int tries = 0; !(cover.getDrawable() instanceof BitmapDrawable) && tries < 100; tries++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            assertTrue(cover.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void errorAndEmptyStatesRetryOnATap() throws Exception {
        // One route for every path starting with this prefix: a path ending in result-1 gets
        // result 1 with a reason, any other gets result 0 with an empty list.
        StubServer.start().route("*", "/test/games-", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("result-1")
                    ? "{\"result\":1,\"reason\":\"busy\"}" : "{\"result\":0,\"data\":{\"list\":[]}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The original URL is kept, to be restored before the last retry.
        String games = AppConstants.URL_GAME_SELECT_GAMES;
        AppConstants.URL_GAME_SELECT_GAMES = "http://live.stream.example/missing";
        GameSelectActivity activity = start();
        final View list = activity.findViewById(R.id.game_sel_rv_game_list);
        // The error and empty views are TextViews and the list is not, so this waits for the
        // failure to show.
        waitFor(() -> shown(activity) instanceof TextView);
        assertEquals("加载失败，点击重试", ((TextView) shown(activity)).getText().toString());

        AppConstants.URL_GAME_SELECT_GAMES = "http://live.stream.example/test/games-empty";
        // The retry reads the static URL again, so each tap uses the URL just set.
        shown(activity).performClick();
        waitFor(() -> "暂无内容，点击重试".equals(((TextView) shown(activity)).getText().toString()));

        AppConstants.URL_GAME_SELECT_GAMES = "http://live.stream.example/test/games-result-1";
        shown(activity).performClick();
        // A reply with result 1 counts as a failure and shows the same text as the failed request.
        waitFor(() -> "加载失败，点击重试".equals(((TextView) shown(activity)).getText().toString()));

        AppConstants.URL_GAME_SELECT_GAMES = games;
        shown(activity).performClick();
        waitFor(() -> shown(activity) == list);
    }
}
