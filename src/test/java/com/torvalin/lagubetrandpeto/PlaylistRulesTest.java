/*
 * Exercises Playlist directly, without the screen. Small playlists built from generated file names
 * check how advance and previous move the index under each repeat and shuffle mode. The PLS parser
 * and M3U expansion run against inline text and a throwaway local HTTP server. The playlist
 * manager service is driven through load intents against a saved file whose age and content are
 * changed between runs. Its results are awaited by counting recorded broadcasts, since the service
 * answers asynchronously.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist rests on: play order, repeat modes, expansion of lists, and the store.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Uses the generated names as files, titles and descriptions, with an empty type array and no
     * Context, so track i is track<i>.wav.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.Builder builder = new Playlist.Builder(null);
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        builder.setTracks(files, files, files, new String[0]);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // OFF with two tracks: from 0, a track end moves to 1; at the last track advance returns
        // false and the index stays 1.
        assertTrue(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, off.getCurrentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps both ways: advancing from 1 gives 0, and previous from 0 gives 1.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(1, all.getCurrentIndex());

        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // ONE_TRACK keeps index 0 when a track ends yet still returns true, so the track replays;
        // a MANUAL advance ignores the mode and moves to 1.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistsPlayEveryTrackOnceInTheShuffleOrder() {
        Playlist shuffled = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // The shuffle order must hold every index from 0 to 5.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(shuffled.shuffleOrder));
        shuffled.setCurrentIndex(shuffled.shuffleOrder.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(shuffled.getCurrentIndex());
        // Under OFF, advance returns false after the last shuffled entry, which ends the loop;
        // played must then match shuffleOrder element by element.
        while (shuffled.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(shuffled.shuffleOrder, played);
    }

    @Test
    public void plsAndM3uListsBecomeOneTrackPerStream() throws Exception {
        // Entries are ordered by their key number, not by line order: File2 comes before File1 in
        // the text but lands at index 1, and an entry without a Title gets null.
        List<String[]> pls = Playlist.PlaylistBuilder.parseList(new BufferedReader(new StringReader(
                "[playlist]\nNumberOfEntries=2\nFile2=http://b/2\nTitle1=One\nFile1=http://a/1\nLength1=-1\nVersion=2\n")));
        assertArrayEquals(new String[]{"http://a/1", "One"}, pls.get(0));
        assertArrayEquals(new String[]{"http://b/2", null}, pls.get(1));

        // Port 0 asks the OS for a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The first entry has an EXTINF title; the second, after a blank line, has none.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Morning\nhttp://s/morning\n\nhttp://s/evening\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            new Playlist.Builder(org.robolectric.RuntimeEnvironment.getApplication());
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "name");
            Playlist expanded = expander.addTracks(new String[]{"a.wav", base + "/list.m3u"}, new String[]{"A", "Radio"},
                    new String[]{"", "On air"}, new String[]{"FILE", "LIVE"}).build();
            assertEquals(Playlist.PlaylistBuilder.BuilderSource.EXPANDED, expander.state);
            // a.wav stays one track and the M3U yields two streams, giving 3. The untitled evening
            // stream falls back to the list entry's title, Radio, and keeps its LIVE type.
            assertEquals(3, expanded.size());
            assertEquals("http://s/morning", expanded.getItem(1).uri);
            assertEquals("Morning", expanded.getItem(1).title);
            assertEquals("Radio", expanded.getItem(2).title);
            assertTrue(expanded.getItem(2).trackType.isLive());

            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("id", "name");
            // No context is registered for gone.pls, so the server answers 404 and build returns
            // null instead of a playlist.
            assertNull(missing.addTracks(new String[]{base + "/gone.pls"}, new String[]{"Gone"}, new String[]{""},
                    new String[]{"LIVE"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theManagerTellsFreshStaleAndUnreadableFilesApart() throws Exception {
        AppHost host = new AppHost();
        String pm = "com.torvalin.lagubetrandpeto.Audio615825.PlaylistManager.";
        // Both reply actions are recorded into one list, so each load's outcome can be awaited by
        // count.
        List<Intent> replies = host.record(pm + "broadcast.PLAYLIST_LOADED", pm + "broadcast.PLAYLIST_NOT_LOADED");
        Playlist playlist = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        new Playlist.PlaylistStore(playlist).save(host.app, "p.json");

        // A 60000 ms maximum age makes the just-saved file fresh.
        Intent load = Audio615825_PlaylistManager.createLoadIntent(host.app, "p.json")
                .putExtra("com.torvalin.lagubetrandpeto.PlaylistManager.extra.MAX_AGE_MILLISECS", 60000L);
        host.app.startService(load);
        host.until(() -> replies.size() == 1);
        assertEquals(pm + "broadcast.PLAYLIST_LOADED", replies.get(0).getAction());
        assertEquals(LoadStatus.FRESH, Audio615825_PlaylistManager.readStatus(host.app));
        assertEquals(2, Audio615825_PlaylistManager.getCurrentPlaylist().size());

        // Backdating the file by 120000 ms puts it past the 60000 ms limit, so the same intent
        // reports STALE and does not load.
        host.app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 120000L);
        host.app.startService(load);
        host.until(() -> replies.size() == 2);
        assertEquals(pm + "broadcast.PLAYLIST_NOT_LOADED", replies.get(1).getAction());
        assertEquals(LoadStatus.STALE, Audio615825_PlaylistManager.readStatus(host.app));

        // Overwriting the file with invalid JSON makes loading fail, after which the manager
        // deletes it.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("p.json"))) {
            out.write("{not a playlist".getBytes("UTF-8"));
        }
        host.app.startService(load);
        host.until(() -> replies.size() == 3);
        assertEquals(pm + "broadcast.PLAYLIST_NOT_LOADED", replies.get(2).getAction());
        assertFalse(host.app.getFileStreamPath("p.json").exists());

        // With the file gone, the fourth load reports NOT_FOUND.
        host.app.startService(load);
        host.until(() -> replies.size() == 4);
        assertEquals(LoadStatus.NOT_FOUND, Audio615825_PlaylistManager.readStatus(host.app));
    }
}
