/*
 * Opens private shared-preferences files through the application object: any named file, or the
 * package's default file, which holds the user's preferred game id.
 */
package com.netease.cc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cc.cclivehelper.App;

public class SharePreferenceHelper {

    public static SharedPreferences getNormalSp(String preferencesName) {
        return App.getApplication().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        // Builds "<package>_preferences", the file name Android's PreferenceManager uses for
        // default preferences.
        return context.getPackageName() + "_preferences";
    }

    private static SharedPreferences getDefaultSp() {
        return App.getApplication()
                .getSharedPreferences(
                        getDefaultSharedPreferencesName(App.getApplication()),
                        Context.MODE_PRIVATE);
    }

    public static void saveUserPrefGame(int gameId) {
        getDefaultSp().edit().putInt("gameid", gameId).apply();
    }

    public static int getUserPrefGame() {
        // Returns -1 when no game has been saved.
        return getDefaultSp().getInt("gameid", -1);
    }

}
