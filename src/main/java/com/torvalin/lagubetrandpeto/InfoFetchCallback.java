package com.torvalin.lagubetrandpeto;

/**
 * Told when a track info fetch has finished, with the HTTP status (or 200 for a readable asset,
 * 0 when nothing could be read).
 */
public interface InfoFetchCallback {
    void trackInfoReceived(String uri, int statusCode, AudioTrackInfo trackInfo);
}
