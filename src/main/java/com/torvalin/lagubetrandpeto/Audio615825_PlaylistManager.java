/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. It records each
 * step's status in a private preferences file and reports results through local broadcasts.
 * Requests arrive as intents tagged with the action constants, and onHandleIntent sends each one
 * to loadPlaylist, to resource-based expansion, or to savePlaylist. The static currentPlaylist is
 * shared state: a successful load or expansion replaces it, and a save request writes it out.
 * Cancel intents are acted on in onStartCommand, before they reach the queue, by setting a flag
 * and marking the store or builder cancelled so the busy worker sees it.
 */
package com.torvalin.lagubetrandpeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio615825_PlaylistManager extends IntentService {

    // Preferences file name
    private static final String PREFS_NAME = "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager";

    /**
     * Common prefix for the request and broadcast action names, also returned by getPmPrefix.
     */
    private static final String PM_PREFIX = "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.";

    /**
     * Request actions that onHandleIntent dispatches on; ACTION_CANCEL does its work in
     * onStartCommand instead.
     */
    static final String ACTION_LOAD = PM_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PM_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PM_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = PM_PREFIX + "action.EXPAND";

    // Broadcast actions
    static final String ACTION_PLAYLIST_LOADED = PM_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = PM_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = PM_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when a load ends without a playlist; its EXTRA_STATUS holds whatever status
     * loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the store
     * reported DELETED.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = PM_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Generic failure broadcast; it always carries EXTRA_STATUS and carries the file name or
     * playlist id only when the caller passes them.
     */
    static final String ACTION_ERROR = PM_PREFIX + "broadcast.ERROR";

    // Intent extras
    static final String EXTRA_STATUS = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME= "com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses a 24 hour default; zero or a negative value
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only takes effect when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // The current playlist.
    private static Playlist currentPlaylist=null;

    /**
     * Replaced on every load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from another thread while the worker uses it.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Created anew for each expansion, so a cancel request can reach the builder in use.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;


    /** The last known status */
    private volatile LoadStatus status;

    /** Was a cancel request received ? */
    private volatile boolean cancelled;

    /**
     * The status starts as UNKNOWN in memory only; nothing is written to preferences until the
     * first setStatus call.
     */
    public Audio615825_PlaylistManager() {
        super("Audio615825_PlaylistManager");
        this.status = LoadStatus.UNKNOWN;
    }

    /**
     * Convenience function to create an intent to load asynchronously the playlist.
     *
     * @param context - the execution context
     * @param filename - the name of the file containing the playlist
     * @return the intent for asynchronous execution
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered to this service and ends up in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null,
                                    context,
                                    Audio615825_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age means there is no checking of file age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // Because the extra is set to zero, loads started with this intent skip the age check; the
        // 24 hour default applies only when the extra is missing.
        return intent;
    }

    /**
     * Loads the playlist which is built from the data read from the given file.
     *
     * @param fileName the name of the file
     * @param maxAgeMillisecs the maximum age of the file allowed in milliseconds, zero means 'do not check the file age'
     * @return a playlist corresponding to the file content if successful, null otherwise.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stays null when loading fails, is cancelled, finds the store DELETED, or finds the file
        // stale.
        Playlist playlist = null;
        // Stored in the field before loading so that a cancel arriving mid-load can mark this same
        // store.
        playlistStore = new Playlist.PlaylistStore();
        if (null == playlistStore) {
            return playlist;
        }
        try {
            long loadStartTime = System.currentTimeMillis();
            // Can throw FileNotFoundException or another IOException; both are turned into a
            // status below.
            playlistStore.load(this, fileName);

            // A store cancelled during load gives null without a status change; onHandleIntent
            // then reports CANCELLED_LOADING.
            boolean discarded = playlistStore.isCancelled();
            if (!discarded) {

                // A DELETED store gives null and leaves the status at LOADING.
                boolean deleted = playlistStore.state == Playlist.PlaylistStore.StoreState.DELETED;
                if (!deleted) {
                    // Check the file age if necessary
                    long fileAge = 0L;
                    // The age is computed only for a positive limit; otherwise it stays zero and
                    // the check below passes.
                    if (maxAgeMillisecs > 0L) {
                        // Compute the age of the file
                        fileAge = loadStartTime - playlistStore.lastModified;
                    }
                    // A max age of zero or less accepts any file. A negative age, meaning a
                    // modification time after loadStartTime, counts as stale. For example, with
                    // the 24 h default of 86,400,000 ms, a file modified 90,000,000 ms ago is
                    // STALE and no playlist is built.
                    if ((maxAgeMillisecs<=0L) || ((fileAge>=0L) && (fileAge<=maxAgeMillisecs))) {
                        // Status becomes FRESH and AudioService is told before onHandleIntent
                        // stores the playlist as current and broadcasts it.
                        playlist = new Playlist(playlistStore, this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // Remember in preferences file that the asynchronous task  failed
            setStatus(LoadStatus.NOT_FOUND);

        } catch (IOException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; this
            // branch covers every other I/O failure.
            e.printStackTrace();

            // Remember in preferences file that the asynchronous task  failed
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;

    }

    /**
     * Reads the persisted status, so callers outside the service instance can see progress; it
     * gives UNKNOWN when no status was ever written.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio615825_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != settings) {
            if (settings.contains("STATUS")) {
                status = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPmPrefix() {
        return PM_PREFIX;
    }

    /**
     * Sets the shared playlist that ACTION_SAVE writes and ACTION_EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio615825_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING; success sets
     * SAVED and broadcasts ACTION_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist toBeSaved, String fileName) {
        boolean dataNotSaved= true;

        if ((null!=toBeSaved)&&(null!=fileName)&&(!"".equals(fileName))) {
            setStatus(LoadStatus.SAVING);
            // Build the playlist store
            playlistStore = new Playlist.PlaylistStore(toBeSaved);
            if (null==playlistStore) {
                // Not much we can do here
                return ;
            }

            try {
                // An IOException here leaves dataNotSaved true, so it is reported through the
                // block below.
                playlistStore.save(this, fileName);

                setStatus(LoadStatus.SAVED);
                dataNotSaved= false;

                // Broadcast the success
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Covers both bad arguments and a failed write; the error broadcast carries the file name,
        // which may be null.
        if (dataNotSaved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory status and the preferences together, so the static readers and later
     * broadcasts see the same value.
     */
    private void setStatus(LoadStatus newStatus){
        status = newStatus;
        putStatus("STATUS", status);
    }


    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audio615825_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio615825_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which is acceptable because this runs on the worker thread or
     * during teardown.
     */
    private void putStatus(String key, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(Audio615825_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read from the field, so every caller sets it first.
     */
    private void broadcastError(String fileName, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(Audio615825_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio615825_PlaylistManager.EXTRA_STATUS, status.name());
        if (null!= fileName) {
            intent.putExtra(Audio615825_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (null!= currentPlaylistId) {
            intent.putExtra(Audio615825_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the in-memory field of a running instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus status= readStatus(contextWrapper);
        return status==LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status= readStatus(contextWrapper);
        return (status== LoadStatus.LOADING) || (status== LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status= readStatus(contextWrapper);
        return (status==LoadStatus.SAVING) || (status==LoadStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store is left alone while SAVING so that a write in progress is not cut off; only a
     * LOADING or VALID store is marked cancelled.
     */
    @Override public void onDestroy() {
        if ((status!=LoadStatus.SAVING) && (null!=playlistStore)) {
            // Cancel any loading or valid store in progress
            if ((playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING) || (playlistStore.state == Playlist.PlaylistStore.StoreState.VALID)) {
                // Interrupt the task in-progress
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // Cancel any expanding or valid expanded playlist in progress in the playlist builder
        if ((null!=playlistExpander) && ((playlistExpander.state== Playlist.PlaylistBuilder.BuilderSource.EXPANDING)
                || (playlistExpander.state== Playlist.PlaylistBuilder.BuilderSource.EXPANDED))) {
            // The builder is cancelled only while it is EXPANDING or has just EXPANDED.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
    /**
     * Handles incoming requests to load, expand or save the playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Inform we are busy loading
                setStatus(LoadStatus.LOADING);

                final String fileName= intent.getStringExtra(Audio615825_PlaylistManager.EXTRA_FILENAME);
                // Default max file age is 24 hours...
                final long defaultMaxAgeMillisecs = 24L * 3600L * 1000L;
                // Example: with no extra the limit is 24 × 3600 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs= intent.getLongExtra(Audio615825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);

                // A missing or empty file name skips loading and reports ERROR_LOADING.
                if ((null!=fileName) && (!"".equals(fileName))) {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // A cancel beats a successful load: the playlist is dropped if the service
                    // flag, the store or the builder shows cancellation.
                    if (this.cancelled
                            || ((null!=playlistStore) && playlistStore.isCancelled())
                            || ((null!= playlistExpander) && playlistExpander.isCancelled())) {
                        // Inform loading was aborted
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (null != playlist) {
                            // Broadcast the new playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio615825_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist= playlist;
                            broadcast.putExtra(Audio615825_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcast.putExtra(Audio615825_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // Broadcast the failed load
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio615825_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is the one loadPlaylist left behind.
                            broadcast.putExtra(Audio615825_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audio615825_PlaylistManager.EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Inform loading failed
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted before any check, so isExpanding returns true while the
                // work runs.
                setStatus(LoadStatus.EXPANDING);
                // Without a loaded playlist there is nothing to expand; that path reports
                // ERROR_EXPANDING with no id.
                if (null!= currentPlaylist) {
                    String currentPlaylistId= currentPlaylist.id;
                    Playlist expandedPlaylist= null;
                    // A missing resource id extra gives 0.
                    final int filesResId= intent.getIntExtra(Audio615825_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId= intent.getIntExtra(Audio615825_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId= intent.getIntExtra(Audio615825_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId= intent.getIntExtra(Audio615825_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName= intent.getStringExtra(Audio615825_PlaylistManager.EXTRA_FILENAME);
                    // A null file name still passes this test, so with the extra true savePlaylist
                    // runs and ends in ERROR_SAVING; with "list.json" and true it saves, and with
                    // "" it never saves.
                    boolean saveAfterExpanding= !"".equals(fileName);
                    saveAfterExpanding&= intent.getBooleanExtra(Audio615825_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier in this service instance stops expansion before
                    // the builder is made.
                    if (cancelled) {
                        expandedPlaylist= null;

                        // Inform expanding was cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (null!= currentPlaylist) {
                        Resources resources= getResources();
                        if (null!= resources){
                            // The builder keeps the current id and title, and the lines below copy
                            // the index, repeat and shuffle modes and position, so playback state
                            // carries over into the expanded playlist.
                            playlistExpander= new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                            if (null!= playlistExpander) {
                                // Get the actual data from the application resource files.
                                String[] files= resources.getStringArray(filesResId);
                                String[] titles= resources.getStringArray(titlesResId);
                                String[] descriptions= resources.getStringArray(descriptionsResId);
                                String[] trackTypes= resources.getStringArray(trackTypesResId);

                                playlistExpander.currentIndex= currentPlaylist.getCurrentIndex();
                                playlistExpander.repeatMode= currentPlaylist.repeatMode;
                                playlistExpander.shuffleMode= currentPlaylist.shuffleMode;
                                playlistExpander.position= currentPlaylist.position;
                                expandedPlaylist= playlistExpander.addTracks(files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // A builder cancelled during addTracks or build throws away any result it
                    // produced.
                    if ((null!= playlistExpander) && playlistExpander.isCancelled()) {
                        expandedPlaylist= null;

                        // Inform expanding was cancelled
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else if (null != expandedPlaylist) {
                        // Order matters: the status, then AudioService, then the shared playlist,
                        // then the broadcast, so a receiver finds the expanded playlist already
                        // current.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the expanded playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio615825_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist= expandedPlaylist;
                        broadcast.putExtra(Audio615825_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs after the broadcast, so the status then moves through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {// Inform expanding failed
                        // Reached when resources were missing or the builder produced no playlist.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is persisted before the arguments are checked; savePlaylist sets it again
                // when they are valid.
                setStatus(LoadStatus.SAVING);

                // Save the current playlist
                Playlist toBeSaved= Audio615825_PlaylistManager.getCurrentPlaylist();
                String filename= intent.getStringExtra(Audio615825_PlaylistManager.EXTRA_FILENAME);

                // A null current playlist or a missing file name ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(toBeSaved, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
           }
       }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier request.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so later load or expand requests handled by this same
                // instance also report cancellation.
                cancelled= true;
                // Interrupt any store operation in progress
                if (null!=playlistStore) {
                    // The store is marked regardless of its current state, including during a
                    // save.
                    playlistStore.state= Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                // Cancel any expansion in progress in the playlist builder
                if (null!= playlistExpander) {
                    playlistExpander.cancel();
                }
                // Abort this intent service
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
