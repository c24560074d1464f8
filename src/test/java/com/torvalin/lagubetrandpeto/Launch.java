/*
 * Resolves the launcher activity through the package manager and starts it through a full
 * Robolectric lifecycle with the launcher intent. It then reads the action bar title, each
 * playlist row, the now-playing and time fields, and six control buttons back off the live views.
 * Finally it draws the decor view into a bitmap and saves it as a PNG. Each printed line comes
 * straight from view state, so the output shows what the screen holds once the host has settled.
 */
package com.torvalin.lagubetrandpeto;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: launches the manifest's launcher activity under Robolectric, lets the host run
 * what it starts, then prints what the screen shows and saves a screenshot. Not part of the test
 * run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // get(0) takes the first activity matching MAIN plus LAUNCHER in this package; if none is
        // declared, this throws instead of launching anything.
        ResolveInfo entry = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Naming the class makes the intent explicit, so the activity receives the same intent a
        // home screen would send.
        launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        // setup() drives create, start, resume and visible, so the views are laid out before
        // anything is read from them.
        Activity screen = Robolectric.buildActivity(screenClass, launcher).setup().get();
        host.settle();

        // Assumes the launcher is an AppCompatActivity that has a support action bar; otherwise
        // this line throws.
        System.out.println("Screen: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            AudioItem item = ((PlaylistAdapter) adapter).getItem(i);
            // findViewByPosition returns null for rows that are not laid out, so only on-screen
            // rows can be marked current.
            View row = list.getLayoutManager().findViewByPosition(i);
            System.out.println("Row " + (i + 1) + ": " + item.title + " | " + item.description
                    + ((row != null) && row.isSelected() ? " (current)" : ""));
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title));
        System.out.println("Time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                + ", seek bar " + (((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = screen.findViewById(id);
            System.out.println("Button " + button.getContentDescription() + ": "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }

        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with NATIVE graphics mode, draw()
        // renders real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or the stream fails to open.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
