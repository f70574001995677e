/*
 * Binds each game model to a grid cell: the cover image loaded from its URL, the game's name, and
 * a checked or unchecked overlay taken from the model's checked flag. The adapter starts with no
 * data, and the list is supplied later through setData.
 */
package com.netease.cc.cclivehelper.ui.gameselect;

import android.widget.ImageView;
import android.widget.TextView;

import com.netease.cc.cclivehelper.R;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.utils.ImageLoadUtil;
import com.netease.cc.cclivehelper.widget.recyclerview.BaseViewHolder;
import com.netease.cc.cclivehelper.widget.recyclerview.adapter.SingleAdapter;

public class GameSelectListAdapter
        extends SingleAdapter<GameSelectAllGame.GameSelectGameModel> {

    public GameSelectListAdapter(int layout) {
        super(null, layout);
    }

    @Override
    protected void bind(
            BaseViewHolder holder, GameSelectAllGame.GameSelectGameModel data) {
        ImageView cover = holder.getView(R.id.game_category_item_cover);
        ImageView filter = holder.getView(R.id.game_category_item_filter);
        TextView gameName = holder.getView(R.id.game_item_name);

        // The overlay depends only on checked, so calling notifyItemChanged after the presenter
        // flips the flag is enough to redraw the selection.
        filter.setImageResource(
                data.checked ?  R.drawable.btn_blue_checked :
                                R.drawable.btn_blue_unchecked);

        ImageLoadUtil.display(holder.itemView.getContext(), data.cover, cover);
        gameName.setText(data.gamename);
    }
}
