package com.torvalin.lagubetrandpeto;

/**
 * What a track info fetch found out about a track.
 */
public class AudioTrackInfo {
}
