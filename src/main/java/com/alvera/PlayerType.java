/*
 * A single-constant enum; PodcastPreferences stores and reads it by name.
 */
package com.alvera;

/** The player type; intents carry its ordinal as "com.alvera.extra.PLAYER_TYPE" (0 = STREAM). */
public enum PlayerType {
    STREAM
}
