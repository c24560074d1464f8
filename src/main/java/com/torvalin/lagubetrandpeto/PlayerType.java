package com.torvalin.lagubetrandpeto;

/**
 * How the audio is played.
 */
public enum PlayerType {
    STREAM
}
