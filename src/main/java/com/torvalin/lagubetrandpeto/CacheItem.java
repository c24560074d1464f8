package com.torvalin.lagubetrandpeto;

/**
 * One track of an audio cache: its download and play state, whether its file is kept, where the
 * file is and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The track URI the item is kept under.
     */
    final String itemName;
    CacheState state = CacheState.NONE;
    boolean locked;
    String path = "";
    int progress;

    CacheItem(String itemName) {
        this.itemName = itemName;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
