/*
 * Robolectric tests that drive AudioCacheService, AudioService and the Audio615825 screen through
 * AppHost, against a local TestServer serving two files of 40000 bytes each. Actions go in either
 * as choices from the screen's track context menu or as intents started on the cache service. The
 * tests then poll service state, saved cache files and recorded local broadcasts with host.until
 * and host.settle. One file is served at once; the other is the held path, which the tests expect
 * to finish only after they count down server.release, so they can observe the DOWNLOADING and
 * QUEUED states. Each test builds a new AppHost, which clears the app's statics, and a new server,
 * which is closed after the test.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads into the audio cache, and the cache files, from the screen and through the cache
 * service's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The action and extra prefixes under which these tests start the cache service and record its
     * broadcasts.
     */
    private static final String CACHE = "com.example.audioapp.AudioCache.";
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * The content of both served files. Tests compare downloaded file lengths and notification
     * progress with its length.
     */
    private static final byte[] SONG = new byte[40000];

    private final AppHost host = new AppHost();
    private final TestServer server;
    private final String song;
    private final String slow;

    public CacheTest() throws Exception {
        server = new TestServer();
        song = server.put("/song.wav", "audio/wav", SONG);
        slow = server.put("/slow.wav", "audio/wav", SONG);
        // The slow file is held, and the tests count down server.release before expecting it to be
        // downloaded.
        server.heldPath = "/slow.wav";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Opens the screen on a saved playlist of the given remote tracks.
     */
    private ActivityController<Audio615825> open(String... uris) throws Exception {
        // The same uris serve as files, titles and descriptions, and no types are given.
        host.savePlaylist(uris, uris, uris, new String[0]);
        ActivityController<Audio615825> controller = host.open();
        // Waits until the screen has switched the cache service to the shared audio_cache.dat,
        // then lets the remaining work run out.
        host.until(() -> "audio_cache.dat".equals(cache().currentCacheName));
        host.settle();
        return controller;
    }

    private static IntentFilter progressFilter() {
        IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileWithProgressShown() throws Exception {
        Audio615825 screen = open(song).get();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is captured on each progress broadcast, so the last capture
                // shows the state after the final progress.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter());
        AppHost.contextItem(screen, 11, 0);
        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);

        assertFalse(player.isStreaming());
        CacheItem item = cache().getItem(song);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().currentCache.getItemState(song));
        assertTrue(item.locked);
        assertEquals(SONG.length, new File(item.path).length());
        Notification notification = shown.get(shown.size() - 1);
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Settling after playback has started lets the end of the download finish its work, and
        // that includes writing audio_cache.dat.
        host.settle();
        assertTrue("the cache is saved when the last download ends", host.app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void aDownloadIsReusedWhilePendingAndOnceCachedAndCanBeDeleted() throws Exception {
        List<Intent> replies = host.record(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED");
        Audio615825 screen = open(slow).get();
        // Two requests for the held file before it finishes must lead to a single request to the
        // server.
        AppHost.contextItem(screen, 12, 0);
        AppHost.contextItem(screen, 12, 0);
        host.until(() -> cache().currentCache.getItemState(slow) == CacheItem.CacheState.DOWNLOADING);
        server.release.countDown();
        host.until(() -> cache().currentCache.getItemState(slow) == CacheItem.CacheState.DOWNLOADED);
        assertEquals(1, server.requests.get());

        // A third request after the download keeps the request count at 1, leaves the item READY
        // and is answered with ALREADY_IN_CACHE.
        AppHost.contextItem(screen, 12, 0);
        host.settle();
        assertEquals(1, server.requests.get());
        assertEquals(CacheItem.CacheState.READY, cache().currentCache.getItemState(slow));
        assertEquals(CACHE + "broadcast.ALREADY_IN_CACHE", replies.get(0).getAction());

        String path = cache().getItemPath(slow);
        // This later menu choice removes the file and unlocks the item, and it is answered with
        // DELETED as the second recorded broadcast.
        AppHost.contextItem(screen, 19, 0);
        host.until(() -> replies.size() == 2);
        assertFalse(new File(path).exists());
        assertFalse(cache().getItem(slow).locked);
        assertEquals(CACHE + "broadcast.DELETED", replies.get(1).getAction());
    }

    @Test
    public void aDownloadOfACachedTrackLeavesNoNotificationAndTheNextOneIsSaved() throws Exception {
        // The held file is released first, so both tracks download without waiting.
        server.release.countDown();
        Audio615825 screen = open(song, slow).get();
        AppHost.contextItem(screen, 12, 0);
        host.until(() -> cache().currentCache.getItemState(song) == CacheItem.CacheState.DOWNLOADED);
        AppHost.contextItem(screen, 12, 0);
        host.settle();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Requesting the already downloaded track again must leave no download notification
        // behind.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        AppHost.contextItem(screen, 12, 1);
        // Polls the file on disk rather than the map in memory, so it checks that the second
        // download was saved.
        host.until(() -> savedState("audio_cache.dat", slow) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadAndPlayOfACachedTrackPlaysIt() throws Exception {
        Audio615825 screen = open(song).get();
        AppHost.contextItem(screen, 12, 0);
        host.until(() -> cache().currentCache.getItemState(song) == CacheItem.CacheState.DOWNLOADED);
        AppHost.contextItem(screen, 11, 0);
        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);
        // The track is played from the cache rather than streamed.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        Audio615825 screen = open(slow, song).get();
        // The slow track is requested first, so while it is held the second track stays QUEUED
        // behind it.
        AppHost.contextItem(screen, 12, 0);
        AppHost.contextItem(screen, 12, 1);
        host.until(() -> cache().currentCache.getItemState(slow) == CacheItem.CacheState.DOWNLOADING);
        assertEquals(CacheItem.CacheState.QUEUED, cache().currentCache.getItemState(song));
        // Both downloads are cancelled before the held one is released, so the running one must
        // stop and the queued one must never start.
        AppHost.contextItem(screen, 13, 0);
        AppHost.contextItem(screen, 13, 1);
        host.settle();
        server.release.countDown();
        host.until(() -> cache().currentCache.getItemState(song) == CacheItem.CacheState.CANCELLED);
        host.until(() -> cache().currentCache.getItemState(slow) == CacheItem.CacheState.CANCELLED);
        // The second track may have no cache entry at all, so its file is checked only when it is
        // cached.
        assertFalse(cache().isItemCached(song) && new File(cache().getItemPath(song)).exists());
        assertFalse(new File(cache().getItemPath(slow)).exists());
    }

    @Test
    public void theServiceIntentsDownloadDeleteSaveAndLoad() throws Exception {
        List<Intent> replies = host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
        // Drives the service only through intents, with no screen open.
        host.app.startService(new Intent(CACHE + "action.START", null, host.app, AudioCacheService.class));
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song));
        host.until(() -> cache().currentCache.getItemState(song) == CacheItem.CacheState.DOWNLOADED);
        String path = cache().getItemPath(song);
        assertTrue(new File(path).exists());

        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.until(() -> replies.size() == 1);
        assertTrue(host.app.getFileStreamPath("saved.dat").exists());
        // Nothing has changed since the first save, so a save with ONLY_IF_CHANGED writes no file.
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "unchanged.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertFalse(host.app.getFileStreamPath("unchanged.dat").exists());

        // saved.dat is registered with no map and made current, and the assertions check that
        // LOAD_CACHE then fills it from the saved file.
        AudioCacheService.registerCache("saved.dat", null);
        cache().currentCacheName = "saved.dat";
        host.app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.until(() -> replies.size() == 2);
        assertEquals(CACHE + "broadcast.LOADED", replies.get(1).getAction());
        assertTrue(AudioCacheService.getCache("saved.dat").isCached(song));

        host.app.startService(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song));
        host.until(() -> !new File(path).exists());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillUnlocksTheItem() throws Exception {
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song));
        host.until(() -> cache().currentCache.getItemState(song) == CacheItem.CacheState.DOWNLOADED);
        // The map and the path are taken before destruction, because the service's current cache
        // cannot be relied on afterwards.
        AudioCacheMap map = cache().currentCache;
        String path = map.getPath(song);
        assertTrue(cache().deleteItem(song));
        cache().onDestroy();
        host.until(() -> !new File(path).exists());
        host.settle();
        // The deletion runs past onDestroy, and the item in the map kept beforehand must still end
        // unlocked.
        assertFalse(map.getItem(song).locked);
    }

    @Test
    public void withNoNetworkNothingIsDownloaded() throws Exception {
        // The service is created before the network is cleared, so the missing network is what
        // requestDownload meets.
        host.service(AudioCacheService.class);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, requestDownload returns false and no request reaches the server.
        assertFalse(cache().requestDownload(song));
        host.settle();
        assertEquals(0, server.requests.get());
    }

    @Test
    public void connectingMergesTheScreensOwnCacheOnceIntoTheSharedOne() throws Exception {
        AudioCacheMap own = new AudioCacheMap(16, null);
        own.setState(song, CacheItem.CacheState.QUEUED);
        // Writes the screen's own cache file with a QUEUED item. On connection this file is merged
        // into the shared cache, deleted and recorded as not found.
        own.writeTo(host.app.getFileStreamPath("Audio615825_cache.dat"));
        ActivityController<Audio615825> controller = open(song);
        host.until(() -> cache().containsItem(song));
        assertEquals("audio_cache.dat", cache().currentCacheName);
        assertFalse(host.app.getFileStreamPath("Audio615825_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio615825_cache.dat"));

        controller.stop();
        // After a stop and a start the file is written again, and it must stay in place, because
        // the merge happens only once.
        own.writeTo(host.app.getFileStreamPath("Audio615825_cache.dat"));
        controller.start();
        host.settle();
        assertTrue("merged only once", host.app.getFileStreamPath("Audio615825_cache.dat").exists());
    }

    @Test
    public void theSharedCachesDownloadOutlivesAMergeOfTheScreensOlderFile() throws Exception {
        File file = new File(host.app.getExternalFilesDir(null), "song.wav");
        Files.write(file.toPath(), SONG);
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setPath(song, file.getPath());
        shared.setState(song, CacheItem.CacheState.DOWNLOADED);
        shared.setLocked(song, true);
        // The shared file records a locked, downloaded item at a real file, while the screen's
        // older file records the same item as QUEUED.
        shared.writeTo(host.app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap own = new AudioCacheMap(16, null);
        own.setState(song, CacheItem.CacheState.QUEUED);
        own.writeTo(host.app.getFileStreamPath("Audio615825_cache.dat"));
        open(song);
        host.until(() -> !host.app.getFileStreamPath("Audio615825_cache.dat").exists());
        host.settle();
        // After the merge the shared entry keeps its path and its lock.
        assertEquals(file.getPath(), cache().getItemPath(song));
        assertTrue(cache().getItem(song).locked);
    }

    @Test
    public void openingTheScreenUnlocksADownloadWhoseFileIsGone() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(16, null);
        shared.setPath(song, new File(host.app.getExternalFilesDir(null), "gone.wav").getPath());
        shared.setState(song, CacheItem.CacheState.DOWNLOADED);
        shared.setLocked(song, true);
        // Already loaded, as when the screen opens again in the same process.
        AudioCacheService.registerCache("audio_cache.dat", shared);
        open(song);
        host.until(() -> !shared.getItem(song).locked);
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        Audio615825 screen = open(slow).get();
        AppHost.contextItem(screen, 12, 0);
        host.until(() -> cache().currentCache.getItemState(slow) == CacheItem.CacheState.DOWNLOADING);
        // While the held download runs, the shared cache is saved, unloaded and replaced by
        // other.dat. The finished download must therefore be written to the saved audio_cache.dat
        // file on disk.
        cache().saveCache("audio_cache.dat");
        cache().unloadCache("audio_cache.dat");
        cache().switchCache("other.dat", false);
        server.release.countDown();
        host.until(() -> savedState("audio_cache.dat", slow) == CacheItem.CacheState.DOWNLOADED);
        assertTrue(AudioCacheService.getCache("audio_cache.dat").getItem(slow).locked);
    }

    /**
     * Reads the cache file from disk each time it is called. A missing or unreadable file gives
     * null, so host.until keeps polling.
     */
    private CacheItem.CacheState savedState(String cacheName, String key) {
        try {
            return AudioCacheMap.readFrom(host.app.getFileStreamPath(cacheName), 16).getItemState(key);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Test
    public void cacheSyncFixesLocksAndPlayStates() throws Exception {
        ActivityController<Audio615825> controller = open(song, slow);
        AudioCacheMap shared = cache().currentCache;
        File kept = new File(shared.getDirectory(), "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), SONG);
        // The first track gets a real file and the DOWNLOADED state, while the second gets a
        // missing file but a lock.
        shared.setPath(song, kept.getPath());
        shared.setState(song, CacheItem.CacheState.DOWNLOADED);
        shared.setPath(slow, new File(shared.getDirectory(), "gone.wav").getPath());
        shared.setLocked(slow, true);
        // The menu choice on row 0 starts playback, which host.until waits for.
        AppHost.contextItem(controller.get(), 14, 0);
        host.until(host.service(AudioService.class)::isPlaying);

        // Stopping and starting the screen runs the sync. The playing track then becomes PLAYING
        // and stays locked, and the lock on the missing file is cleared.
        controller.stop();
        controller.start();
        host.until(() -> shared.getItemState(song) == CacheItem.CacheState.PLAYING);
        assertTrue(shared.getItem(song).locked);
        assertFalse(shared.getItem(slow).locked);
    }
}
