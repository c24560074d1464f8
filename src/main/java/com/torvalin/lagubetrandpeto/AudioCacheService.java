/*
 * Keeps named audio caches, each a map from a source key to a stored file path with a state, and
 * runs downloads, cache saves and cache loads through separate worker services. Requests come as
 * intents in onStartCommand or as direct calls through the binder; each work step starts
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with an intent. The
 * workers reply by local broadcast to the four inner receivers, which update the map and send this
 * service's own AudioCache broadcasts. A static name-to-map registry outlives any one service
 * instance, while currentCache and currentCacheName mark the one map being served. savingFilename
 * and loadingFilename block a second save or load of the name already in flight, and
 * activeDownloads keeps the foreground notification up until the last tracked download ends, when
 * the cache is saved if it changed.
 */
package com.torvalin.lagubetrandpeto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item reads and writes from clients go to currentCache; replies for other caches are handed to
 * AudioCacheUpdater by FileDownloaderReceiver.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Name of the private SharedPreferences file where isNotFound and markNotFound keep one
     * boolean per cache name, under the key "notfound_" plus the name.
     */
    static final String AUDIOCACHESERVICE_PREFS_NAME = "AudioCacheService";

    /**
     * Static, so registered maps survive onDestroy and a later instance can find them by name; it
     * stays null until the first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each is created and registered once in onCreate; onDestroy unregisters it and sets it back
     * to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * An empty string means no cache is selected. FileDownloaderReceiver compares the cache name
     * carried by each reply with this field to decide whether the reply belongs to the current
     * map.
     */
    String currentCacheName = "";
    /**
     * Attached as deleteCallback to each map the service serves. It turns a delete reported by the
     * map into a DELETED broadcast, or into an error broadcast that carries the file path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * mapListener must stay declared above this line, because field initializers run in textual
     * order and a later declaration would still be null here. The status listener is attached in
     * onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), mapListener);
    /**
     * Each state change stamps lastChangeTime, which is what makes hasUnsavedChanges true, then
     * sends a STATUS_CHANGE broadcast and passes the change on to statusListener when one is set.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String name, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(name, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(name, state);
            }
        }
    };
    private StatusListener statusListener;
    /**
     * Assigned in onCreate; every broadcast method below dereferences it, so none of them can run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Keys whose download was started or reported as running. The set is created on the first add
     * and set back to null whenever a removal empties it, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started by download() and lowered once per final reply for a
     * tracked key. It is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * lastSavedTime and saveStartTime are wall-clock milliseconds; a SAVED reply copies
     * saveStartTime into lastSavedTime.
     */
    private long lastSavedTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Name of the save or load in flight, with "" for none. onCreate and onDestroy reset both, and
     * each saver or loader reply clears the matching one.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * A non-empty value is loaded as soon as the current save ends, whatever its outcome;
     * startLoader clears it once that name starts.
     */
    private String queuedLoadFilename = "";

    /**
     * Capacity given to each AudioCacheMap this service creates, in the field initializer, in
     * switchCache and in onCreate.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * A null or empty name is ignored. A null cache removes the name's entry.
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {

        // Null and empty names are rejected here, so the registry never holds an empty key.
        if (cacheName == null || cacheName.length() <= 0) {
            return;
        }
        // The registry is created on the first real registration, and getCache returns null for
        // every name until then.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches != null) {
            if (cache != null) {
                caches.put(cacheName, cache);
            } else {
                caches.remove(cacheName);
            }
        }
    }

    /**
     * Returns true only when a not-found flag was stored for the name. An empty name returns false
     * without opening the preferences. The name must not be null, because length() is called on it
     * before any check.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AUDIOCACHESERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Starts AudioCacheSaver for the named map unless the name is empty, the map is null, or that
     * same name is already saving. For example, while "a" saves, a second save of "a" is dropped
     * until a reply clears savingFilename. A save of "b" starts anyway and replaces
     * savingFilename, so a later reply for "a" no longer matches and is ignored.
     */
    private void startSaver(String cacheName, AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0 &&
                cache != null && !cacheName.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the name in its intent, so the map is placed in the registry
            // under that name before the saver starts.
            registerCache(cacheName, cache);
            saverIntent.putExtra("com.example.audioapp.extra.FILENAME", cacheName);
            savingFilename = cacheName;
            // The stamp is taken before the saver starts, so the SAVED reply marks as saved only
            // the changes made before this moment.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, and for an unknown name.
     */
    public static AudioCacheMap getCache(String cacheName) {
        if (cacheName == null || cacheName.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(cacheName);
    }

    /**
     * Stores the flag with apply(), which writes in the background. A null or empty name is
     * skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(AUDIOCACHESERVICE_PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor edit = sharedPref.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * With no current name, startSaver rejects the empty string and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    /**
     * Always saves currentCache, so a name other than currentCacheName writes the current map
     * under that name and also registers it there.
     */
    final void saveCache(String cacheName) {
        startSaver(cacheName, currentCache);
    }

    /**
     * These setters forward to the current map. currentCache is null only after onDestroy, and in
     * that case the call is dropped.
     */
    public final void setItemProgress(String name, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(name, progress);
        }
    }

    public final void setItemProgressState(String name, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(name, progress, state);
        }
    }

    public final void setItemStatus(String name, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(name, state);
        }
    }

    /**
     * Used both for downloads into the current map and for updater replies about other caches.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * An unregistered name gets a fresh empty map with both listeners attached. That map is
     * registered at once and filled by starting the loader; the LOADED reply then calls back here
     * with loaded set to true. A registered name gets its listeners re-attached and becomes
     * current. When loaded is true and it differs from the current map, mergeFrom(currentCache)
     * runs on it before the swap.
     */
    final void switchCache(String cacheName, boolean loaded) {

        AudioCacheMap cache = getCache(cacheName);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), mapListener);
            currentCache.statusListener = cacheListener;
            registerCache(cacheName, currentCache);
            startLoader(cacheName);
        } else {
            cache.deleteCallback = mapListener;
            cache.statusListener = cacheListener;
            if (loaded && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name is set in both branches, and only after the map swap.
        currentCacheName = cacheName;
    }

    /**
     * Detaches the current map from this service; it stays in the registry, where a saver
     * started just before still reads it.
     */
    final void unloadCache(String cacheName) {
        // Only the current name unloads; any other name, or no current map, leaves everything as
        // it was.
        if (cacheName != null && cacheName.equals(currentCacheName) && currentCache != null) {
            // With both listeners detached, later changes to the detached map no longer broadcast
            // or stamp lastChangeTime in this service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
            // EMPTY is used instead of null, so the null-guarded methods still reach a map;
            // onCreate replaces EMPTY with a fresh map.
            currentCache = AudioCacheMap.EMPTY;
            currentCacheName = "";
        }
    }

    /**
     * Returns true when the key is already pending, when a cached file is found, or when a
     * download starts. It returns false for a null or empty key, a null map, or no network. For
     * example, if the key is cached with overwrite false and the file exists, the item goes to
     * READY, ALREADY_IN_CACHE is sent, autoplay fires and true comes back. If the file is gone, it
     * falls through to a new download.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a running download returns true without starting a second one or
        // touching activeDownloads.
        if (isPending(key)) {
            return true;
        }
        if (currentCache != null && key != null && key.length() > 0) {
            if (!overwrite && currentCache.isCached(key)) {
                String toPath = currentCache.getPath(key);
                File pathFile = new File(toPath);
                // The map can still list a path whose file was removed, so the file itself is
                // checked before the cached path is reported.
                if (pathFile.exists()) {
                    currentCache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, toPath);
                    if (autoplay && (autoplayIntent != null)) {
                        try {
                            // A cancelled PendingIntent is ignored, and the call still returns
                            // true.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // The network is checked only after the cache lookup, so an item whose file is present
            // is served even with no connection.
            if (ConnectivityUtils.isNetworkAvailable()) {
                // This raises activeDownloads before the downloader starts. The text is blank
                // until the first PROGRESS reply fills in a file name.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(key, CacheItem.CacheState.QUEUED);
                File folderFile = new File(currentCache.getDirectory());
                // The result is ignored; an existing folder is fine.
                folderFile.mkdirs();
                String toPath = currentCache.makePath(key);
                // The new path is stored before it is read back for TO_PATH on the next lines.
                currentCache.setPath(key, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
                downloadIntent.putExtra("com.example.audioapp.extra.TO_PATH", currentCache.getPath(key));
                downloadIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                // Carries the name of the requesting cache, so the reply can be matched to that
                // cache even if currentCache has changed by the time it arrives.
                downloadIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                downloadIntent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets false here; overwrite only decides whether the
                // cached-file shortcut above is taken.
                downloadIntent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloadIntent);

                // Tracked only once the downloader is started. The DOWNLOADING reply adds the key
                // again, which the set ignores.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Each call counts one download. All downloads share one notification id, so they show as a
     * single foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Skips empty names and a name already loading. The result arrives as a LOADED,
     * FILE_NOT_FOUND, CANCELLED or ERROR broadcast to AudioCacheLoaderReceiver.
     */
    final void startLoader(String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.audioapp.extra.FILENAME", cacheName);
            loadingFilename = cacheName;
            startService(loaderIntent);
            if (cacheName.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Sent in place of a download when download() finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent both by mapListener and by deleteItem's completion callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The state travels as its enum constant name under STATUS, and the item key under FILE.
     */
    void broadcastStatusChange(String name, CacheItem.CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.STATUS", state.name());
        statusIntent.putExtra("com.example.audioapp.extra.FILE", name);
        broadcastManager.sendBroadcast(statusIntent);
    }

    public final void setItemLocked(String name, boolean locked) {
        if (currentCache != null) {
            currentCache.setLocked(name, locked);
        }
    }

    /**
     * FILE is empty, so listeners cannot tie this error to an item. It is used for loader and
     * saver failures and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FILE", "");
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the item key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
        statusIntent.putExtra("com.example.audioapp.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent after a plain load installs the current map and after a merge-and-delete load.
     */
    final void broadcastLoaded(String cacheName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FILENAME", cacheName);
        broadcastManager.sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * A null set or a null key gives false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private boolean hasUnsavedChanges() {
        // Both times are wall-clock milliseconds and start at 0, so nothing is saved until a
        // status change or load sets lastChangeTime. lastSavedTime moves only on a SAVED reply for
        // savingFilename, to the time that save started, so a change made during it stays unsaved.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused, so each PROGRESS reply changes only the text and progress bar. The
     * channel id must match the one created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses ArraySet because few downloads run at a time; the set is recreated here after a removal
     * has set it to null.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ConnectivityUtils needs a context before download() or deleteItem() ask it about the
        // network.
        ConnectivityUtils.setContext(getApplicationContext());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one has low importance, no badge,
        // no lights or vibration, and stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a map left as EMPTY by unloadCache, so the service never serves the shared
        // EMPTY instance after creation.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // The status listener is attached here, so state changes stamp lastChangeTime and
        // broadcast from now on.
        currentCache.statusListener = cacheListener;

        // Each receiver is built and registered once, guarded by null; onDestroy unregisters it
        // and resets the field.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new saver receiver starts with no save in flight, so the first startSaver is
                // never blocked by a stale name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Replies from AudioCacheUpdater, which records downloads for caches that were not current
        // when their reply arrived.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker reply reaches a service that is going away.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard before saveIfChanged below means an earlier save of the same name
            // cannot block this final one. No receiver remains to catch its reply, so
            // lastSavedTime is not updated.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        // With a null map, every null-guarded public method becomes a no-op or returns its empty
        // default.
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Never overwrites and never autoplays; the result is the same as download().
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Acts only on a cached item with a non-empty key while the network is up, and then returns
     * true even when the stored path is empty and nothing is done. A missing file is treated as
     * already deleted.
     */
    public final boolean deleteItem(String key) {
        if (currentCache != null && key != null && key.length() > 0 && ConnectivityUtils.isNetworkAvailable() &&
                currentCache.isCached(key)) {
            String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Runs when FileDeleter finishes. On success the item is unlocked, set back to
                    // READY and a DELETED broadcast goes out. The map is the one that held the item,
                    // since the service may be destroyed before the delete ends.
                    final AudioCacheMap cache = currentCache;
                    FileDeleter deleter = new FileDeleter(new FileDeleter.ResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setLocked(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // With no file to delete, the item is unlocked and set to READY at once, and
                    // no DELETED broadcast is sent.
                    currentCache.setLocked(key, false);
                    currentCache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy these fall back to CacheItem.empty(), false or "".
     */
    public final CacheItem getItem(String key) {
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return currentCache != null ? currentCache.contains(key) : false;
    }

    public final boolean isItemCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    public final String getItemPath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    public final String getItemName(String key) {
        return currentCache != null ? currentCache.getName(key) : "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction() is called with no null check, so every start intent must carry an action.
        // START_NOT_STICKY below keeps Android from restarting the service with a null intent.
        String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // nothing to do, the service is started

        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {

            String cacheFilename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // An empty or missing name falls back to the current cache. If both are empty,
            // startSaver ignores the request.
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheFilename = currentCacheName;
            }
            // With ONLY_IF_CHANGED, the save runs only if a change was stamped after the start of
            // the last successful save.
            if (intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(cacheFilename);
                }
            } else {
                saveCache(cacheFilename);
            }

        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {

            String cacheFilename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // Same fallback as for saving. The load does not switch the current cache; its LOADED
            // reply installs the map only if the name is still currentCacheName.
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                cacheFilename = currentCacheName;
            }
            startLoader(cacheFilename);

        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            // not handled

        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {

            final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped, so a failed request gives the sender no reply here.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {

            final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            // Also unanswered when deleteItem refuses; a delete that completes is reported by a
            // DELETED broadcast.
            deleteItem(fromUri);

        }
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that FileDownloaderReceiver passed on. It
     * never touches currentCache and only settles pending-download bookkeeping and autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                // A reply without a key cannot be matched and is dropped.
                if (key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only a still-pending key lowers the count. When the current map also held the
                // key, FileDownloaderReceiver already removed it and lowered the count, so here
                // only DOWNLOADED is sent.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    // The last tracked download ending clamps the count, saves the cache if it
                    // changed, and removes the foreground notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, either as a plain load of a named cache or, with
     * MERGE_AND_DELETE, as folding another cache into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (cacheName != null && cacheName.length() > 0) {
                    // A merge-and-delete load folds a cache stored under another name into the
                    // current one, then removes that other name's file and registry entry.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache with the current one, then delete its file
                        boolean deleted = false;
                        // A name equal to the current cache is never merged into itself; in that
                        // case nothing happens and no LOADED is sent.
                        if (!cacheName.equals(currentCacheName)) {
                            AudioCacheMap cache = AudioCacheService.getCache(cacheName);
                            if (cache != null) {
                                cache.deleteCallback = mapListener;
                                cache.statusListener = cacheListener;
                                // The current map is merged into the loaded one, and the loaded
                                // map then becomes current under the current name, replacing the
                                // entry registered there.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCache(currentCacheName, currentCache);
                                // The old cache file lives in the app's private files directory.
                                // Its deletion result is ignored.
                                File cacheFile = getFileStreamPath(cacheName);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.ResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(cachePath);
                                }
                                // Marked not found, so isNotFound reports the merged name as gone.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                                if (caches != null) {
                                    caches.remove(cacheName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else {
                        // A plain load is installed only if its name is still current; a load of
                        // any other name only clears the guard below.
                        if (cacheName.equals(currentCacheName)) {
                            switchCache(cacheName, true);

                            if (cacheName.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            loadingFilename = "";
                        }
                        // The guard ends with the reply, current or not, so a later load of the
                        // name starts.
                        if (cacheName.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // A cancel for a name other than the one loading is ignored.
                if (cacheName != null && cacheName.equals(loadingFilename)) {
                    broadcastCancelled(cacheName);
                    loadingFilename = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                // In merge mode a missing file is only recorded as not found, with no broadcast; a
                // missing file for the load in flight is reported as an error.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                } else if (cacheName != null && cacheName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Errors in merge mode are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (cacheName != null && cacheName.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose name equals savingFilename counts, so a
     * reply for a save replaced by a later one is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFilename)) {

                    lastSavedTime = saveStartTime;
                    // Relays the save to listeners as this service's own SAVED broadcast.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.example.audioapp.extra.FILENAME", cacheName);
                    broadcastManager.sendBroadcast(statusIntent);

                    // The guard is cleared before the queued load starts, so a save of the same
                    // name can begin again.
                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSavedTime as it was, so its changes stay unsaved and
                // the next saveIfChanged tries again.
                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (cacheName != null && cacheName.equals(savingFilename)) {

                    broadcastCancelled(cacheName);

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save likewise leaves the changes counted as unsaved.
                String cacheName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                if (cacheName != null && cacheName.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. A reply is applied to currentCache when its cache name is
     * current or when the current map also holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read from the extra that download() set, so it names the cache current when the
            // request was made.
            final String cacheName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = cacheName != null && cacheName.equals(currentCacheName);

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // A no-op when download() already tracked the key, since the set ignores
                    // duplicates.
                    addPendingDownload(key);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
                    statusIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(statusIntent);
                }

            } else if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (isCurrentCache || currentCache.contains(key)) {

                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        // A finished file is locked in the map; deleteItem unlocks it again.
                        currentCache.setLocked(key, true);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A reply for the current cache lowers the count even if the key was not
                        // tracked; the clamp below keeps the count from going under 0.
                        boolean isPending = isCurrentCache || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A reply whose cache is not current goes to AudioCacheUpdater. Both branches
                    // run for one reply when the current map also holds the key.
                    if (!isCurrentCache) {
                        // let the updater record the download in the cache that requested it
                        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        // Without a cache name, key and path, the updater could not record the
                        // download, so nothing is handed off.
                        if (cacheName == null || cacheName.isEmpty() ||
                                key == null || key.isEmpty() ||
                                toPath == null || toPath.isEmpty()) {
                            return;
                        }
                        final Intent updaterIntent = new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                            // travel to the updater along with KEY and PATH.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheName);
                        updaterIntent.putExtra("com.example.audioapp.extra.KEY", key);
                        updaterIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
                        // Started as a foreground service, like the saver; its SAVED, CANCELLED or
                        // ERROR reply goes to AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    if (path != null) {
                        // The file name is the text after the last '/', or after the last '\\' if
                        // there is no '/'. For example, "/music/x/track.mp3" gives "track.mp3",
                        // and a path with neither separator is used whole.
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        fileName = pos >= 0 ? path.substring(pos + 1) : path;
                    }
                    // Byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap around in
                    // the progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the update replaces the foreground
                    // notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // A cancel sets the item to CANCELLED and, unlike an error, sends no
                    // broadcast.
                    currentCache.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean isPending = isCurrentCache || isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // A message from the downloader goes out with the key attached; without one,
                    // only the generic error with an empty FILE is sent.
                    currentCache.setState(key, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(key, errorMessage);
                    }
                    boolean isPending = isCurrentCache || isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
