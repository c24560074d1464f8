package com.torvalin.lagubetrandpeto;

/**
 * The part that owns the current audio cache and serves its clients: AudioCacheService.
 */
public interface AudioCacheCallbacks {
}
