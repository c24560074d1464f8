package com.torvalin.lagubetrandpeto;

/**
 * A screen's link to the audio cache service while it is bound.
 */
public class AudioCacheClient {
}
