/*
 * Fetches the full game list over HTTP and delivers it as an RxJava stream. The GET request is
 * built when queryAllGames is called, but it only runs when the returned Observable is subscribed.
 * The JSON reply's "result" field then decides the outcome: an ApiException carrying "reason", or
 * a GameSelectAllGame parsed by Gson from "data".
 */
package com.netease.cc.cclivehelper.storage;

import com.google.gson.Gson;
import com.netease.cc.cclivehelper.constants.AppConstants;
import com.netease.cc.cclivehelper.storage.exception.ApiException;
import com.netease.cc.cclivehelper.storage.model.GameSelectAllGame;
import com.netease.cc.common.okhttp.OkHttpUtils;
import com.netease.cc.common.okhttp.callbacks.OkJsonObjectCallBack;
import com.netease.cc.common.okhttp.requests.RequestCall;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import org.json.JSONObject;

public class CCHttpUtils {

    public static Observable<GameSelectAllGame> queryAllGames() {

        // Built once per queryAllGames call, so every subscription to the returned Observable
        // executes this same RequestCall.
        final RequestCall call = OkHttpUtils.get()
                .url(AppConstants.URL_GAME_SELECT_GAMES)
                .build();

        return Observable
                .create(new ObservableOnSubscribe<JSONObject>() {
                    @Override
                    public void subscribe(final ObservableEmitter<JSONObject> emitter) throws Exception {
                        // Bridges the callback into the emitter: a failure becomes a stream error,
                        // and a reply becomes exactly one item followed by completion.
                        call.execute(new OkJsonObjectCallBack() {
                            @Override
                            public void onError(Exception e, int statusCode) {
                                emitter.onError(e);
                            }

                            @Override
                            public void onResponse(JSONObject response, int statusCode) {
                                emitter.onNext(response);
                                emitter.onComplete();
                            }
                        });
                    }
                })
                .flatMap(new Function<JSONObject, ObservableSource<GameSelectAllGame>>() {
                    @Override
                    public ObservableSource<GameSelectAllGame> apply(JSONObject jobj)
                            throws Exception {

                        // A missing "result" defaults to -1, so only an explicit 0 counts as
                        // success; for example {"result":1,"reason":"x"} becomes
                        // ApiException("x").
                        if (jobj.optInt("result", -1) != 0) {
                            return Observable.error(new ApiException(jobj.optString("reason")));

                        } else {
                            // The "data" object is turned back into a string so Gson can map it,
                            // with its "list" array filling allGames.
                            return Observable.just(
                                    new Gson().fromJson(
                                            jobj.optJSONObject("data").toString(),
                                            GameSelectAllGame.class
                                    )
                            );
                        }
                    }
                });
    }
}
