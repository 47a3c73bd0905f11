package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default shared preferences. */
public final class PodcastPreferences {
    /** No screen names the key; this one holds a PlayerType name. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** STREAM unless another type is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
