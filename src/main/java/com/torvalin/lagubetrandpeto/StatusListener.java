package com.torvalin.lagubetrandpeto;

/**
 * Told of each change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String name, CacheItem.CacheState state);
}
