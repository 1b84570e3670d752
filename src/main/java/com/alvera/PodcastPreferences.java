/*
 * Reads the chosen player type from private shared preferences, stored as the constant's name and
 * defaulting to STREAM when unset.
 */
package com.alvera;

import android.content.Context;

/** The player preferences. */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.alvera.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored string that names no constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(type);
    }
}
