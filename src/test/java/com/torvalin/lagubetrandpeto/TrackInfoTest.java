/*
 * Opens the track info dialog, context item 6, for an asset, a remote file, a live stream and a
 * missing file, and checks its title, description and status lines. Each test gets its own
 * TestServer. The remote track is a served 100-byte file, while the stream's status page exists
 * only if a test puts /7.html. A held body keeps that fetch pending for the cancel case. showInfo
 * waits past the progress dialog the fetch shows until the info dialog itself is up, and the last
 * test recreates the activity to see the dialog and its scroll restored.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The track info dialog for assets, remote tracks and live streams.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected titles and status lines are joined with the JVM's line separator.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    private final AppHost host = new AppHost();
    private final TestServer server;
    private final String remote;
    private final String live;

    public TrackInfoTest() throws Exception {
        // A new server for each test instance; stopServer closes it after each test.
        server = new TestServer();
        remote = server.put("/song.wav", "audio/wav", new byte[100]);
        // The stream's URL points at /stream, which is never put, so a request for it gets 404;
        // /live is put only to build the URL.
        live = server.put("/live", "audio/mpeg", new byte[0]).replace("/live", "/stream");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private ActivityController<Audio615825> open() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Two hundred description lines make the first track's dialog tall enough to scroll by 300
        // pixels.
        for (int i = 0; i < 200; i++) {
            longText.append("Line ").append(i).append('\n');
        }
        // Rows are 0 asset, 1 remote, 2 live stream and 3 missing file; only the missing file has
        // an empty description.
        host.savePlaylist(new String[]{"morning_silence.wav", remote, live, "missing.wav"},
                new String[]{"Morning", "Remote", "Radio", "Missing"},
                new String[]{longText.toString(), "From afar", "On air", ""},
                new String[]{"FILE", "FILE", "LIVE", "FILE"});
        return host.open();
    }

    /**
     * Robolectric's Activity prepares a managed dialog only when it creates it, where Android
     * prepares it at every show; removing the shown info dialog first makes each show prepare it.
     */
    private Dialog showInfo(Audio615825 screen, int position) {
        screen.removeDialog(2);
        AppHost.contextItem(screen, 6, position);
        // The fetch may show a ProgressDialog first, so the wait ends only on a showing dialog
        // that is not one.
        host.until(() -> (ShadowDialog.getLatestDialog() != null)
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetAndRemoteTracksShowTitleAndDescription() throws Exception {
        Audio615825 screen = open().get();
        Dialog dialog = showInfo(screen, 1);
        assertEquals("Remote", text(dialog, R.id.title_text));
        assertEquals("From afar", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertFalse(shown(dialog, R.id.artist_heading));
        // A positive request count shows that opening the dialog reached the server for the remote
        // track.
        assertTrue("the remote track was requested", server.requests.get() > 0);
        dialog.dismiss();

        dialog = showInfo(screen, 0);
        assertEquals("Morning", text(dialog, R.id.title_text));
        dialog.dismiss();

        dialog = showInfo(screen, 3);
        assertEquals("Missing", text(dialog, R.id.title_text));
        // An empty description hides its view.
        assertFalse(shown(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusOnlineOrOffline() throws Exception {
        // Traced through the assertions: 12 and 9 feed the current-listeners line, 40 the peak,
        // 100 the maximum and 128 the bitrate. Everything after the sixth comma is the song, so
        // its own comma survives into the title.
        server.put("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song A, Part 2</body></html>".getBytes("UTF-8"));
        Audio615825 screen = open().get();
        Dialog dialog = showInfo(screen, 2);
        assertEquals("Radio" + NEWLINE + NEWLINE + "Song A, Part 2", text(dialog, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + NEWLINE
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + NEWLINE
                + screen.getString(R.string.metadata_peak_listeners, 40) + NEWLINE
                + screen.getString(R.string.metadata_max_listeners, 100) + NEWLINE
                + screen.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // Zeroing the first, second and fifth fields and emptying the song gives the offline
        // status and a title with no song line.
        server.put("/7.html", "text/html", "<html><body>0,0,40,100,0,128,</body></html>".getBytes("UTF-8"));
        dialog = showInfo(screen, 2);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));
    }

    @Test
    public void aStreamWithoutAStatusPageShowsItsTitleOnly() throws Exception {
        // No /7.html is put here, so the status fetch gets 404 and the dialog shows the title and
        // description only.
        Audio615825 screen = open().get();
        Dialog dialog = showInfo(screen, 2);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertEquals("On air", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheFetch() throws Exception {
        server.put("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song A</body></html>".getBytes("UTF-8"));
        // The status page sends half its body and then waits on release, keeping the fetch open
        // while the progress dialog shows.
        server.heldPath = "/7.html";
        Audio615825 screen = open().get();
        AppHost.contextItem(screen, 6, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelled before the rest is released, so the late body must not open the info dialog.
        progress.cancel();
        server.release.countDown();
        host.settle();
        assertFalse(progress.isShowing());
        // The newest dialog is still the progress dialog, so no info dialog followed it.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void theDialogAndItsScrollAreKeptAcrossRecreation() throws Exception {
        ActivityController<Audio615825> controller = open();
        Dialog dialog = showInfo(controller.get(), 0);
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());
        controller.recreate();
        host.settle();
        // Android shows a managed dialog again after a recreation; Robolectric's Activity keeps
        // no managed dialogs, so the test shows it as Android would.
        Audio615825 recreated = controller.get();
        recreated.showDialog(2);
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog is a new instance, yet it keeps the first track and the 300-pixel
        // scroll.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Morning", text(restored, R.id.title_text));
        assertEquals(300, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }
}
