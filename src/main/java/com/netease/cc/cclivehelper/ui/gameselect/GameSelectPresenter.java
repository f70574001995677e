/*
 * Game-selection logic behind the game-select screen. requestGameData loads the list on an IO
 * thread, finds the position of the game remembered in shared preferences, stores the list as
 * adapterData and passes both to the view on the main thread. lastSelItem then tracks the single
 * checked entry by its index in that list. readyToGuidePage saves the chosen game's id, opens the
 * live guide with the connect info and the chosen model, and finishes the current screen.
 */
package com.netease.cc.cclivehelper.ui.gameselect;

import android.app.Activity;
import android.util.Pair;

import com.netease.cc.cclivehelper.base.BaseRxPresenter;
import com.netease.cc.cclivehelper.storage.CCHttpUtils;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.cclivehelper.ui.liveguide.LiveGuideActivity;
import com.netease.cc.cclivehelper.ui.qrcode.QRScanActivity;
import com.netease.cc.utils.SharePreferenceHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class GameSelectPresenter extends BaseRxPresenter<GameSelectContract.View>
        implements GameSelectContract.Presenter {

    /**
     * -1 means nothing is selected; otherwise this is an index into adapterData.
     */
    private int lastSelItem = -1;
    private QRScanActivity.ConnectInfo connectInfo;
    /**
     * Replaced by the fetched list, the same object the adapter displays, so flipping checked here
     * changes what bind draws.
     */
    private List<GameSelectAllGame.GameSelectGameModel> adapterData;

    public GameSelectPresenter (QRScanActivity.ConnectInfo connectInfo) {
        this.connectInfo = connectInfo;
        adapterData = new ArrayList<>();
    }

    @Override
    public void toLive() {

    }

    @Override
    public void disconnect() {

    }

    /**
     * Single-choice toggle: tapping the current choice returns early, so a choice can never be
     * cleared. Example: with lastSelItem 2, tapping 5 unchecks item 2, checks item 5, tells the
     * view (2, 5) and stores 5. A first pick, while lastSelItem is -1, only checks the tapped
     * item.
     */
    @Override
    public void updateGameItemStatus(int position) {
        if (lastSelItem != -1) {
            if (position == lastSelItem)    return;
            else                            adapterData.get(lastSelItem).checked = false;
        }
        adapterData.get(position).toggleChecked();

        mvpView.updateGameItem(lastSelItem, position);
        lastSelItem = position;
    }

    @Override
    public void readyToGuidePage() {
        // Does nothing until a game has been chosen.
        if (lastSelItem != -1) {
            // The saved id is read back in requestGameData on the next load to preselect this
            // game.
            SharePreferenceHelper.saveUserPrefGame(adapterData.get(lastSelItem).gameId);
            LiveGuideActivity.start(
                    mvpView.getActivityContext(),
                    connectInfo,
                    adapterData.get(lastSelItem));
            ((Activity) mvpView.getActivityContext()).finish();
        }
    }

    @Override
    public void requestGameData() {
        add(CCHttpUtils.queryAllGames()
                .map(new Function<GameSelectAllGame, Pair<Integer, GameSelectAllGame>>() {
                    @Override
                    public Pair<Integer, GameSelectAllGame> apply(GameSelectAllGame gameSelectAllGame)
                            throws Exception {
                            // -1 means no game was saved. Example: saved id 7 with list ids [3, 7,
                            // 9] gives position 1; an id not in the list leaves the position at
                            // -1.
                            int lastSelGame = SharePreferenceHelper.getUserPrefGame();
                            int lastSelPosition = -1;
                            if (lastSelGame != -1
                                    && gameSelectAllGame.allGames != null
                                    && !gameSelectAllGame.allGames.isEmpty()) {
                                int size = gameSelectAllGame.allGames.size();
                                for (int i = 0; i < size; i++) {
                                    GameSelectAllGame.GameSelectGameModel model =
                                            gameSelectAllGame.allGames.get(i);
                                    if (model.gameId == lastSelGame) {
                                        lastSelPosition = i;
                                        break;
                                    }
                                }
                            }
                            // Assigned inside map on the IO thread, before the result reaches the
                            // main-thread consumer that draws it.
                            adapterData = gameSelectAllGame.allGames;
                            return new Pair<>(lastSelPosition, gameSelectAllGame);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    new Consumer<Pair<Integer, GameSelectAllGame>>() {
                        @Override
                        public void accept(Pair<Integer, GameSelectAllGame> allGamesPair)
                                throws Exception {
                            // No game to show: the empty state, whose tap retries.
                            if (allGamesPair.second.allGames == null || allGamesPair.second.allGames.isEmpty()) {
                                mvpView.showEmpty();
                                return;
                            }
                            mvpView.showAllGames(allGamesPair.second, allGamesPair.first);
                            // The saved choice is applied through the normal tap path, so the item
                            // is checked, the next button is restyled and lastSelItem is set.
                            if (allGamesPair.first != -1)
                                updateGameItemStatus(allGamesPair.first);
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Request, API and parsing failures all arrive here, and the view
                            // switches to its error state.
                            mvpView.showError(throwable.toString());
                        }
                    }
                ));
    }
}
