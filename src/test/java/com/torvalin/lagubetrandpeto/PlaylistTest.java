/*
 * Runs the screen together with its playlist manager service. The first launch expands the bundled
 * track arrays and saves them. Later launches either reload the saved file or expand again,
 * depending on its age and the status the manager recorded. Refresh, stop, cancel and error paths
 * are checked through recorded broadcasts, the started-service queue and preferences. Saved files
 * are given a chosen modification time, and the screen's playlist is read directly so tests can
 * inspect and alter its index and position.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The playlist as the screen and the playlist manager build, expand, store and reload it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix shared by the manager's action and broadcast names; without its trailing dot it is
     * also the name of the manager's preferences.
     */
    private static final String PM = "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.";
    private static final String FILE = "Audio615825_playlist.json";

    private final AppHost host = new AppHost();

    /**
     * Reads the screen's playlist field through AppHost.
     */
    private static Playlist playlistOf(Audio615825 screen) {
        return AppHost.field(screen, "playlist");
    }

    /**
     * Saving and then backdating the modification time by age lets a test choose whether the
     * manager treats the file as fresh or stale.
     */
    private void save(Playlist playlist, long age) throws Exception {
        new Playlist.PlaylistStore(playlist).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        file.setLastModified(System.currentTimeMillis() - age);
    }

    /**
     * Two tracks with the screen's own playlist id and owner, so a load is easy to tell apart from
     * the three-track expansion.
     */
    private Playlist savedPlaylist(int currentIndex) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio615825/playlist_0";
        builder.ownerClassName = Audio615825.class.getName();
        builder.currentIndex = currentIndex;
        builder.setTracks(new String[]{"saved_one.wav", "saved_two.wav"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"FILE", "FILE"});
        return builder.build();
    }

    @Test
    public void firstStartExpandsShowsAndSavesThePlaylist() {
        // Recording starts before the screen opens, so the first broadcast is not missed.
        List<Intent> broadcasts = host.record(PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_EXPANDED",
                PM + "broadcast.PLAYLIST_SAVED");
        Audio615825 screen = host.open().get();

        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Local Radio", playlistOf(screen).getItem(2).title);
        assertEquals("http://localhost:8000/live", playlistOf(screen).getItem(2).uri);
        // With no saved file, the order is NOT_LOADED, then EXPANDED, then SAVED, and the status
        // ends as SAVED.
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", broadcasts.get(2).getAction());
        assertEquals(LoadStatus.SAVED, Audio615825_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aFreshFileIsLoadedWithItsCurrentTrackAndAStaleOneExpandedAgain() throws Exception {
        // Repeat mode comes from the activity's preferences, not the file, which is why both the
        // loaded and the re-expanded lists show ALL_TRACKS.
        host.app.getSharedPreferences("com.torvalin.lagubetrandpeto.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // A file one minute old is fresh, so its two tracks and current index 1 are used.
        save(savedPlaylist(1), 60000L);
        Audio615825 screen = host.open().get();
        assertEquals(2, playlistOf(screen).size());
        assertEquals(1, playlistOf(screen).getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(screen).repeatMode);

        // At 25 hours old the file is stale, and the three default tracks are expanded again.
        save(savedPlaylist(1), 25L * 3600L * 1000L);
        Audio615825 later = host.open().get();
        assertEquals(3, playlistOf(later).size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(later).repeatMode);
    }

    @Test
    public void refreshExpandsAgainKeepingTrackAndModesWithTheSpinnerRunning() {
        Audio615825 screen = host.open().get();
        playlistOf(screen).setCurrentIndex(2);
        playlistOf(screen).position = 1234;
        // The spinner appears as soon as refresh is picked, before expansion finishes; once it
        // hides, index 2 and position 1234 must have survived.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinnerShown(screen.getWindow().getDecorView()));

        host.until(() -> !spinnerShown(screen.getWindow().getDecorView()));
        assertEquals(2, playlistOf(screen).getCurrentIndex());
        assertEquals(1234, playlistOf(screen).position);
        assertEquals(LoadStatus.SAVED, Audio615825_PlaylistManager.readStatus(host.app));
    }

    private static boolean spinnerShown(View view) {
        // SeekBar is a ProgressBar subclass, so it is excluded; isShown also requires every
        // ancestor to be visible.
        if ((view instanceof ProgressBar) && !(view instanceof SeekBar)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void stopSavesAndRestartExpandsOrReloadsByStatus() {
        ActivityController<Audio615825> controller = host.open();
        // Deleting the file first proves that stop itself writes it again.
        host.app.getFileStreamPath(FILE).delete();
        controller.stop();
        host.settle();
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        controller.restart();
        // After a save, the recorded status leads restart to request LOAD.
        assertEquals(PM + "action.LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        controller.stop();
        host.settle();
        // Forcing the status to EXPANDED leads restart to request EXPAND instead; clearing started
        // services first means peek sees only that request.
        host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        shadowOf(host.app).clearStartedServices();
        controller.restart();
        assertEquals(PM + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
    }

    @Test
    public void errorsAndCancelsAreReportedWithTheirStatus() {
        List<Intent> errors = host.record(PM + "broadcast.ERROR");
        // An empty file name makes loading fail, and saving with no current playlist fails too,
        // giving ERROR_LOADING then ERROR_SAVING.
        host.app.startService(new Intent(PM + "action.LOAD", null, host.app, Audio615825_PlaylistManager.class)
                .putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILENAME", ""));
        Audio615825_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(PM + "action.SAVE", null, host.app, Audio615825_PlaylistManager.class)
                .putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.FILENAME", FILE));
        host.until(() -> errors.size() == 2);

        Audio615825_PlaylistManager.setCurrentPlaylist(savedPlaylist(0));
        // CANCEL ahead of LOAD and EXPAND makes both report cancelled statuses; >= 4 allows for
        // error broadcasts beyond the four that are read.
        host.app.startService(new Intent(PM + "action.CANCEL", null, host.app, Audio615825_PlaylistManager.class));
        host.app.startService(Audio615825_PlaylistManager.createLoadIntent(host.app, FILE));
        host.app.startService(new Intent(PM + "action.EXPAND", null, host.app, Audio615825_PlaylistManager.class));
        host.until(() -> errors.size() >= 4);

        String[] statuses = new String[4];
        for (int i = 0; i < 4; i++) {
            statuses[i] = errors.get(i).getStringExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.STATUS");
        }
        assertEquals("ERROR_LOADING", statuses[0]);
        assertEquals("ERROR_SAVING", statuses[1]);
        assertEquals("CANCELLED_LOADING", statuses[2]);
        assertEquals("CANCELLED_EXPANDING", statuses[3]);
    }

    @Test
    public void shuffleAndRepeatAreSetShownAndRemembered() {
        Audio615825 screen = host.open().get();
        // One tap turns shuffle on and builds an order over all three tracks.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(screen).shuffleMode);
        assertEquals(3, playlistOf(screen).shuffleOrder.size());

        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Each tap steps the repeat mode, first to the current song and then to all songs, with a
        // toast naming it.
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(screen).repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlistOf(screen).repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        // Refresh rebuilds the list. Waiting for SAVED and then settling lets the new list arrive
        // before checking that shuffle and ONE_TRACK carried over and that ONE_TRACK was stored.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.until(() -> LoadStatus.SAVED == Audio615825_PlaylistManager.readStatus(host.app));
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(screen).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlistOf(screen).repeatMode);
        assertEquals("ONE_TRACK", host.app.getSharedPreferences("com.torvalin.lagubetrandpeto.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void previousAndNextMoveTheListsOwnTrackWhenTheServicePlaysAnotherList() {
        Audio615825 screen = host.open().get();
        // With the service holding another list, next and prev only move the screen's own index:
        // no service is started and nothing plays.
        host.service(AudioService.class).setPlaylist(otherPlaylist());
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(2, playlistOf(screen).getCurrentIndex());
        // Settling lets the list redraw, so row 1 rather than row 0 is marked selected.
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals(1, playlistOf(screen).getCurrentIndex());
        assertTrue(screen.recyclerView.getLayoutManager().findViewByPosition(1).isSelected());
        assertFalse(screen.recyclerView.getLayoutManager().findViewByPosition(0).isSelected());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(host.service(AudioService.class).isPlaying());
    }

    /**
     * An empty list whose id differs from the screen's.
     */
    private Playlist otherPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Other/playlist_0";
        return builder.build();
    }
}
