/*
 * Runs the game select layout in a bare activity and exercises two widgets from it. StateLayout
 * keeps one of its children visible and reports taps on its error and empty views. A SingleAdapter
 * grid binds strings into item views and reports the tapped positions. shown checks the
 * one-visible-child rule at each step.
 */
package com.netease.cc.cclivehelper.widget;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.widget.recyclerview.BaseViewHolder;
import com.netease.cc.cclivehelper.widget.recyclerview.adapter.SingleAdapter;
import com.netease.cc.cclivehelper.widget.recyclerview.listener.OnItemClickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game select screen's grid: activity_game_select in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameGridWidgetsTest {

    private StateLayout mStateLayout;
    private RecyclerView mList;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_game_select);
        mStateLayout = (StateLayout) activity.findViewById(R.id.view_state);
        mList = (RecyclerView) activity.findViewById(R.id.game_sel_rv_game_list);
    }

    /** The one child of the state layout that is shown. */
    private View shown() {
        View shown = null;
        int count = 0;
        for (int i = 0; i < mStateLayout.getChildCount(); i++) {
            if (mStateLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = mStateLayout.getChildAt(i);
                count++;
            }
        }
        // Fails both when no state is shown and when two show at once.
        assertEquals(1, count);
        return shown;
    }

    @Test
    public void stateLayoutShowsOneStateAndRetriesOnErrorAndEmptyTaps() {
        final List<String> taps = new ArrayList<>();
        mStateLayout.setErrAndEmptyClickListner(new StateLayout.OnErrAndEmptyClickListener() {
            @Override
            public void onErrClick() {
                taps.add("err");
            }

            @Override
            public void onEmptyClick() {
                taps.add("empty");
            }
        });
        // Before any state call, the content child (the recycler view) is the one shown.
        assertEquals(mList, shown());

        mStateLayout.showLoading();
        View loading = shown();
        // Tapping the loading view reports nothing; only error and empty taps reach the listener,
        // in the order made.
        loading.performClick();
        mStateLayout.showError();
        View error = shown();
        error.performClick();
        mStateLayout.showEmpty();
        View empty = shown();
        empty.performClick();
        assertEquals(List.of("err", "empty"), taps);

        mStateLayout.showContent();
        assertEquals(mList, shown());
    }

    @Test
    public void adapterBindsItsDataAndReportsTheTappedPosition() {
        final List<Integer> clicked = new ArrayList<>();
        // Starts with no data, so the count is 0 until setData.
        SingleAdapter<String> adapter = new SingleAdapter<String>(null, R.layout.item_game_sel_game) {
            @Override
            protected void bind(BaseViewHolder holder, String data) {
                ((TextView) holder.getView(R.id.game_item_name)).setText(data);
            }
        };
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clicked.add(position);
            }
        });
        // Three columns: four items fill one row of three, and position 3 starts a second row.
        mList.setLayoutManager(new GridLayoutManager(mList.getContext(), 3));
        mList.setAdapter(adapter);
        assertEquals(0, adapter.getItemCount());

        adapter.setData(List.of("英雄联盟", "王者荣耀", "我的世界", "原神"));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not lay views out by itself; without this measure and layout pass no
        // view holders exist and findViewHolderForAdapterPosition returns null.
        mList.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 720, 1280);

        // Position 2 is the third string, bound into the item by bind.
        RecyclerView.ViewHolder third = mList.findViewHolderForAdapterPosition(2);
        assertEquals("我的世界", ((TextView) third.itemView.findViewById(R.id.game_item_name)).getText().toString());
        third.itemView.performClick();
        mList.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(List.of(2, 3), clicked);
    }
}
