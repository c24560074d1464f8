/*
 * Opens the playlist screen through a host and fetches the AudioService it uses. Each test then
 * drives playback with clicks, context items, menu items and the seek bar, and asserts both the
 * service's state and what the screen shows. Every action is followed by a settle, so the
 * service's reaction reaches the views before the assertions run. Position, blinking and track
 * ends are driven by idling the main looper for set durations.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback through AudioService, driven from the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Matches the third default track's stream address; both the share text and the injected
     * playback failure are keyed on it.
     */
    private static final String LIVE = "http://localhost:8000/live";

    private final AppHost host = new AppHost();
    private AudioService service;

    /**
     * The service is fetched only after the activity has started, so the lookup finds the instance
     * the screen works with.
     */
    private Audio615825 open(Intent intent) {
        Audio615825 screen = host.open(intent).get();
        service = host.service(AudioService.class);
        return screen;
    }

    private Audio615825 open() {
        return open(new Intent(host.app, Audio615825.class));
    }

    private static String text(Audio615825 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Settling after the click lets the service's state change and the screen's update land before
     * the caller asserts.
     */
    private void click(Audio615825 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Fires the context-menu item with this group id for the row at position, then settles. The
     * assertions below expect group 14 to play the row, 16 to pause it only if it is current, 17
     * to stop, 18 to rewind and 4 to share it.
     */
    private void contextItem(Audio615825 screen, int group, int position) {
        AppHost.contextItem(screen, group, position);
        host.settle();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        Audio615825 screen = open();
        screen.recyclerView.getLayoutManager().findViewByPosition(1).performClick();
        host.settle();

        assertTrue(service.isPlaying());
        assertEquals("Evening Silence", service.getTitle());
        assertFalse(service.isStreaming());
        assertEquals("Evening Silence", text(screen, R.id.track_title));
        // Times are shown as m:ss, so a track of about two seconds shows 0:02.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(screen.recyclerView.getLayoutManager().findViewByPosition(1).isSelected());
    }

    @Test
    public void buttonsPlayPauseResumeSkipAndStop() {
        Audio615825 screen = open();
        click(screen, R.id.play);
        assertEquals("Morning Silence", service.getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused, the current-time view toggles its visibility on a timer, so after 500 ms
        // of idling it is expected to differ from before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks while paused", time.getVisibility() != before);
        int position = service.getPosition();

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning Silence", service.getTitle());
        assertTrue("it resumes where it paused", service.getPosition() >= position);

        // From index 0, two nexts reach index 2, the live stream, and prev goes back to index 1.
        click(screen, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(screen, R.id.next);
        assertEquals("Local Radio", service.getTitle());
        assertTrue(service.isStreaming());
        click(screen, R.id.prev);
        assertEquals("Evening Silence", service.getTitle());

        // The stop menu item leaves the service Stopped with position -1, which the screen shows
        // as 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void anotherRowChosenWhilePausedPlaysThatRow() {
        Audio615825 screen = open();
        click(screen, R.id.play);
        click(screen, R.id.pause);
        screen.recyclerView.getLayoutManager().findViewByPosition(1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Evening Silence", service.getTitle());
    }

    @Test
    public void contextItemsPlayPauseStopAndRewind() {
        Audio615825 screen = open();
        contextItem(screen, 14, 1);
        assertEquals("Evening Silence", service.getTitle());
        // The 800 ms idle keeps the roughly two-second track running but moves the position off
        // zero, so the later rewind to 0 is observable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Only row 1 is playing, so pausing row 0 is ignored while pausing row 1 takes effect.
        contextItem(screen, 16, 0);
        assertTrue("only the current track pauses", service.isPlaying());
        contextItem(screen, 16, 1);
        assertTrue(service.isPaused());
        contextItem(screen, 18, 1);
        assertEquals(0, service.getPosition());
        contextItem(screen, 17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void theSeekBarSeeksAndFollowsThePosition() {
        Audio615825 screen = open();
        click(screen, R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's max equals the track length in ms: 2000 for Morning Silence.
        assertEquals(2000, seekBar.getMax());
        // Calling the listener with fromUser true acts as a user drag to 1500 ms. The time then
        // reads 0:01 because seconds are truncated, and the bar follows the service's position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(1500, seekBar.getProgress());
    }

    @Test
    public void aTrackEndingMovesOnByTheRepeatMode() {
        Audio615825 screen = open();
        contextItem(screen, 14, 1);
        // 2500 ms of idling outlasts the roughly two-second track, so its end fires and the
        // playlist advances by the current mode: from row 1 it moves on to row 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.settle();
        assertEquals("Local Radio", service.getTitle());

        // ONE_TRACK replays row 0 when it ends instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        contextItem(screen, 14, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.settle();
        assertEquals("Morning Silence", service.getTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Removing the live stream leaves row 1 as the last of two, so under OFF its end has
        // nowhere to go and the service stops.
        service.getPlaylist().items.remove(2);
        contextItem(screen, 14, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ALL_TRACKS wraps from the last row back to row 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        contextItem(screen, 14, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.settle();
        assertEquals("Morning Silence", service.getTitle());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        Audio615825 screen = open();
        contextItem(screen, 14, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Morning Silence"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing a chosen live row appends its stream address after the title;
        // getNextStartedActivity consumes each started intent, so this reads the second one.
        contextItem(screen, 4, 2);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Local Radio " + LIVE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLaunchingIntentsTrackPlaysByItself() {
        open(new Intent(host.app, Audio615825.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Evening Silence", service.getTitle());
    }

    @Test
    public void aTrackThatCantBePlayedShowsTheServicesError() {
        // Registered before the screen opens, so setting the live address as data source throws
        // IOException. The service is then expected to stop and the title to show the error
        // string.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("unreachable"));
        Audio615825 screen = open();
        contextItem(screen, 14, 2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(screen.getString(R.string.error_unable_to_play, "Local Radio"), text(screen, R.id.track_title));
    }

    @Test
    public void aPlayForAnotherPlaylistPlaysOnceThatPlaylistIsExpanded() throws Exception {
        open();
        // Clearing the service's list and seeding the manager with an empty list of the same id
        // makes the play request depend on expansion.
        service.setPlaylist(null);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio615825/playlist_0";
        Audio615825_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent("com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.action.EXPAND", null,
                host.app, Audio615825_PlaylistManager.class);
        String extra = "com.torvalin.lagubetrandpeto.PlaylistManager.extra.";
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio615825_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio615825_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio615825_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio615825_track_types);
        // The play intent names track 1 of that list id and carries a PendingIntent that runs the
        // expansion.
        Intent play = new Intent("com.torvalin.lagubetrandpeto.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.torvalin.lagubetrandpeto.extra.TRACK_INDEX", 1)
                .putExtra("com.torvalin.lagubetrandpeto.extra.PLAYLIST_ID", "Audio615825/playlist_0")
                .putExtra("com.torvalin.lagubetrandpeto.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, expand, PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        // until polls, because expansion and playback complete asynchronously after startService.
        host.until(() -> service.isPlaying());
        assertEquals("Evening Silence", service.getTitle());
        assertEquals(3, service.getPlaylist().size());
    }
}
