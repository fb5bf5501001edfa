/*
 * Reads the stored playback mode by its enum name from private preferences, falling back to STREAM
 * when none was stored.
 */
package com.mivorio.dev804224.app974047;

import android.content.Context;

/**
 * The podcast settings kept in the app's preferences.
 */
final class PodcastPreferences {
    private static final String PREFERENCES = "com.mivorio.dev804224.app974047.PodcastPreferences";

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        String name = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
        // A stored name that matches no PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(name);
    }
}
