package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's podcast playback preferences, kept in the app's default SharedPreferences file.
 */
final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.mivorio.dev661033.app997082_preferences";
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored or the stored name is unknown.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
