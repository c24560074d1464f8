/*
 * Runs on the IntentService worker thread, one request at a time. It reads the app-private file
 * named by the FILENAME extra into an AudioCacheMap with the service's default capacity, hands the
 * map to AudioCacheService.registerCache unless the service is being destroyed, and sends a local
 * broadcast whose action ends in the result name.
 */
package com.torvalin.lagubetrandpeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map with
 * AudioCacheService; answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = AudioCacheMap.readFrom(file, AudioCacheService.defaultCapacity());
                // Checked after the read, so a map read while the service was being destroyed is
                // never registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        // MERGE_AND_DELETE is copied back as the request gave it, or false when the request lacks
        // it.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
