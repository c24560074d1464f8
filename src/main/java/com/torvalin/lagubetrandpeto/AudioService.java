/*
 * Owns one MediaPlayer at a time and plays tracks of its current Playlist, taking each from the
 * app's assets, from a file the "audio_cache.dat" cache has downloaded, or from the network. Start
 * intents drive it. A PLAY for another playlist is parked until the playlist manager calls
 * onPlaylistLoaded or onPlaylistExpanded; these post to the main thread and then play the waiting
 * track. Every state change is mirrored into the playlist and sent as a local broadcast, and
 * MediaPlayer callbacks move playback through Preparing, Playing and on to the next track.
 */
package com.torvalin.lagubetrandpeto;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist: bound by the screen through ServiceBinder and driven by intents
 * (PLAY, PAUSE, STOP, PREV, NEXT), it reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.torvalin.lagubetrandpeto.audio.action.";
    private static final String EXTRA_PREFIX = "com.torvalin.lagubetrandpeto.extra.";
    private static final String BROADCAST_PREFIX = "com.torvalin.lagubetrandpeto.broadcast.";

    /**
     * The running service, which the playlist manager hands loaded and expanded playlists to.
     */
    private static AudioService instance;

    /**
     * The track index that setAutoPlay plays from when the service is stopped.
     */
    int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Id of a playlist that a PLAY asked for before it was loaded, with the track index to play
     * once it arrives. It is null when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Plays the track that a PLAY for a playlist not yet loaded asked for, once the playlist
     * manager hands that playlist over (on its worker thread).
     */
    private static void handOver(final Playlist arrived) {
        // The playlist arrives on a worker thread. Posting to the main looper applies it on the
        // main thread, where onStartCommand also runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist whose id matches the parked one is taken. Any other arrival,
                // or one that comes after the service is gone, is ignored.
                if ((service != null) && (arrived != null) && (service.pendingPlaylistId != null)
                        && service.pendingPlaylistId.equals(arrived.id)) {
                    // Cleared first, so a second arrival of the same playlist does not restart the
                    // track.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(arrived);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming a playlist other than the current one parks the request and fires the
            // load intent the caller supplied. Without such an intent, the request waits until a
            // matching playlist is handed over.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent can never deliver the playlist, so nothing stays
                        // parked.
                        pendingPlaylistId = null;
                    }
                }
            } else if ((state == PlaybackState.Paused) && ((index == -1) || AudioItem.isSameItem(playlist.getItem(index), currentItem))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Without an index, the playlist's current index is replayed from the start. With
                // no playlist, -1 is passed and play returns at once.
                play((index != -1) ? index : ((playlist != null) ? playlist.getCurrentIndex() : -1));
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // When advance returns false, nothing changes.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, Android does not recreate the service just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's track at the index: an asset, a file the shared cache has downloaded,
     * or a remote URL.
     */
    void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one MediaPlayer lives at a time, so the old one is released before the new one is
        // built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset URIs are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                String downloaded = getDownloadedPath(currentItem.uri);
                // A downloaded copy is preferred, and streaming records that the network is used
                // instead.
                streaming = (downloaded == null);
                player.setDataSource(streaming ? currentItem.uri : downloaded);
            }
            // The track-changed and now-playing broadcasts go out before prepareAsync. onPrepared
            // later starts playback and reports Playing.
            setState(PlaybackState.Preparing);
            sendBroadcast("TRACK_CHANGED", null, null);
            sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", currentItem.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source releases the player and broadcasts ERROR with
            // the track's title.
            fail();
        }
    }

    private static String getDownloadedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The file must still exist, so a track whose downloaded file was deleted from storage
        // falls back to the remote URL.
        if ((cache != null) && cache.isCached(uri) && new File(cache.getPath(uri)).exists()) {
            return cache.getPath(uri);
        }
        return null;
    }

    private void fail() {
        String title = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // A player that is still preparing can't seek, so the call is ignored then.
        if (hasTrack() && (state != PlaybackState.Preparing)) {
            player.seekTo(position);
            sendBroadcast("POSITION_CHANGED", "SEEK_POSITION", position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // At a track's end, the playlist decides by its own rules whether another track follows.
        // If none does, the service stops.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts on every call, even when the state doesn't change.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String name, String extra, Object value) {
        Intent intent = broadcast(name);
        // Integer values go in as int extras and any other value as a String. With no extra name
        // and a non-Integer value, the broadcast carries no extra.
        if (value instanceof Integer) {
            intent.putExtra(EXTRA_PREFIX + extra, (Integer) value);
        } else if (extra != null) {
            intent.putExtra(EXTRA_PREFIX + extra, (String) value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With auto-play on, a stopped service starts playing its playlist at startIndex.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && (state == PlaybackState.Stopped)) {
            play(startIndex);
        }
    }

    public boolean hasTrack() {
        return (player != null) && (currentItem != null);
    }

    public String getTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        // Returns -1 when no track is loaded or it is still preparing. Otherwise the value is in
        // milliseconds, as MediaPlayer gives it.
        return (hasTrack() && (state != PlaybackState.Preparing)) ? player.getDuration() : -1;
    }

    public int getPosition() {
        return (hasTrack() && (state != PlaybackState.Preparing)) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Whether the sound comes over the network, not from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /**
     * A service that holds no paused track is free to start auto-play.
     */
    public boolean isActive() {
        // True in every state but Paused, so a stopped, preparing or playing service all count as
        // active.
        return state != PlaybackState.Paused;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
