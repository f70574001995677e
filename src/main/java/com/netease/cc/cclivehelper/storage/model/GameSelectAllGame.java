/*
 * Data model for the game list, filled by Gson, with the "list" array mapped to allGames. Each
 * entry, GameSelectGameModel, holds display fields plus a checked flag that only the UI uses.
 * Entries are Parcelable so one can be passed to another screen in an Intent. The parcel
 * constructor and writeToParcel must read and write the fields in the same order.
 */
package com.netease.cc.cclivehelper.storage.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.netease.cc.cclivehelper.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class GameSelectAllGame {

    @SerializedName("list")
    public List<GameSelectGameModel> allGames;

    public static class GameSelectGameModel
            implements Parcelable {

        public static final Creator<GameSelectGameModel> CREATOR =
                new Creator<GameSelectGameModel>() {

            @Override
            public GameSelectGameModel createFromParcel(Parcel in) {
                return new GameSelectGameModel(in);
            }

            @Override
            public GameSelectGameModel[] newArray(int size) {
                return new GameSelectGameModel[size];
            }
        };

        /**
         * Selection state: the presenter flips it and the adapter draws the checked or unchecked
         * overlay from it.
         */
        public boolean checked = false;
        public TimeUtils.TimeFormatResult livetime = null;
        public int flag = 0;
        public int gameId = 0;
        public String icon = "";
        public String gamename = "";
        public String cover = "";
        public String gamepinyin = "";
        public List<Integer> livetypelist = null;

        public GameSelectGameModel() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them: one byte, livetime, two
         * ints, four strings, then the list. Reordering one side without the other misreads every
         * later field.
         */
        protected GameSelectGameModel(Parcel in) {
            checked = in.readByte() != 0;
            livetime = in.readParcelable(TimeUtils.TimeFormatResult.class.getClassLoader());
            flag = in.readInt();
            gameId = in.readInt();
            icon = in.readString();
            gamename = in.readString();
            cover = in.readString();
            gamepinyin = in.readString();
            // readList fills an existing list rather than returning a new one, so a list is
            // created first.
            livetypelist = new ArrayList<>();
            in.readList(livetypelist, Integer.class.getClassLoader());
        }

        public void toggleChecked(){
            checked = !checked;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean travels as a single byte, 1 or 0, and the constructor reads any non-zero
            // byte back as true.
            dest.writeByte((byte) (checked ? 1 : 0));
            dest.writeParcelable(livetime, flags);
            dest.writeInt(flag);
            dest.writeInt(gameId);
            dest.writeString(icon);
            dest.writeString(gamename);
            dest.writeString(cover);
            dest.writeString(gamepinyin);
            dest.writeList(livetypelist);
        }
    }
}
