/*
 * Marks one track as downloaded in a cache and writes that cache to its app-private file, on the
 * IntentService worker thread. When AudioCacheService holds the cache, the registered map is
 * updated in place, so playback sees the change at once. Otherwise the file, or a fresh empty map
 * when there is no file, is used just for this write.
 */
package com.torvalin.lagubetrandpeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY at PATH as downloaded in the cache named AUDIO_CACHE_FILENAME,
 * taken from the registry or its file, and saves that cache; answers SAVED, CANCELLED or ERROR
 * with the request's extras handed back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(cacheName);
            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity())
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                // Locking keeps AudioCacheMap's capacity eviction from dropping the entry and
                // deleting its downloaded file.
                cache.setLocked(key, true);
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.writeTo(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra goes back, KEY and PATH among them, so a receiver can tell which
        // track the answer is about.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
