/*
 * Reads the player type stored under "player_type" in the default shared preferences, and uses
 * STREAM when nothing is stored.
 */
package com.torvalin.lagubetrandpeto;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's audio settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text names no PlayerType.
        return PlayerType.valueOf(name);
    }
}
