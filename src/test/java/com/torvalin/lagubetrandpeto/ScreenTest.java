/*
 * Checks Audio615825's starting screen and the go-to-current-track menu action. The first test
 * builds the activity itself and waits for the playlist adapter. The second saves a 40-row
 * playlist, makes a row far down the list current, scrolls away and checks that the menu action
 * brings that row back into view.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void screenOpensWithTitleControlsAndList() {
        AppHost host = new AppHost();
        ActivityController<Audio615825> controller = Robolectric.buildActivity(Audio615825.class).setup();
        Audio615825 screen = controller.get();
        // The adapter is attached only after setup returns, so the test polls until it is there.
        host.until(() -> screen.recyclerView.getAdapter() != null);

        // Before any track is chosen, play shows, pause is gone, the time reads 0:00 and the title
        // is the no-track text.
        assertEquals(screen.getString(R.string.Audio615825_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        RecyclerView.Adapter<?> adapter = screen.recyclerView.getAdapter();
        assertTrue(adapter instanceof PlaylistAdapter);
        // The default playlist has three rows.
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void goToCurrentTrackScrollsTheListToThePlayingRow() throws Exception {
        AppHost host = new AppHost();
        String[] files = new String[40];
        // Forty copies of one asset name, used as files, titles and descriptions alike, make the
        // list longer than the screen.
        Arrays.fill(files, "morning_silence.wav");
        host.savePlaylist(files, files, files, new String[0]);
        Audio615825 screen = host.open().get();
        // Menu item 14 on row 33 makes that row the current track.
        AppHost.contextItem(screen, 14, 33);
        screen.recyclerView.scrollToPosition(0);
        host.settle();
        // After scrolling to the top, row 33 has no view laid out, so the later check passes only
        // if the menu action scrolls.
        assertNull(screen.recyclerView.getLayoutManager().findViewByPosition(33));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        host.settle();
        assertNotNull(screen.recyclerView.getLayoutManager().findViewByPosition(33));
        // Scrolling to the row must show no toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
