/*
 * Pairs the view and presenter interfaces for game selection: the view renders the list and
 * position-based selection changes, while the presenter loads data, tracks the choice and
 * navigates.
 */
package com.netease.cc.cclivehelper.ui.gameselect;

import com.netease.cc.cclivehelper.base.BasePresenter;
import com.netease.cc.cclivehelper.base.BaseView;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;

interface GameSelectContract {

    interface View extends BaseView {
        void updateGameItem(int lastPos, int pos);
        void showAllGames(GameSelectAllGame allGames, int position);
    }

    interface Presenter extends BasePresenter<View> {
        void requestGameData();
        void updateGameItemStatus(int position);
        void disconnect();
        void readyToGuidePage();
        void toLive();
    }
}
