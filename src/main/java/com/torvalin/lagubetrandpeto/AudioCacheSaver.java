/*
 * Writes a cache that AudioCacheService holds in its registry back to the app-private file of the
 * same name, on the IntentService worker thread. The outcome goes out as a local broadcast whose
 * action ends in the result name. startForeground is shared with AudioCacheUpdater, so both
 * services show the same kind of notification while they run.
 */
package com.torvalin.lagubetrandpeto;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache named FILENAME to that file in the app's files; answers SAVED,
 * CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows it is running on the "audio_cache"
     * channel.
     */
    static void startForeground(Service service) {
        // Android requires a service started with startForegroundService to call startForeground
        // soon after. Both services call this from onCreate, so it happens before any intent is
        // handled.
        service.startForeground(IdGenerator.next(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // ERROR stays when no cache is registered under the name or when writeTo throws.
        String result = "ERROR";
        // A service that is already being destroyed writes nothing.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
